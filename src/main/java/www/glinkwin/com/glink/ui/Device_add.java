/*
 * Lets the user register a camera by a 16-character CID, a password and a name, either typed,
 * filled from a QR scan, or picked from devices found on the local network. onCreate opens LAN
 * discovery and, if that succeeds, runs a background loop that scans every 500 ms and posts each
 * new CID to the UI handler, which appends it to the list adapter; onPause ends the loop, which
 * then closes discovery. Tapping a listed CID or scanning a QR code only fills the CID field. Save
 * checks the three fields, updates a loaded client whose password changed, stores the device in
 * the database and closes the screen.
 */
package www.glinkwin.com.glink.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import www.glinkwin.com.glink.QRCodeScan.CaptureActivity;
import www.glinkwin.com.glink.R;
import www.glinkwin.com.glink.Utils.WindowStyleUtils;
import www.glinkwin.com.glink.database.DataBase;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;

public class Device_add extends Activity implements android.view.View.OnClickListener {
    /**
     * Values read from the form on Save; strcid is upper-cased before the checks run.
     */
    String strcid, strpwd, devicename;

    private ListView mListView;
    private MyAdapter adapter;
    /**
     * CIDs already reported by the discovery thread, used only to skip duplicates; the list that
     * is shown is held separately in the adapter.
     */
    private ArrayList<String> cidArray;
    private ImageView img_scan, img_fresh;
    private TextView tv_back, tv_save;
    private EditText edit_name, edit_cid, edit_pwd;
    /**
     * Loop flag for the discovery thread; cleared in onPause.
     */
    private boolean run;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_add);
        WindowStyleUtils.setWindowStyle(this, false, "#4B5B59");
        initView();
        // Created after initView, so messageProcess always finds the adapter; discovery results
        // reach the UI thread only through this handler.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                messageProcess(msg);
                super.handleMessage(msg);
            }
        };


        cidArray = new ArrayList<String>();
        // One receive buffer reused for every discovery result; only the first 16 characters of
        // its text become the CID.
        final byte[] cid = new byte[32];
        // A return of -1 means discovery could not be opened; then no thread is started and the
        // list stays empty.
        if (-1 != SSUDPClient.discoverOpen(this)) {
            // Set before the thread starts, so an onPause that comes first still stops it.
            run = true;
            new Thread() {
                @Override
                public void run() {
                    while (run) {
                        SSUDPClient.discoverScan();
                        // A result of 0 means cid was filled with a device ID; any other value
                        // just waits for the next pass.
                        if (0 == SSUDPClient.discoverResult(cid)) {
                            String strcid = new String(cid).substring(0, 16);
                            if (!cidArray.contains(strcid)) {
                                cidArray.add(strcid);
                                Message msg = Message.obtain();
                                Bundle b = new Bundle();
                                b.putString("CID_NAME", strcid);
                                msg.setData(b);
                                // 0x77 is the only code messageProcess handles; the CID travels
                                // under the CID_NAME key.
                                msg.what = 0x77;
                                handler.sendMessage(msg);
                            }
                        }
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }// while end
                    // Reached only after run is cleared and the current pass finishes its sleep,
                    // so discovery closes up to about half a second after onPause.
                    SSUDPClient.discoverClose();
                }
            }.start();
        }

    }

    Handler handler;

    /**
     * Appends the reported CID to the adapter and refreshes the list; other message codes are
     * ignored.
     */
    private void messageProcess(Message msg) {
        Bundle b = msg.getData();
        switch (msg.what) {
            case 0x77:
                adapter.addDevice(b.getString("CID_NAME"), true);
                adapter.notifyDataSetChanged();
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        run = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    private void initView() {
        img_scan = (ImageView) findViewById(R.id.imageViewqrcode);
        tv_back = (TextView) findViewById(R.id.back);
        tv_save = (TextView) findViewById(R.id.device_save);
        edit_name = (EditText) findViewById(R.id.edit_name);
        edit_cid = (EditText) findViewById(R.id.edit_cid);
        edit_pwd = (EditText) findViewById(R.id.edit_pwd);
        img_fresh = (ImageView) findViewById(R.id.image_fresh);
        img_scan.setOnClickListener(this);
        tv_back.setOnClickListener(this);
        tv_save.setOnClickListener(this);
        findViewById(R.id.device_netset).setOnClickListener(this);
        mListView = (ListView) findViewById(R.id.scanListView);
        adapter = new MyAdapter(Device_add.this);
        mListView.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.back:
                finish();
                break;

            case R.id.device_save:
                strpwd = edit_pwd.getText().toString();
                strcid = edit_cid.getText().toString();
                devicename = edit_name.getText().toString();
                strcid = strcid.toUpperCase();
                // Checks run in order and stop at the first failure with a toast. For example, a
                // 3-character CID fails here and the password is never checked. Only a
                // 16-character CID, a password of at least 5 characters and a non-empty name get
                // through.
                if (strcid.length() != 16) {
                    Toast.makeText(this, getString(R.string.str_cid_lens_err), Toast.LENGTH_LONG).show();
                    break;
                } else if (strpwd.length() < 5) {
                    Toast.makeText(this, getString(R.string.str_userpwd_lens_err), Toast.LENGTH_LONG).show();
                    break;
                } else if (devicename.length() < 1) {
                    Toast.makeText(this, getString(R.string.str_devicename_null), Toast.LENGTH_LONG).show();
                    break;
                }
                strcid = strcid.substring(0, 16);
                // Saving and closing happen only after all three checks pass.
                SaveDecice(devicename, strcid, strpwd);
                finish();
                break;
            case R.id.imageViewqrcode: {
                Intent intent = new Intent(Device_add.this, CaptureActivity.class);
                // Request code 85 is matched in onActivityResult to recognise the scanner's
                // result.
                startActivityForResult(intent, 85);
                break;
            }
            case R.id.device_netset:
                startActivity(new Intent(this, Device_netset.class));
                break;
        }

    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("camera add", "onActivityResult");
        // Only a QR result from this request is used; a cancelled scan leaves the CID field
        // unchanged.
        if (requestCode == 85 && resultCode == CaptureActivity.RESULT_QRCODE) {
            String StrQR = data.getExtras().getString("QRCODE");
            // Only a 33-character code is accepted, and its first 16 characters are taken as the
            // CID; any other length is ignored without a message.
            if (StrQR.length() == 33) {
                StrQR = StrQR.substring(0, 16);
                edit_cid.setText(StrQR);
            }
        }
    }


    /**
     * List of discovered CIDs; each row shows one CID and a button that copies it into the CID
     * field.
     */
    private class MyAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;
        public ArrayList<String> arr;

        public MyAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            arr = new ArrayList<String>();
        }

        /**
         * Removes only the first entry equal to name; callers must refresh the list themselves.
         */
        public void deleteDevice(String name) {
            for (int i = 0; i < arr.size(); i++) {
                if (arr.get(i).equals(name)) {
                    arr.remove(i);
                    break;
                }
            }
        }

        /**
         * Appends without checking for duplicates, which the discovery thread already filters;
         * isble is not used.
         */
        public void addDevice(String name, boolean isble) {
            arr.add(name);
        }

        @Override
        public int getCount() {
            return arr.size();
        }

        /**
         * Returns the position itself rather than the CID; read arr for the value.
         */
        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Rows are inflated once and then recycled; text and listeners are set again on every
            // bind, so a reused row never keeps an old CID.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.ble_add_list, null);
            }
            TextView edit = (TextView) convertView.findViewById(R.id.cid_name);
            edit.setText(arr.get(position));
            ImageButton addCid = (ImageButton) convertView.findViewById(R.id.add_cid);
            edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (arr.size() > 0) {

                    }

                }
            });

            addCid.setOnClickListener(new View.OnClickListener() {
                // Fixed to the position of this bind; the listener is replaced when the row is
                // bound again.
                private int index = position;

                @Override
                public void onClick(View v) {
                    // Only fills the CID field; the user still enters the password and name and
                    // presses Save.
                    edit_cid.setText(arr.get(index));
                }
            });
            return convertView;
        }


    }


    /**
     * Looks for a loaded client with the same CID. If its password differs, the new password goes
     * into its config and device info and its connection is reset, so the next attempt uses the
     * new credentials. The database entry is written whether or not a client matched.
     */
    private void SaveDecice(String devicename, String strcid, String strpwd) {
        String s = strcid.substring(0, 16);
        for (int i = 0; i < SSUDPClientGroup.getInstance().clientArrayList.size(); i++) {
            SSUDPClient client = SSUDPClientGroup.getInstance().clientArrayList.get(i);
            if (client.clientCfg.strcid.equals(s)) {
                if (!strpwd.equals(client.clientCfg.strpwd)) {
                    client.clientCfg.strpwd = strpwd;
                    client.device.strpwd = strpwd;
                    client.reConfig(s, strpwd);
                    client.connectReset();
                }
                break;
            }
        }
        DataBase.getInstance().addDevice(this, s, devicename, strpwd);
    }


}
