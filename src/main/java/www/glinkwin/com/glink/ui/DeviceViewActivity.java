/*
 * Shows one device through two fragments, a live view and a file manager, which a radio group
 * swaps into the same container. Both fragments are built from the launching intent's extras. The
 * three image buttons forward photo, record and adjust actions to the live view fragment, and
 * every touch on the activity is passed to registered listeners first. When the activity handles a
 * rotation itself, landscape collapses both button bars and gives the video area the full display,
 * and portrait restores the bar heights saved on the way into landscape.
 */
package www.glinkwin.com.glink.ui;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import www.glinkwin.com.glink.R;
import www.glinkwin.com.glink.Utils.WindowStyleUtils;
import www.glinkwin.com.glink.realvideo.RealView;

public class DeviceViewActivity extends FragmentActivity{

	private static final String TAG = "DeviceViewActivity";

	private RadioGroup rg;
	private RadioButton rb1;
	private RadioButton rb2;

	private Fragment realView;
	private Fragment fileManageFragment;

	private LinearLayout bottomButtonBar;
	private RelativeLayout topButtonBar;
	private RelativeLayout layoutVideoView;
	
	private boolean videoAdj;
	/**
	 * Listeners that other objects register here; each one sees every touch event before normal
	 * dispatch.
	 */
	private ArrayList<MyTouchListener> myTouchListeners = new ArrayList<MyTouchListener>();
	
