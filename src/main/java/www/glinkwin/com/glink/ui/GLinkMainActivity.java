/*
 * Main screen of the app: on creation it sets the window style, prepares the global file paths and
 * the device database, unpacks the sound files on first launch, then builds three tab fragments.
 * The bottom radio group drives loadFragment, which adds the chosen fragment on its first use and
 * shows it while hiding the other two. Every touch is first handed to the registered
 * MyTouchListeners and then dispatched normally. The back key needs two presses: the first sets
 * Exit and posts a delayed message that clears it, and a second press while Exit is still set ends
 * the process.
 */
package www.glinkwin.com.glink.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

import www.glinkwin.com.glink.R;
import www.glinkwin.com.glink.Utils.WindowStyleUtils;
import www.glinkwin.com.glink.database.DataBase;
import www.glinkwin.com.glink.zip.Unzip;

/**
 * 主页面
 */

public class GLinkMainActivity extends FragmentActivity {
    private static final String TAG = "GLinkMainActivity";
    private Context context = this;
    /**
     * Back-press flag: set by the first press and reset to false by handler 2000 ms later, so a
     * second press counts only inside that window.
     */
    private boolean Exit = false;
    private Fragment equipmentCenter;//设备中心
    private Fragment useGuide;//用户指南
    private Fragment cameraList;//设备列表
    private RadioGroup rg;//下方按钮组
    /**
     * Each listener gets every touch event before the activity dispatches it; their return values
     * are ignored.
     */
    private ArrayList<MyTouchListener> myTouchListeners = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_index);
        WindowStyleUtils.setWindowStyle(this, false,
                "#4B5B59");
        FilePathManager.getInstance();
        FilePathManager.initGlobalPath("GlinkCarCamera");
        if (DataBase.getInstance().deviceInit(this)) {

        }
        final SharedPreferences setting = getSharedPreferences("SmartDoorBH",
                Context.MODE_PRIVATE);
        // Defaults to true, so a fresh install, with no stored value, unpacks the sound files.
        final Boolean user_first = setting.getBoolean("FIRST", true);
        if (user_first) {
            try {
                Unzip.unZip(context, "SoundFile.zip", FilePathManager.soundPath, true);
                // The flag is cleared only after the unzip returns without an exception; on
                // IOException it stays true and the next launch tries again.
                setting.edit().putBoolean("FIRST", false).commit();
            } catch (IOException e) {
                Log.e(TAG, "unZip SoundFile.zip", e);
            }
        }
        initView();
    }


    /**
     * 初始化界面
     */
    private void initView() {
        // All fragments are created before the first loadFragment call, so its hide() calls
        // always have a target. Fragments restored after a recreation (rotation) are taken by the
        // tags that loadFragment gives them, so no second one is made beside them.
        equipmentCenter = getSupportFragmentManager().findFragmentByTag("EquipmentCenter");
        useGuide = getSupportFragmentManager().findFragmentByTag("UseGuide");
        cameraList = getSupportFragmentManager().findFragmentByTag("CameraListFragment");
        if (equipmentCenter == null) {
            equipmentCenter = new EquipmentCenter();
        }
        if (useGuide == null) {
            useGuide = new UseGuide();
        }
        if (cameraList == null) {
            cameraList = new CameraListFragment();
        }
        // The first tab is shown at start-up without any radio check change, because the listener
        // is attached only afterwards.
        loadFragment(equipmentCenter, 1);
        rg = (RadioGroup) findViewById(R.id.activity_index_radio_group);
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                switch (checkedId) {
                    case R.id.activity_index_radio1:
                        loadFragment(equipmentCenter, 1);
                        break;
                    case R.id.activity_index_radio2:
                        loadFragment(useGuide, 2);
                        break;
                    case R.id.activity_index_radio3:
                        loadFragment(cameraList, 3);
                        break;
                }
            }
        });
    }

    /**
     * 加载Fragment
     *
     * @param fragment
     * @param index
     */
    private void loadFragment(Fragment fragment, int index) {
        Log.e(TAG, "loadFragment: "+fragment.isAdded());
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (!fragment.isAdded()) {
            // The tag is the class's simple name, for example "EquipmentCenter" or
            // "CameraListFragment", which is what initView searches for after a recreation.
            fragmentTransaction.add(R.id.activity_index_fragment_show_layout, fragment, fragment.getClass().getSimpleName());
        }
        // An index other than 1, 2 or 3 only adds the fragment (if needed) and commits, leaving
        // visibility unchanged.
        switch (index) {
            case 1:
                fragmentTransaction.show(equipmentCenter);
                if (useGuide != null) {
                    fragmentTransaction.hide(useGuide);
                }
                fragmentTransaction.hide(cameraList);
                break;
            case 2:
                fragmentTransaction.show(useGuide);
                if (equipmentCenter != null) {
                    fragmentTransaction.hide(equipmentCenter);
                }
                fragmentTransaction.hide(cameraList);
                break;
            case 3:
                fragmentTransaction.show(cameraList);
                fragmentTransaction.hide(equipmentCenter);
                fragmentTransaction.hide(useGuide);
                break;
        }
        fragmentTransaction.commit();
    }


    private void init() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Any message clears the flag; onKeyDown sends message 0 with a 2000 ms delay.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Exit = false;
        }
    };

    //触摸回调监听
    public interface MyTouchListener {
        public boolean onTouchEvent(MotionEvent event);
    }

    /**
     * 注册自定义触摸事件
     *
     * @param listener
     */
    public void registerMyTouchListener(MyTouchListener listener) {
        myTouchListeners.add(listener);
    }

    /**
     * 取消注册自定义触摸事件
     *
     * @param listener
     */
    public void unRegisterMyTouchListener(MyTouchListener listener) {
        myTouchListeners.remove(listener);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        for (MyTouchListener listener : myTouchListeners) {
            listener.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }


    /**
     * 点击两次退出应用方法
     *
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Never set to true, so a handled back press returns false and every other key goes to the
        // superclass.
        boolean ruturn = false;
        switch (keyCode) {

            case KeyEvent.KEYCODE_BACK: {
                if (Exit) {
                    finish();
                    // finish() alone would leave the process alive; System.exit(0) ends it right
                    // after.
                    System.exit(0);
                } else {
                    Exit = true;
                    Toast.makeText(getApplicationContext(),
                            "再接一次返回，确定退出！",
                            Toast.LENGTH_SHORT).show();
                    handler.sendEmptyMessageDelayed(0, 2000);
                }
                return ruturn;
            }
        }
        if (ruturn) {
            return ruturn;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

}
