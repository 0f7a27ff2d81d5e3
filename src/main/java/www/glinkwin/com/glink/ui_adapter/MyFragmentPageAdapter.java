package www.glinkwin.com.glink.ui_adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.ArrayList;

/** viewPagerAdapter under the name the settings screen uses. */
public class MyFragmentPageAdapter extends viewPagerAdapter {

	public MyFragmentPageAdapter(FragmentManager fm, ArrayList<Fragment> list) {
		super(fm, list);
	}
}
