/*
 * Activity for editing a four-corner detection area over live video. It shows one device's stream
 * in a GL view and places a touch-editable quadrilateral layer on top. The corners are stored in
 * the shared list from Device_safety_setting.getIVSPoint in a 1280-wide video space, while
 * AreaView keeps its own copy scaled to its pixel width. Sizing the view scales the points down,
 * and Save scales them back into the shared list before finishing. The video view reports the
 * picture size through Handler message 1, which resizes both layers and rescales the points.
 */
package www.glinkwin.com.glink.realvideo;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import www.glinkwin.com.glink.R;
import www.glinkwin.com.glink.decoder.FFmpeg;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ui.Device_safety_setting;
import www.glinkwin.com.glink.ui.SYWWaitProgress;

public class MonitorAreaRealView extends Activity implements View.OnClickListener {

	FFmpeg decoder;
	SSUDPClient mClient;
	SYWRealVideoViewGL mView;
	RelativeLayout layoutVideoView;
	RelativeLayout layoutAreaView;
	SYWWaitProgress waitProgress;
	private LinearLayout videoLayout;
	private PowerManager.WakeLock wakeLock;
	private PowerManager powerManager;
	private boolean isExit = false;
	private AreaView areaView;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Index into the SSUDPClientGroup client list, 0 when the intent carries none; an index
		// outside the list makes get throw.
		int clientIndex = getIntent().getIntExtra("device_position", 0);

		setContentView(R.layout.alarm_area_set_view);

		TextView back = (TextView) findViewById(R.id.textViewBack);
		back.setOnClickListener(this);
		TextView save = (TextView) findViewById(R.id.textViewSave);
		save.setOnClickListener(this);

		videoLayout = (LinearLayout) findViewById(R.id.videoview_tool_layout);

