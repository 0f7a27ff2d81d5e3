/*
 * Shows one pager page per client in the SSUDPClientGroup singleton, with a row of dot indicators
 * and the selected client's name and status text. Client message handlers, a stream listener and
 * DeviceConfig all post to one Handler. That Handler rebuilds pages (what 0), refreshes the text
 * for index p (257), processes notifications (2) and opens the name and password dialog on
 * READ_CONFIG. The dialog writes its values back to the device, updates the matching client and
 * stores the device in DataBase. The handler is registered with the clients in initView and
 * onResume, and removed in onDestroyView.
 */
package www.glinkwin.com.glink.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;

import www.glinkwin.com.glink.R;
import www.glinkwin.com.glink.database.DataBase;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ssudp.SSUDPClientNotify;
import www.glinkwin.com.glink.ssudp.SSUDPUpdate;
import www.glinkwin.com.glink.ui_adapter.viewPagerAdapter;

public class EquipmentCenter extends Fragment {

    private static final String TAG = "EquipmentCenter";

    private ViewPager pager;

    private ArrayList<Fragment> mFragList;

    private viewPagerAdapter pageAdapter;

    private ArrayList<ImageView> spotList;

    private LinearLayout spotLayout;

    private TextView name;

    private TextView sts;

    private ImageView img_setting, device_add;

    /**
     * Lets notifyProcess start UpdateApp at most once. It is cleared only when isNeedUpdate
     * returns false, or when initView runs again.
     */
    private boolean isUpdate = false;

    /**
     * Index of the selected page, and of its client in clientArrayList. It is read by the buttons,
     * by the 257 refresh and by addPageData, and changed by page swipes and onActivityResult.
     */
    private int p = 0;

    private SSUDPClientGroup ssudpClientGroup;

    private SSUDPUpdate ssudpUpdate;

    /**
     * One parse object reused for every notification; each call to byte2member overwrites its
     * fields.
     */
    SSUDPClientNotify notify;

    AlertDialog.Builder inputDialog;

    /**
     * Keeps a second dialog from opening while one is shown. Only the OK button resets it, because
     * the dialog cannot be cancelled.
     */
    private boolean showDlg = false;

    DeviceConfig deviceConfig;


