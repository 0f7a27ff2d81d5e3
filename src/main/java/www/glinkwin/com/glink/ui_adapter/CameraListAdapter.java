/*
 * Builds one row per camera. The name comes from the supplied map list, while the status,
 * unread-message count, cover picture and connection state come from the client at the same index
 * in SSUDPClientGroup's list, so the two lists are expected to line up. Each row's buttons open
 * live view, voice call, cloud disk, push messages or the media player, passing the row index as
 * the "device_position" extra. A settings tap is handed to the public handler as message what 2.
 */
package www.glinkwin.com.glink.ui_adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import www.glinkwin.com.glink.R;
import www.glinkwin.com.glink.SYWMedia.SYWMediaPlayer;
import www.glinkwin.com.glink.Utils.BitmapUtils;
import www.glinkwin.com.glink.Utils.FileController;
import www.glinkwin.com.glink.realvideo.RealView3D;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ui.Cloud_disk;
import www.glinkwin.com.glink.ui.FilePathManager;
import www.glinkwin.com.glink.ui.PushMessageList;
import www.glinkwin.com.glink.ui.Voice_call;

/*
 * 摄像头列表Listview数据适配器
 */
public class CameraListAdapter extends BaseAdapter {
    /**
     * Set by the owner to receive settings taps; while it is null, those taps do nothing.
     */
    public Handler handler;
    private List<Map<String, Object>> mDatas;
    private LayoutInflater mInflater;
	private Context mContext;
	private FileController fileController;
	
