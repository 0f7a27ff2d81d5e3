package www.glinkwin.com.glink.ui_adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

/**
 * Pages are the fragments of the caller's list, kept by reference. After the caller refills the
 * list and calls notifyDataSetChanged, every page is rebuilt from the list.
 */
public class viewPagerAdapter extends FragmentStatePagerAdapter {
	private final ArrayList<Fragment> list;

	public viewPagerAdapter(FragmentManager fm, ArrayList<Fragment> list) {
		super(fm);
		this.list = list;
	}

	@Override
	public Fragment getItem(int position) {
		return list.get(position);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
}