    /**
     * All view updates go through here, so code on other threads posts a message instead of
     * touching views directly.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            final Bundle b = msg.getData();
            switch (msg.what) {
                case DeviceConfig.READ_CONFIG:
                    showModifyPwdDlg();
                    break;
                // Rebuilds the pages after the client list may have changed. With no clients, the
                // pager is hidden and both text views are cleared.
                case 0:
                    if (ssudpClientGroup.clientArrayList.isEmpty()) {
                        name.setText("");
                        sts.setText("");
                        pager.setVisibility(View.GONE);
                    } else {
                        pager.setVisibility(
                                View.VISIBLE);
                    }
                    addPageData();
                    // Must follow addPageData so that the adapter picks up the rebuilt mFragList.
                    pageAdapter.notifyDataSetChanged();
                    break;
                // A notification for the client at index arg1, carried as bytes under the "notify"
                // key.
                case 2: {
                    byte[] buffer = b.getByteArray("notify");
                    notifyProcess(buffer, msg.arg1);
                    break;
                }
                case 256:
                    byte[] buffer = b.getByteArray("stream");
                    if (msg.arg1 < SSUDPClientGroup.getInstance()
                            .clientArrayList.size()) {
                        int lens = buffer.length;
                        if (buffer[0] == 0x60 && lens == 16) {
                        }
                    }
                    break;
                case 257:
                    // upText indexes the list with p, so the refresh is skipped when there are no
                    // clients.
                    if (!ssudpClientGroup.clientArrayList.isEmpty()) {
                        upText(p);
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    private SSUDPClientGroup.OnStreamRecvedListener mOnStreamRecvedListener = new SSUDPClientGroup.OnStreamRecvedListener() {
        @Override
        public void OnStreamRecved(SSUDPClient client) {
            // A null client or stream type 96 triggers a text refresh; every other stream type is
            // ignored.
            if (client == null) {
                handler.sendEmptyMessage(257);
            } else {
                switch (client.stream.type) {
                    case 96:
                        handler.sendEmptyMessage(257);
                        break;
                    default:
                        break;
                }
            }
        }
    };


    //修改摄像头名称和密码的提示框
    private void showModifyPwdDlg() {
        // Config fetching stays off while the dialog is open. The OK handler turns it back on.
        deviceConfig.setGetConfigEnable(false);
        if (showDlg == false) {
            showDlg = true;
            // The CID is always the first 16 bytes of the record, decoded with the platform
            // default charset.
            String strCid = new String(deviceConfig.cid, 0, 16);
            String strName;
            // A stored name length outside 1..32 is replaced by the default name. That name is
            // five CJK characters, which is 15 bytes in UTF-8, so name_lens becomes 15.
            if (deviceConfig.name_lens > 32 || deviceConfig.name_lens < 1) {
                deviceConfig.name_lens = (byte) "我的记录仪".getBytes().length;
                System.arraycopy("我的记录仪".getBytes(), 0, deviceConfig.name, 0, deviceConfig.name_lens);
            }
            strName = new String(deviceConfig.name, 0, deviceConfig.name_lens);
            String strPwd = new String(deviceConfig.pwd, 0, deviceConfig.pwd_lens);
            final EditText textViewName, textViewPwd;
            final TextView textViewCid;
            new EditText(getActivity());
            inputDialog = new AlertDialog.Builder(getActivity());
            //读取视图布局
            View dialogView = LayoutInflater.from(getActivity())
                    .inflate(R.layout.modify_camera_config, null);
            inputDialog.setTitle("修改行车记录仪密码");
            inputDialog.setView(dialogView);
            textViewCid = (TextView) dialogView.findViewById(R.id.textViewCID);
            textViewName = (EditText) dialogView.findViewById(R.id.textViewName);
            textViewPwd = (EditText) dialogView.findViewById(R.id.textViewPWD);
            textViewCid.setText(strCid);
            textViewName.setText(strName);
            textViewPwd.setText(strPwd);
            // Because the dialog cannot be cancelled, OK is the only way out, and the only place
            // showDlg is cleared.
            inputDialog.setCancelable(false);
            inputDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    showDlg = false;
                    // Name and password must fit the record's 32-byte buffers once encoded. Longer
                    // ones are refused, and fetching turns back on so that the dialog comes back.
                    if (textViewName.getText().toString().getBytes().length > deviceConfig.name.length
                            || textViewPwd.getText().toString().getBytes().length > deviceConfig.pwd.length) {
                        Toast.makeText(getActivity(), "名称和密码不能超过32字节", Toast.LENGTH_LONG).show();
                        deviceConfig.setGetConfigEnable(true);
                        return;
                    }
                    // Order: the record is sent to the device first, then fetching is re-enabled,
                    // then the local client and the database are updated.
                    saveDeviceConfig(textViewName.getText().toString(), textViewPwd.getText().toString());
                    deviceConfig.setGetConfigEnable(true);
                    SaveDecice(textViewName.getText().toString(), textViewCid.getText().toString(), textViewPwd.getText().toString());
                }
            }).show();
        }
    }


    //把配置信息保存到数据库
    private void SaveDecice(String devicename, String strcid, String strpwd) {
        // Uses the first 16 characters of the dialog's CID text; shorter text throws
        // StringIndexOutOfBoundsException.
        String s = strcid.substring(0, 16);

        for (int i = 0; i < SSUDPClientGroup.getInstance().clientArrayList.size(); i++) {
            SSUDPClient client = SSUDPClientGroup.getInstance().clientArrayList.get(i);
            // Only the first client with a matching CID is updated; the loop stops there.
            if (client.clientCfg.strcid.equals(s)) {
                // Only a changed password makes the client reconfigure and reconnect, with a 3000
                // ms connect delay.
                if (!strpwd.equals(client.clientCfg.strpwd)) {
                    client.clientCfg.strpwd = strpwd;
                    client.device.strpwd = strpwd;
                    client.reConfig(s, strpwd);
                    client.setDelayConnectMs(3000);
                    client.connectReset();
                    client.setDelayConnectMs(3000);
                }
                break;
            }
        }
        // The device row is written whether or not a matching client was found or the password
        // changed.
        DataBase.getInstance().addDevice(getContext(), s, devicename, strpwd);//存起来
    }


    //保存摄像头配置信息
    private void saveDeviceConfig(String name, String pwd) {
        //写入摄像头名称
        Arrays.fill(deviceConfig.name, (byte) 0);
        // Both buffers are zero-filled just before the copy, so a shorter new value leaves no
        // trailing bytes of the old one. The byte cast is safe because the OK handler rejects
        // anything longer than the buffer.
        deviceConfig.name_lens = (byte) name.getBytes().length;
        System.arraycopy(name.getBytes(), 0, deviceConfig.name, 0, name.getBytes().length);
        //写入密码
        Arrays.fill(deviceConfig.pwd, (byte) 0);
        deviceConfig.pwd_lens = (byte) pwd.getBytes().length;
        System.arraycopy(pwd.getBytes(), 0, deviceConfig.pwd, 0, pwd.getBytes().length);
        // Sends the updated name and password record to the device.
        deviceConfig.setConfig();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_equipment_center, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        mFragList = new ArrayList<>();
        notify = new SSUDPClientNotify();
        isUpdate = false;
        ssudpUpdate = SSUDPUpdate.getInstance();
        ssudpClientGroup = SSUDPClientGroup.getInstance();
        int i;
        // Registers the handler with every client present now. onResume registers it again with
        // whatever clients exist then.
        for (i = 0; i < ssudpClientGroup.clientCounts(); i++) {
            ssudpClientGroup.clientArrayList.get(i).registerMsgHandle(handler);
        }
        ssudpClientGroup.addOnStreamRecvedListener(mOnStreamRecvedListener);
        for (i = 0; i < ssudpClientGroup.clientCounts(); i++) {
            ssudpClientGroup.clientArrayList.get(i).processStream(SSUDPClient.CALLTYPE_PUSH_MSG);
        }

        spotLayout = (LinearLayout) view.findViewById(R.id.fragment_equipment_spot_layout);
        name = (TextView) view.findViewById(R.id.fragment_equipment_device_name);
        sts = (TextView) view.findViewById(R.id.fragment_equipment_device_sts);


        // Shows the first client's name straight away; the 257 message queued below replaces it
        // with the name for page p.
        if (ssudpClientGroup.clientCounts() > 0) {
            name.setText(ssudpClientGroup.clientArrayList.get(0).device.name);
        }


        img_setting = (ImageView) view.findViewById(R.id.image_setting);
        img_setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Settings open only when a client exists. Request code 22 makes onActivityResult
                // clamp p afterwards.
                if (ssudpClientGroup.clientCounts() > 0) {
                    Intent intent = new Intent(getActivity(), Device_Setting.class);
                    intent.putExtra("device_position", p);
                    startActivityForResult(intent, 22);
                }
            }
        });

        device_add = (ImageView) view.findViewById(R.id.device_add);
        device_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 1; on return, onActivityResult jumps p to the newest (last) client.
                startActivityForResult(new Intent(getActivity(),
                        Device_add.class), 1);
            }
        });
        view.findViewById(R.id.fragment_equipment_start_but).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SSUDPClientGroup.getInstance().clientArrayList.size() > 0) {
                    Intent intent = new Intent(getActivity(), DeviceViewActivity.class);
                    intent.putExtra("device_position", p);
                    startActivityForResult(
                            intent, 2);
                }
            }
        });

        // Must run before the adapter is built, because the adapter takes mFragList. It also needs
        // spotLayout, which is already found above.
        addPageData();
        pageAdapter = new viewPagerAdapter(
                getActivity().getSupportFragmentManager(), mFragList);
        pager = (ViewPager) view.findViewById(R.id.viewPager);
        pager.setAdapter(pageAdapter);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {

                // Moves the selected dot to the new page and refreshes the name and status for it.
                // spotList has one dot per page because addPageData builds both together.
                p = i;

                for (ImageView view : spotList) {
                    view.setImageResource(R.drawable.dot_unselect);
                }
                spotList.get(p).setImageResource(R.drawable.dot_select);

                handler.sendEmptyMessage(257);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        handler.sendEmptyMessage(257);

        // Created last so that its READ_CONFIG message reaches a fully built view. getConfig
        // starts the read that leads to the dialog.
        deviceConfig = new DeviceConfig(handler);
        deviceConfig.getConfig();

    }

    /**
     * Builds one ViewPagerFragment per client, with "position" set to its index, and a matching
     * dot. It replaces spotList rather than clearing it. Example: with 3 clients and p=1, it
     * creates pages for positions 0, 1 and 2, with dots unselected, selected, unselected.
     */
    private void addPageData() {
        mFragList.clear();
        spotList = new ArrayList<>();
        for (int i = 0; i < ssudpClientGroup.clientCounts(); i++) {
            ViewPagerFragment ViewPagerItem = new ViewPagerFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("position", i);
            ViewPagerItem.setArguments(bundle);
            mFragList.add(ViewPagerItem);


            ImageView img = new ImageView(getActivity());
            img.setImageResource(R.drawable.dot_unselect);
            if (i == p) {
                img.setImageResource(R.drawable.dot_select);

            }
            spotList.add(img);
        }
        upSpotLayout();
    }