    public CameraListAdapter(Context context, List<Map<String, Object>> aList ){
       	mDatas = aList;
       	mContext = context;
    	mInflater = LayoutInflater.from(mContext);
		fileController = FileController.getInstance();
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public Object getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
        	viewHolder = new ViewHolder();
        	convertView = mInflater.inflate(R.layout.camera_listitem, parent, false);
			// Rows are sized to a 128:72 shape from the screen width; for example, a 1080-pixel
			// screen gives rows 607 pixels tall.
			convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, fileController.ScreenWidth(mContext)*72/128));
			viewHolder.frame_face = (LinearLayout) convertView.findViewById(R.id.frame_face);
			viewHolder.camera_name = (TextView) convertView.findViewById(R.id.camera_name);
			viewHolder.camera_sts = (TextView) convertView.findViewById(R.id.camera_sts);
			viewHolder.image_play = (ImageView) convertView.findViewById(R.id.image_play);
			viewHolder.voice_call = (LinearLayout) convertView.findViewById(R.id.voice_call);
			viewHolder.cloud_disk = (LinearLayout) convertView.findViewById(R.id.cloud_disk);
			viewHolder.device_setting = (LinearLayout) convertView.findViewById(R.id.device_setting);
			viewHolder.monitor_info = (ImageView) convertView.findViewById(R.id.monitor_info);
			viewHolder.camera_msg = (TextView) convertView.findViewById(R.id.textViewMsg);
            convertView.setTag(viewHolder);
        } else {
        	viewHolder = (ViewHolder) convertView.getTag();
        }

        // The row position doubles as the index into the client list, and the same index is later
        // sent as the device_position extra.
        final SSUDPClient client = SSUDPClientGroup.getInstance().clientArrayList.get(position);
        // The unread count is how far the device's message id runs ahead of the local one. Remote
        // 12 and local 9 show 3 in red, while 0 or less shows in white.
        int msgcnt = client.device.remoteMsgid - client.device.localMsgid;
        viewHolder.camera_msg.setText(" " + msgcnt);
        if (msgcnt > 0) {
            viewHolder.camera_msg.setTextColor(Color.RED);
        } else {
            viewHolder.camera_msg.setTextColor(Color.WHITE);
        }
        // Listeners are set again on every bind, so a recycled row always points at its current
        // position.
        viewHolder.camera_msg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(mContext, PushMessageList.class);
                intent.putExtra("device_position", position);
                mContext.startActivity(intent);
			}
		});
        String name = (String)mDatas.get(position).get("name");
        // Falls back to the defbk drawable when no cover file loads.
        Bitmap bitmap = BitmapUtils.getDeviceCover(FilePathManager.getInstance()
                .getFacePhotoName(client.clientCfg.strcid));
        if (bitmap == null){
        	BitmapDrawable bd = (BitmapDrawable)mContext.getResources().getDrawable(R.drawable.defbk);
        	bitmap = bd.getBitmap();
        }
        viewHolder.frame_face.setBackgroundDrawable(new BitmapDrawable(bitmap));
        
        BitmapUtils.ReleaseImgResource(viewHolder.frame_face);
        
        ViewGroup.LayoutParams lp = viewHolder.image_play.getLayoutParams();
		// The play button is a square one fifth of the screen width wide: 216 pixels on a
		// 1080-pixel screen.
		lp.width = fileController.ScreenWidth(mContext)/5;
		lp.height = lp.width;
        viewHolder.image_play.setLayoutParams(lp);
        viewHolder.image_play.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                SSUDPClient client = SSUDPClientGroup.getInstance().clientArrayList.get(position);
                String nickid = client.clientCfg.strcid.substring(0,2);
				Intent intent = new Intent(mContext, RealView3D.class);
                intent.putExtra("device_position", position);
				mContext.startActivity(intent);
			}
		});
        viewHolder.voice_call.setOnClickListener(new View.OnClickListener(){
           	@Override
            public void onClick(View v) {
				// Voice call opens only for a connected client, and otherwise the tap is ignored;
				// the other buttons make no such check.
				if(!isConnect(position))
					return;
            	Intent intent = new Intent(mContext, Voice_call.class);
            	intent.putExtra("device_position", position);
                mContext.startActivity(intent);
			}
        });
        viewHolder.cloud_disk.setOnClickListener(new View.OnClickListener(){
        	@Override
            public void onClick(View v) {
            	Intent intent = new Intent(mContext, Cloud_disk.class);
            	intent.putExtra("device_position", position);
                mContext.startActivity(intent);
			}
        });
        viewHolder.device_setting.setOnClickListener(new View.OnClickListener(){
        	@Override
            public void onClick(View v) {
				// Settings go through the handler as what 2, with the position in arg1, instead of
				// starting an activity here.
				if(handler != null){
					Message msg = Message.obtain();
					msg.what = 2;
					msg.arg1 = position;
					handler.sendMessage(msg);
				}
			}
        });
        viewHolder.monitor_info.setOnClickListener(new View.OnClickListener(){
        	@Override
            public void onClick(View v) {
            	Intent intent = new Intent (mContext, SYWMediaPlayer.class);
            	intent.putExtra("device_position", position);
				Log.i(" position ...",""+position);
            	mContext.startActivity(intent);
			}
        });
        
        viewHolder.camera_name.setText((String)mDatas.get(position).get("name"));
        // The live status text from the client is used when a client exists for the row; otherwise
        // the map's camera_sts value is shown.
        if(SSUDPClientGroup.getInstance().clientArrayList.size() > position){
        	viewHolder.camera_sts.setText(SSUDPClientGroup.getInstance().clientArrayList.get(position).device.camShowMessage);
        }
        else{
        	viewHolder.camera_sts.setText((String)mDatas.get(position).get("camera_sts"));
        }
        return convertView;
    }

    /**
     * Reads the connection flag of the client at this row's index at the moment of the tap.
     */
    private boolean isConnect(int position){
    	return SSUDPClientGroup.getInstance().clientArrayList.get(position).isConnected;
	}

    /**
     * Holds the row's views, which are found once at inflation and reused when the row is
     * recycled.
     */
    class ViewHolder {
    	LinearLayout frame_face;
    	TextView camera_name;
    	TextView camera_sts;
		TextView camera_msg;
		ImageView image_play;
		ImageView monitor_info;
		LinearLayout voice_call;
		LinearLayout cloud_disk;
		LinearLayout device_setting;
    }
}