		layoutVideoView = (RelativeLayout) findViewById(R.id.videoview);
		layoutAreaView = (RelativeLayout) findViewById(R.id.areaView);
		mClient = SSUDPClientGroup.getInstance().clientArrayList.get(clientIndex);
		// Created on the UI thread, so messages from the video view are handled where layout
		// changes are allowed.
		Handler hand = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				messageProcess(msg);
				super.handleMessage(msg);
			}

		};

		mView = new SYWRealVideoViewGL(this, hand, mClient, dm.widthPixels, dm.heightPixels);
		layoutVideoView.addView(mView, 0);	
		// Starts at 1280x720, so points map one to one until the first size message arrives.
		areaView = new AreaView(this,1280,720);
		layoutAreaView.addView(areaView, 0);	
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);
		lp.setMargins(0, 0, 0, 0);
		mView.setLayoutParams(lp);
		// A full wake lock is held while the Activity is visible: onStop releases it, onRestart
		// takes it again.
		CloseSleep();
	}
	void messageProcess(Message msg){
		msg.getData();
		switch (msg.what) {
		case 1:
			// decoded video size: resize the video and area layers to match
			ViewGroup.LayoutParams param = layoutVideoView.getLayoutParams();
			param.width = msg.arg1;
			param.height = msg.arg2;
			layoutVideoView.setLayoutParams(param);
			// Both layers receive the same LayoutParams object, so they stay equal in size and
			// touch positions line up with the video.
			layoutAreaView.setLayoutParams(param);
			// Rescales the stored corners to the new width, which drops any unsaved drag.
			areaView.setAreaViewSize(param.width, param.height);
			break;
		default:
			break;
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.textViewBack:
			finish();
			break;
		case R.id.textViewSave:
			// Writes the edited corners into the shared point list in video coordinates before
			// closing.
			areaView.drawSizeToVideoSize(Device_safety_setting.getIVSPoint());
			finish();
			break;
		default:
			break;
		}
	}	
	public class AreaView extends View{
		/**
		 * Corners in view pixels, in drawing order; movePoint treats 0 as top-left, 1 as
		 * top-right, 2 as bottom-right and 3 as bottom-left.
		 */
		ArrayList<Point> areaPoint = new ArrayList<Point>(
				Arrays.asList(
						new Point(0, 0),
						new Point(0, 0),
						new Point(0, 0),
						new Point(0, 0))
				);
		public int view_w;
		public int view_h;
		private int solder = 0;
		private boolean isMoveing = false;

		int currentPoint = 0;
		public AreaView(Context context,int w, int h) {
			super(context);
			setAreaViewSize(w, h);
		}
		public void setAreaViewSize(int w, int h)
		{
			view_w = w;
			view_h = h;
			videoSizeToDrawSize(Device_safety_setting.getIVSPoint());
		}
		void videoSizeToDrawSize(ArrayList<Point> pt)
		{
			// Uses the width ratio for both axes, so a view 640 wide gives scale 0.5 and the video
			// point (1000,600) becomes (500,300); pt must hold at most four points, since
			// areaPoint has four.
			float scale = (float)view_w/1280;
			for(int i=0;i<pt.size();i++){
				areaPoint.get(i).x = (int)(pt.get(i).x*scale);
				areaPoint.get(i).y = (int)(pt.get(i).y*scale);
			}
		}
		void drawSizeToVideoSize(ArrayList<Point> pt)
		{
			// The inverse of videoSizeToDrawSize: at width 640 the scale is 2, so (500,300)
			// becomes (1000,600); view_w must be positive, and the int casts truncate, which can
			// lose a pixel.
			float scale = (float)1280/view_w;
			for(int i=0;i<pt.size();i++){
				pt.get(i).x = (int)(areaPoint.get(i).x*scale);
				pt.get(i).y = (int)(areaPoint.get(i).y*scale);
	 		}
		}
		
		int getSelectPoint(int x,int y)
		{
			// Returns the corner nearest to the touch; only a strictly smaller distance replaces
			// the choice, so on a tie the lower index wins.
			double ds = 0;
			int select = 0;
			for(int i=0;i<4;i++){
				double tds = Math.sqrt((x-areaPoint.get(i).x)*(x-areaPoint.get(i).x)+(y-areaPoint.get(i).y)*(y-areaPoint.get(i).y));
				if(i==0){
					ds = tds;
				}
				if(ds>tds){
					select = i;
					ds = tds;
				}
			}
			return select;
		}
		void movePoint(int x,int y)
		{
			// A corner may not reach or cross the two corners on each neighbouring side, so the
			// shape can never fold over itself; a refused move leaves the corner where it was.
			switch(currentPoint){
			case 0:
				if(x>=areaPoint.get(1).x || x>=areaPoint.get(2).x ||
				y>=areaPoint.get(2).y || y>=areaPoint.get(3).y){
					return;
				}
				break;
			case 1:
				if(x<=areaPoint.get(0).x || x<=areaPoint.get(3).x ||
				y>=areaPoint.get(2).y || y>=areaPoint.get(3).y){
					return;
				}
				break;
			case 2:
				if(x<=areaPoint.get(0).x || x<=areaPoint.get(3).x ||
				y<=areaPoint.get(0).y || y<=areaPoint.get(1).y){
					return;
				}
				break;
			case 3:
				if(x>=areaPoint.get(1).x || x>=areaPoint.get(2).x ||
				y<=areaPoint.get(0).y || y<=areaPoint.get(1).y){
					return;
				}
				break;
			}
			
			// Positions outside the view are refused, with the edges themselves allowed.
			if(x<0 || y<0 || x>view_w || y>view_h){
				return;
			}
			areaPoint.get(currentPoint).x = x;
			areaPoint.get(currentPoint).y = y;
		}
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			int action = event.getAction();
			switch(action)
			{
			case MotionEvent.ACTION_DOWN:
				// A touch picks the nearest corner and moves it to the finger if the move is
				// allowed.
				currentPoint = getSelectPoint((int)event.getX(), (int)event.getY());
				movePoint((int)event.getX(), (int)event.getY());
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
				break;
			case MotionEvent.ACTION_MOVE:		
				movePoint((int)event.getX(), (int)event.getY());
				invalidate();				
				break;
			default:
				break;
			}
			// Every event is consumed so that the following MOVE events keep arriving here.
			return true;
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			Paint paint;
			paint = new Paint();
			paint.setAntiAlias(true);
			paint.setColor(Color.RED);
			paint.setStyle(Paint.Style.STROKE); 
			paint.setStrokeWidth(4);
			Path path = new Path();
			path.setFillType(Path.FillType.WINDING);
			// Draws the outline in corner order 0, 1, 2, 3 and back to 0.
			path.moveTo(areaPoint.get(0).x,areaPoint.get(0).y);
			path.lineTo(areaPoint.get(1).x,areaPoint.get(1).y);
			path.lineTo(areaPoint.get(2).x,areaPoint.get(2).y);
			path.lineTo(areaPoint.get(3).x,areaPoint.get(3).y);
			path.lineTo(areaPoint.get(0).x,areaPoint.get(0).y);
			path.close();
			canvas.drawPath(path, paint);
		}
	}
	private void releaseSleep() {
		wakeLock.release(); 
	}
	// 保持程序一直在运行
	private void CloseSleep() {
		powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);  
		// A full wake lock keeps the screen and CPU on while held.
		wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Bklight Lock");
		// not counted, so onStop and onDestroy may both release it
		wakeLock.setReferenceCounted(false);
		wakeLock.acquire();
	}
	
	private void hideStatusBar() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		final int flag = WindowManager.LayoutParams.FLAG_FULLSCREEN;
		Window myWindow = this.getWindow();
		myWindow.setFlags(flag, flag);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Passes the new display size to the video view after a rotation.
		mView.viewAdjust(dm.widthPixels, dm.heightPixels);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Acquired again because onStop released it.
		wakeLock.acquire();
	}

	@Override
	protected void onStop() {
		super.onStop();
		releaseSleep();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		releaseSleep();
	}

}