	/**
	 * Starts true and flips on each press of the record button. The adjust button works only while
	 * it is true, so after one record press adjust does nothing until a second press.
	 */
	private boolean isVideo = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_view);
		WindowStyleUtils.setWindowStyle(this, false, "#4B5B59");
		initView();
	}

	public interface MyTouchListener{
		public boolean onTouchEvent(MotionEvent event);
	}
	
	public void registerMyTouchListener(MyTouchListener listener){
		myTouchListeners.add(listener);
	}
	
	public void unRegisterMyTouchListener(MyTouchListener listener){
		myTouchListeners.remove(listener);
	}
	
	/**
	 * The listeners' return values are ignored, so they can observe a touch but not consume it. A
	 * listener must not register or unregister from inside its callback, because the ArrayList
	 * iterator would then throw ConcurrentModificationException.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev) {
		for(MyTouchListener listener : myTouchListeners){
			listener.onTouchEvent(ev);
		}
		return super.dispatchTouchEvent(ev);
	}

	private void initView() {

		videoAdj = false;
		((ImageButton) findViewById(R.id.real_view_bt1))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((RealView) realView).videoPhoto();
					}
				});
		((ImageButton) findViewById(R.id.real_view_bt2))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((RealView) realView).videoRecord();
						isVideo = !isVideo;
					}
				});

		((ImageButton) findViewById(R.id.real_view_bt3))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (isVideo == true) {
							// Each accepted press flips videoAdj and passes the new state to the
							// live view, so two presses turn adjustment on and then off again.
							videoAdj = !videoAdj;
							((RealView) realView).setVideoAdjustEnable(videoAdj);
						}
					}
				});
		
		layoutVideoView = (RelativeLayout) findViewById(R.id.activity_device_view_fragment_show_layout);
		bottomButtonBar = (LinearLayout) findViewById(R.id.bottomButtonBar);
		topButtonBar = (RelativeLayout) findViewById(R.id.topButtonBar);
		
		rb1 = (RadioButton) findViewById(R.id.activity_device_view_radio1);
		rb2 = (RadioButton) findViewById(R.id.activity_device_view_radio2);

		// The intent must carry extras: both fragments are created only from them, and
		// loadFragment calls getClass on the fragment it receives.
		Bundle bundle = getIntent().getExtras();

		if(bundle != null){
			if (realView == null) {
				realView = new RealView();
				realView.setArguments(bundle);
			}
			if (fileManageFragment == null) {
				fileManageFragment = new FileManageFragment();
				fileManageFragment.setArguments(bundle);
			}
		}
		// The live view is shown at start, before any radio button changes.
		loadFragment(realView, 1);
		rg = (RadioGroup) findViewById(R.id.activity_device_view_rg);
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.activity_device_view_radio1:
					rg.setBackgroundResource(R.drawable.radiobtn_cloud_file);
					rb1.setTextColor(0xff4B5B59);
					rb2.setTextColor(Color.WHITE);
					loadFragment(realView, 1);
					// The bottom bar shows only with the live view; INVISIBLE hides it on the file
					// page but keeps its space in the layout.
					bottomButtonBar.setVisibility(LinearLayout.VISIBLE);
					break;

				case R.id.activity_device_view_radio2:
					rg.setBackgroundResource(R.drawable.radiobtn_local_file);
					rb1.setTextColor(Color.WHITE);
					rb2.setTextColor(0xff4B5B59);
					loadFragment(fileManageFragment, 2);
					bottomButtonBar.setVisibility(LinearLayout.INVISIBLE);
					break;
				}
			}
		});
		
		findViewById(R.id.activity_device_view_return).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DeviceViewActivity.this.finish();
			}
		});
	}

	/**
	 * Replaces whatever fragment fills the container and tags the new one with its simple class
	 * name. commit is asynchronous, so the swap happens after this method returns.
	 */
	private void loadFragment(Fragment fragment, int flag) {
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		transaction.replace(R.id.activity_device_view_fragment_show_layout,
				fragment, fragment.getClass().getSimpleName());
		transaction.commit();
	}

	/**
	 * Commits even when the fragment is not added, in which case the transaction is empty.
	 */
	private void removeFragment(Fragment fragment) {
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		if (fragment.isAdded()) {
			transaction.remove(fragment);
		}
		transaction.commit();
	}

	private void hideStatusBar() {
	}
	
	/**
	 * Portrait heights of the two bars, captured on the first landscape change; 0 means they have
	 * not been captured yet.
	 */
	private int topHeight = 0;
	private int bottomHeight = 0;
	
	/**
	 * Android calls this only for configuration changes the activity declares it handles;
	 * otherwise the activity is recreated and the saved heights start from 0 again.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			this.hideStatusBar();

			ViewGroup.LayoutParams params = topButtonBar.getLayoutParams();
			// Capturing only when the value is 0 keeps a second landscape change from saving the
			// collapsed height of 0.
			if(topHeight == 0){
				topHeight = params.height;
			}
			params.width = dm.widthPixels;
			params.height = 0;
			topButtonBar.setLayoutParams(params);

			params = bottomButtonBar.getLayoutParams();
			if(bottomHeight == 0){
				bottomHeight = params.height;
			}
			params.width = dm.widthPixels;
			params.height = 0;
			bottomButtonBar.setLayoutParams(params);

			// Landscape gives the video container the whole display.
			ViewGroup.LayoutParams param = layoutVideoView.getLayoutParams();
			param.width = dm.widthPixels;
			param.height = dm.heightPixels;
			layoutVideoView.setLayoutParams(param);
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

			ViewGroup.LayoutParams params = topButtonBar.getLayoutParams();
			params.width = dm.widthPixels;
			params.height = topHeight;
			topButtonBar.setLayoutParams(params);

			params = bottomButtonBar.getLayoutParams();
			params.width = dm.widthPixels;
			params.height = bottomHeight;
			bottomButtonBar.setLayoutParams(params);

			ViewGroup.LayoutParams param = layoutVideoView.getLayoutParams();
			param.width = dm.widthPixels;
			// Portrait gives the video the rest of the display: with bars of 120 and 150 pixels on
			// a 1920-pixel-high display it gets 1650. Before any landscape change both saved
			// heights are 0, so the bars get height 0 here.
			param.height = dm.heightPixels - topHeight - bottomHeight; 
			layoutVideoView.setLayoutParams(param);

		}
	}
	
}