    private void upSpotLayout() {
        spotLayout.removeAllViews();
        for (int i = 0; i < spotList.size(); i++) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // Each dot gets a 30-pixel left margin.
            lp.leftMargin = 30;
            spotLayout.addView(spotList.get(i), lp);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the page for p when returning from another screen.
        pager.setCurrentItem(p);
        ssudpClientGroup = SSUDPClientGroup.getInstance();
        // Picks up clients added while this screen was away, so their messages also reach the
        // handler.
        for (int i = 0; i < ssudpClientGroup.clientCounts(); i++) {
            ssudpClientGroup.clientArrayList.get(i).registerMsgHandle(handler);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes the listener and handler registrations from initView and onResume, and stops
        // DeviceConfig.
        ssudpClientGroup.removeOnStreamRecvedListener(mOnStreamRecvedListener);
        for (int i = 0; i < ssudpClientGroup.clientCounts(); i++) {
            ssudpClientGroup.clientArrayList.get(i).unregisterMsgHandle(handler);
        }
        deviceConfig.destroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Posted messages run only after this method returns, so both pairs see p as set below.
        handler.sendEmptyMessage(0);
        handler.sendEmptyMessage(257);
        switch (requestCode) {
            case 1:
                // Selects the newly added, last client. With an empty group, p becomes -1 and no
                // dot is selected.
                p = ssudpClientGroup.clientCounts() - 1;
                addPageData();
                pageAdapter.notifyDataSetChanged();
                pager.setCurrentItem(ssudpClientGroup.clientCounts() - 1);
                break;
            case 2:
                pager.setCurrentItem(p);
                break;
            case 22:
                // Clamps p when devices were removed in settings. For example, p=2 with 2 clients
                // left gives p=1.
                if (p > ssudpClientGroup.clientCounts() - 1) {
                    p = ssudpClientGroup.clientCounts() - 1;
                    pager.setCurrentItem(ssudpClientGroup.clientCounts() - 1);
                }

                Log.e(TAG, "onActivityResult: " );
                break;
        }
        handler.sendEmptyMessage(0);
        handler.sendEmptyMessage(257);
    }

    /**
     * Reads name and status for the client at index i. Callers check only that the list is not
     * empty.
     */
    private void upText(int i) {
        SSUDPClient client = SSUDPClientGroup.getInstance().clientArrayList
                .get(i);
        name.setText(client.device.name);
        sts.setText(client.getShowMsg(getContext()));

    }

    void notifyProcess(byte[] buffer, int index) {
        // Ignores notifications whose index is past the end of the client list.
        if (index < SSUDPClientGroup.getInstance().clientArrayList.size()) {
            SSUDPClient client = SSUDPClientGroup.getInstance()
                    .clientArrayList.get(index);
            notify.byte2member(buffer, buffer.length);
            // Each notification is saved under the client's CID before any update check.
            PushMessageList.saveNotify(client.clientCfg.strcid, notify);
            // isUpdate is tested and set under this lock, so only one caller can start UpdateApp.
            // The updater singleton gets its context and client before the check.
            synchronized (this) {
                if (isUpdate == false) {
                    isUpdate = true;
                    ssudpUpdate.context = getContext();
                    ssudpUpdate.mClient = client;
                    if (ssudpUpdate.isNeedUpdate(notify.buffer, notify.msgOffset,
                            notify.msgLens) == false) {
                        isUpdate = false;
                    } else {
                        startActivity(new Intent(getContext(),
                                UpdateApp.class));
                    }
                }
                // The version text is refreshed on every notification, whether or not an update is
                // under way.
                client.device.version = "VER:"
                        + ssudpUpdate.getVersion(notify.buffer, notify.msgOffset,
                        notify.msgLens);
            }
            client.device.remoteMsgid = notify.msgid;
            // Queues a page rebuild so the changed client data is shown.
            handler.sendEmptyMessage(0);
        }
    }

}
