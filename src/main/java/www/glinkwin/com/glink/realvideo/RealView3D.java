/*
 * Full-screen activity that shows the live video of one client, picked by the "device_position"
 * intent index, in a GL view that is sized to the display and put behind the tool bar. Touches
 * drive that view. A double tap sends a mode message to its UIhandelr, a drag passes halved move
 * deltas, and a fast horizontal swipe sets a rotation. A plain tap shows or hides the tool bar.
 * The tool buttons switch the microphone, voice playback and recording on or off, with each
 * button's selected state mirroring its setting; the photo button saves a snapshot. A full wake
 * lock is taken in onCreate, released in onStop and onDestroy, and taken again in onRestart.
 */
package www.glinkwin.com.glink.realvideo;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.Calendar;
import java.util.Date;

import www.glinkwin.com.glink.R;
import www.glinkwin.com.glink.SYWMedia.SYWMediaRecord;
import www.glinkwin.com.glink.decoder.FFmpeg;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ui.FilePathManager;

public class RealView3D extends Activity implements View.OnClickListener {
	
	SYWRealVideoViewSSUDP3DGL mView;
	private LinearLayout videoLayout;
	RelativeLayout layoutVideoView;
	private PowerManager powerManager;
	private PowerManager.WakeLock wakeLock;
	private boolean isExit = false;
	SSUDPClient mClient;
	SYWMediaRecord fileRecord;
	
	FFmpeg decoder;
	
	private boolean isMoveing = false;
	private float prev_x = 0.f;
	private float prev_y = 0.f;
	private float prev_rx = 0.f;
	private float prev_ry = 0.f;
	private long touchDate=0;
	private int showmode=0;
	private int doubleClick=0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before setContentView, because Android rejects requestWindowFeature once
		// content has been set.
		hideStatusBar();

		DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        
		// Falls back to index 0 when the extra is missing.
		int clientIndex = getIntent().getIntExtra("device_position", 0);
		setContentView(R.layout.real_view);
		videoLayout = (LinearLayout)findViewById(R.id.videoview_tool_layout);
		layoutVideoView = (RelativeLayout) findViewById(R.id.videoview); 
		mClient = SSUDPClientGroup.getInstance().clientArrayList.get(clientIndex);

