/*
 * Lists alarm rules, one row per map in the supplied list. Each row reads the keys "week",
 * "starttime", "endtime", "ivstype", "ruleenable", "soundname", "soundenable", "msgpush" and
 * "soundrep". These become seven day buttons, time and mode labels, and coloured state texts. Edit
 * and delete taps go to a single registered listener, together with the row position.
 */
package www.glinkwin.com.glink.ui_adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import www.glinkwin.com.glink.AlarmConfig.AlarmRule;
import www.glinkwin.com.glink.R;
import www.glinkwin.com.glink.Utils.FileController;
import www.glinkwin.com.glink.ui.SYWImageButton;

/*
 * 选择告警规则信息Adapter
 */
public class AlarmRuleListAdapter extends BaseAdapter {
	ArrayList<SYWImageButton> btnWeekArray;
    /**
     * The caller's list itself is kept, not a copy, so later changes to it show once the list view
     * refreshes.
     */
    private List<Map<String, Object>> mDatas;
    private LayoutInflater mInflater;
	private Context mContext;
	private FileController fileController;
	private OnEditButtonClickListener mOnEditButtonClickListener;

    public AlarmRuleListAdapter(Context context, List<Map<String, Object>> aList ){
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
        // The holder only marks a row as already inflated; every view is looked up again with
        // findViewById on each call.
        ViewHolder viewHolder = null;
        if (convertView == null) {
        	viewHolder = new ViewHolder();
        	convertView = mInflater.inflate(R.layout.alarmrule_listitem, parent, false);
			convertView.setTag(viewHolder);
        } else {
        	viewHolder = (ViewHolder) convertView.getTag();
        }

		// This is rebuilt for every row, so the field only refers to the buttons of the last row
		// drawn.
		btnWeekArray = new ArrayList<>();
		btnWeekArray.add((SYWImageButton)convertView.findViewById(R.id.imageButtonWeek1));
		btnWeekArray.add((SYWImageButton)convertView.findViewById(R.id.imageButtonWeek2));
		btnWeekArray.add((SYWImageButton)convertView.findViewById(R.id.imageButtonWeek3));
		btnWeekArray.add((SYWImageButton)convertView.findViewById(R.id.imageButtonWeek4));
		btnWeekArray.add((SYWImageButton)convertView.findViewById(R.id.imageButtonWeek5));
		btnWeekArray.add((SYWImageButton)convertView.findViewById(R.id.imageButtonWeek6));
		btnWeekArray.add((SYWImageButton)convertView.findViewById(R.id.imageButtonWeek7));


		for(int i=0; i<btnWeekArray.size(); i++)
        {
            // week is a bitmask with bit i for the i-th button. For example, week 5 (binary 101)
            // turns buttons 1 and 3 on and the rest off.
            int week = (int)mDatas.get(position).get("week");
            if(((1 << i) & week) == 0)
            {
                btnWeekArray.get(i).setImageResource(R.drawable.week_off);
                btnWeekArray.get(i).setColor(Color.GRAY);
                btnWeekArray.get(i).setTextSizePercent(0.35f);
            }
            else  {
                btnWeekArray.get(i).setImageResource(R.drawable.week_on);
                btnWeekArray.get(i).setColor(Color.BLUE);
                btnWeekArray.get(i).setTextSizePercent(0.35f);
            }
            // The label at index i comes from AlarmRule.getWeekLst, so that list needs at least
            // seven entries, in the same order as the buttons.
            btnWeekArray.get(i).setText(AlarmRule.getWeekLst(mContext).get(i).toString());
        }

		// Every map value read here is cast to int, so it has to be stored as an Integer. Times
		// are counts of seconds, shown as hh:mm with the leftover seconds dropped: 30600 shows
		// 08:30, and so does 30659.
		int starttime = (int)mDatas.get(position).get("starttime");
		int endtime = (int)mDatas.get(position).get("endtime");
		// ivstype is used as an index into the list from AlarmRule.getAlarmType2String, so it has
		// to lie inside that list.
		int ivstype = (int)mDatas.get(position).get("ivstype");
		int intItemEnable = (int)mDatas.get(position).get("ruleenable");
		// Enabled rules get the blue bar; a ruleenable of 0 gives the grey one.
		int color = 0xff399DFA;
		if(intItemEnable == 0){
			color = 0xff777777;
		}
		((LinearLayout) convertView.findViewById(R.id.ruleItemEnable)).setBackgroundColor(color);
		((TextView) convertView.findViewById(R.id.textViewTimeStart)).setText(String.format(mContext.getString(R.string.str_starttime)
				+ ":%02d:%02d", starttime / 3600, (starttime % 3600) / 60));
		((TextView) convertView.findViewById(R.id.textViewTimeEnd)).setText(String.format(mContext.getString(R.string.str_endtime)
				+ ":%02d:%02d", endtime / 3600, (endtime % 3600) / 60));
		((TextView) convertView.findViewById(R.id.textViewIVSMode)).setText(mContext.getString(R.string.str_ivsmode) + ":"
				+ AlarmRule.getAlarmType2String(mContext).get(ivstype).toString());
		((TextView) convertView.findViewById(R.id.textViewSoundName)).setText(mContext.getString(R.string.str_soundenable) + ":"
				+ mDatas.get(position).get("soundname").toString());
		// Any nonzero soundenable or msgpush reads as enabled; only 0 shows the disabled text.
		int intSoundEnable = (int)mDatas.get(position).get("soundenable");
		String strEnable = mContext.getString(R.string.str_open_enable);
		if(intSoundEnable == 0)
			strEnable = mContext.getString(R.string.str_open_disable);

		((TextView) convertView.findViewById(R.id.textViewSoundEnable)).setText(mContext.getString(R.string.str_soundenable) + ":" + strEnable);

		if((int)mDatas.get(position).get("msgpush") == 0){
			strEnable = mContext.getString(R.string.str_open_disable);
		}else
			strEnable = mContext.getString(R.string.str_open_enable);
		((TextView) convertView.findViewById(R.id.textViewPushEnable)).setText(mContext.getString(R.string.str_pushenable) + ":" + strEnable);
		((TextView) convertView.findViewById(R.id.textViewRepeat)).setText(mContext.getString(R.string.str_repeat) + ":"+(int)mDatas.get(position).get("soundrep"));

		((TextView) convertView.findViewById(R.id.textViewEdit)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Edit reports action 0 and delete reports action 1, both with the row's position;
				// with no listener set, the taps do nothing.
				if (mOnEditButtonClickListener != null)
					mOnEditButtonClickListener.OnEditButtonClick(0, position);
			}
		});
		((TextView) convertView.findViewById(R.id.textViewDelete)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnEditButtonClickListener != null)
					mOnEditButtonClickListener.OnEditButtonClick(1, position);
			}
		});
        return convertView;
    }

	public interface OnEditButtonClickListener{
		public void OnEditButtonClick(int action, int position);
	}
	/**
	 * Only one listener is held; setting another replaces it, and null turns the callbacks off.
	 */
	public void setEditButtonClickListener(OnEditButtonClickListener l){
		this.mOnEditButtonClickListener = l;
	}

    class ViewHolder {
    	LinearLayout frame_face;
    	TextView camera_name;
		TextView camera_sts;
		ImageView image_play;
		LinearLayout voice_call;
		LinearLayout cloud_disk;
		LinearLayout device_setting;
		LinearLayout monitor_info;
    }
}
