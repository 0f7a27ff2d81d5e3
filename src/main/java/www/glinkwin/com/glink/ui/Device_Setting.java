/*
 * Hosts a device's settings as two swipeable fragment pages, each given the device_position from
 * the launching intent. A page change listener records the current page, and the save button acts
 * on that page. On page 0 it goes through the listener a fragment registers with
 * setOnsaveDeviceInfoListener; on other pages it sends a message to the second page's handler. The
 * back button closes the activity without saving.
 */
package www.glinkwin.com.glink.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import www.glinkwin.com.glink.R;
import www.glinkwin.com.glink.Utils.WindowStyleUtils;
import www.glinkwin.com.glink.ui_adapter.MyFragmentPageAdapter;

public class Device_Setting extends FragmentActivity {

    private TextView tv_back;
    private TextView tv_save;
    private ViewPager pager;

    private MyFragmentPageAdapter pageAdapter;
    private ArrayList<Fragment> mFragList;

    private Fragment mBasicFrag;
    private Fragment mSafetyFrag;
    private Fragment mAlarmFrag;
    private int device_position;
    /**
     * Index of the visible page, kept by the page change listener; 0 matches the page a ViewPager
     * shows first.
     */
    private int seting_select = 0;

    public interface onSaveDeviceInfo {//设置界面的onsave事件，往设备设置的fragment发送save消息
        void saveDeviceInfo();
    }

    private onSaveDeviceInfo listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_setting);
        WindowStyleUtils.setWindowStyle(this, true, "#4B5B59");
        device_position = getIntent().getIntExtra("device_position", 0);
        initView();

    }


    private void initView() {
        FragmentManager fm = getSupportFragmentManager();
        tv_back = (TextView) findViewById(R.id.tv_back);
        tv_save = (TextView) findViewById(R.id.tv_save);
        tv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tv_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Page 0 hands the save to the registered fragment and closes, so that fragment
                // must have called setOnsaveDeviceInfoListener first. Other pages send MSG_SAVE
                // to the safety fragment's handler and stay open.
                if (seting_select == 0) {
                    listener.saveDeviceInfo();//通知子fragment更新
                    finish();
                } else {
                    ((Device_safety_setting) mSafetyFrag).handler.sendEmptyMessage(Device_safety_setting.MSG_SAVE);
                }

            }
        });
        // setData must run before the adapter is built, since the adapter receives mFragList and
        // the pages come from it in list order.
        setData();
        pageAdapter = new MyFragmentPageAdapter(fm, mFragList);
        pager = (ViewPager) findViewById(R.id.vPager);
        pager.setAdapter(pageAdapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // onPageSelected is not called for the initial page, which is why seting_select
                // starts at 0.
                seting_select = position;
            }
        });
    }

    /**
     * The null checks keep a repeated call from creating or adding a page twice: the basic page
     * first, the alarm-rules page second. device_position is 0 when the intent lacks it.
     */
    private void setData() {
        if (mFragList == null) {
            mFragList = new ArrayList<>();
        }
        if (mBasicFrag == null) {
            mBasicFrag = new Device_basic_setting();
            Bundle bundle = new Bundle();
            bundle.putInt("device_position", device_position);
            mBasicFrag.setArguments(bundle);
            mFragList.add(mBasicFrag);
        }
        if (mSafetyFrag == null) {
            mSafetyFrag = new Device_safety_setting();
            Bundle bundle = new Bundle();
            bundle.putInt("device_position", device_position);
            mSafetyFrag.setArguments(bundle);
            mFragList.add(mSafetyFrag);
        }
    }


    /**
     * Keeps one listener; a later call replaces the earlier one, so only the last fragment to
     * register gets the save.
     */
    public void setOnsaveDeviceInfoListener(onSaveDeviceInfo s) {
        listener = s;

    }
}