		// Built on the UI thread and handed to the view; each message it receives goes to
		// messageProcess.
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				messageProcess(msg);
				super.handleMessage(msg);
			}
		};

		mView = new SYWRealVideoViewSSUDP3DGL(this, handler, mClient,dm.widthPixels,dm.heightPixels);
		// Index 0 places the view first among the layout's children, so the later children, the
		// tool bar among them, draw over it.
		layoutVideoView.addView(mView,0);
		RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.width = dm.widthPixels;
		lp.height = dm.heightPixels;
		lp.setMargins(0, 0, 0, 0);
		mView.setLayoutParams(lp);
		
		// the wake lock taken here is held until onStop releases it; onRestart takes it again
		CloseSleep();

		findViewById(R.id.imageButtonExit).setOnClickListener(this);
		findViewById(R.id.imageButtonMic).setOnClickListener(this);
		findViewById(R.id.imageButtonPlayback).setOnClickListener(this);
		findViewById(R.id.imageButtonPhoto).setOnClickListener(this);
		findViewById(R.id.imageButtonRecord).setOnClickListener(this);
	}

	void messageProcess(Message msg) {

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The base result is returned unchanged; all gesture handling below works only through
		// side effects.
		boolean value = super.onTouchEvent(event);

		int action = event.getAction();
		float dtx,dty;
		float distanceX;
		Date dt = new Date();
		Long tm=0L;
		Long curtm=0L;
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// Example: downs at 1000 ms and 1250 ms are 250 ms apart, under 300, so the mode
			// flips; touchDate is updated on every down, so a third quick tap flips it back.
			tm=dt.getTime();
			// a second tap within 300 ms toggles the display mode
			if(tm-touchDate<300){
				if(showmode==0){
					showmode=1;
					mView.UIhandelr.sendEmptyMessage(SYWAviGL.SHOW_3D_MODE);
				}else{
					showmode=0;
					mView.UIhandelr.sendEmptyMessage(SYWAviGL.SHOW_ORG_MODE);
				}
			}
			touchDate=tm;
			isMoveing = false;
			// prev_x/prev_y keep the down point for measuring the whole swipe, while
			// prev_rx/prev_ry move with each MOVE event for incremental deltas.
			prev_x = event.getX();
			prev_y = event.getY();
			prev_rx = prev_x;
			prev_ry = prev_y;
			break;
		case MotionEvent.ACTION_MOVE:
			isMoveing = true;
			dtx = event.getX() - prev_rx;
			dty = event.getY() - prev_ry;
			// Deltas are halved, so a 40 px finger move is passed as 20.
			mView.touchMoved(dtx/2.f, dty/2.f);
			prev_rx= event.getX();
			prev_ry= event.getY();
			
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Measured from the down point; only the horizontal distance decides between swipe and
			// tap, so a drag shorter than 100 px still counts as a tap.
			dtx = event.getX() - prev_x;
			dty = event.getY() - prev_y;
			distanceX = Math.abs(dtx);
			if(distanceX<100.f) isMoveing=false;
			if (isMoveing) {
				isMoveing = false;
				
				curtm = dt.getTime();
				// Speed in px per ms since the down event. For example, 300 px in 150 ms gives
				// 2.0, which is over 1.5, so a leftward swipe sets +0.01 and a rightward one sets
				// -0.01.
				if((distanceX/(curtm-touchDate))>1.5){
					if(dtx<0.f){
						mView.setRotate(0.01f);
					}else{
						mView.setRotate(-0.01f);
					}
				}else{
					// A slow swipe sets the rotation to zero.
					mView.setRotate(0.f);
				}
			} else {
				// INVISIBLE turns VISIBLE; any other state, GONE included, is switched to INVISIBLE
				if (View.INVISIBLE == videoLayout.getVisibility()) {
					videoLayout.setVisibility(View.VISIBLE);
				} else {
					videoLayout.setVisibility(View.INVISIBLE);
				}
			}
			break;
		}
		return value;
	}

	@Override
	public void onClick(View v) {
		Calendar c;
		String name;

		switch (v.getId()) {
			case R.id.imageButtonExit:
				finish();
				break;
			case R.id.imageButtonMic:
				if (v.isSelected()) {
					((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.videoview_mic));
					v.setSelected(false);
					mView.enableMicrophone(false);
				} else {
					((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.videoview_mic_enable));
					v.setSelected(true);
					mView.enableMicrophone(true);
				}
				break;
			case R.id.imageButtonPlayback:
				if (v.isSelected()) {
					((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.videoview_playback));
					v.setSelected(false);
					mView.enableVoice(false);
				} else {
					((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.videoview_playback_enable));
					v.setSelected(true);
					mView.enableVoice(true);
				}
				break;
			case R.id.imageButtonPhoto:
				c = Calendar.getInstance();
				// Month gets +1 because Calendar months start at 0; apart from the four-digit
				// year, the fields are not zero-padded.
				name = String.format("拍照%04d-%d-%d %d:%d:%d.jpg",
						c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE),
						c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
				
				// Photos go into a per-client directory keyed by the client's strcid.
				mView.SaveImage(FilePathManager.getCamPhotoPath(mClient.clientCfg.strcid) + "/" + name);
				
				Vibrator vib = (Vibrator) getSystemService(RealView3D.VIBRATOR_SERVICE);
				// Pattern: no delay, then 50 ms of vibration; -1 means it does not repeat.
				long[] pat = {0, 50};
				vib.vibrate(pat, -1);
				break;
			case R.id.imageButtonRecord:
				if (v.isSelected()) {
					((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.videoview_record));
					v.setSelected(false);
					mView.fileRecorderClose();
				} else {
					((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.videoview_record_enable));
					v.setSelected(true);
					c = Calendar.getInstance();
					name = String.format("录像%04d-%d-%d %d:%d:%d.avi",
							c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE),
							c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));						
					// When the recorder cannot open the file, the button goes back to its off
					// image and unselected state.
					if (!mView.fileRecorder(FilePathManager.getCamVideoPath(mClient.clientCfg.strcid) + "/" + name)) {
						((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.videoview_record));
						v.setSelected(false);
					}
				}
				break;
		}
	}

	private void releaseSleep() {
		wakeLock.release();
	}

	private void CloseSleep() {
		powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		// FULL_WAKE_LOCK keeps the screen at full brightness while it is held.
		wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Bklight Lock");
		// not counted, so onStop and onDestroy may both release it
		wakeLock.setReferenceCounted(false);
		wakeLock.acquire();
	}

	private void hideStatusBar() {
		final int flag = WindowManager.LayoutParams.FLAG_FULLSCREEN;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window curWindow = getWindow();
		// Hides the status bar so the video covers the whole display.
		curWindow.setFlags(flag, flag);
	}
	
	@Override  
    public void onConfigurationChanged(Configuration newConfig) {  
        super.onConfigurationChanged(newConfig);  
        
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        ViewGroup.LayoutParams layoutParams = mView.getLayoutParams();
		layoutParams.width  = dm.widthPixels;
		layoutParams.height = dm.heightPixels;
		mView.setLayoutParams(layoutParams);
		
		ViewGroup.LayoutParams param = layoutVideoView.getLayoutParams();
		param.width  = dm.widthPixels;
		param.height = dm.heightPixels;
		layoutVideoView.setLayoutParams(param);
		
        mView.viewAdjust(dm.widthPixels,dm.heightPixels);	
        
    }
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Takes the lock again after onStop released it.
		wakeLock.acquire();
	}

	@Override
	protected void onStop() {
		super.onStop();
		releaseSleep();
	}

	@Override
	protected void onDestroy() {
		// releases the lock acquired in onCreate, if onStop has not already
		releaseSleep();
		super.onDestroy();
	}
}
