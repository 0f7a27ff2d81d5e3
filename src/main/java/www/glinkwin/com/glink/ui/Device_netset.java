/*
 * Lets the user view and change a device's id, password and Wi-Fi settings. On creation it asks a
 * DeviceConfig for the current config, and DeviceConfig reports back through a Handler on the main
 * thread. It also fills a spinner with nearby network names that can be copied into the SSID
 * field. Saving passes the four fields to modifyConfig; only if that accepts them is the config
 * written and the device stored locally, and a later WRITE_CONFIG message closes the screen.
 */
package www.glinkwin.com.glink.ui;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import www.glinkwin.com.glink.R;
import www.glinkwin.com.glink.Utils.WindowStyleUtils;
import www.glinkwin.com.glink.database.DataBase;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;

public class Device_netset extends Activity implements View.OnClickListener{
    private ImageView img_fresh;
    private TextView tv_back;
    private TextView tv_save;
    private EditText edit_cid;
    private EditText edit_pwd;
    private EditText edit_ssid;
    private EditText edit_wifipwd;
    private Spinner wifiList;
    private ArrayAdapter<String> adapter;
    private List<String> allItems;
    private WifiManager wifiManager;
    DeviceConfig deviceConfig;
    /**
     * Set to true before the listener is attached so that the spinner's first selection event is
     * skipped. That event fires on its own when the adapter is set, and skipping it keeps it from
     * overwriting edit_ssid, which may already hold the SSID from the device config.
     */
    private boolean firstNoSelect=true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_netset);
        WindowStyleUtils.setWindowStyle(this, false, "#FF399DFA");

        initView();
    }

    @Override
    protected void onPause() {
        super.onPause();
        deviceConfig.destroy();
    }

    private void initWifiList(){
        wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi must be on for scanning, so it is switched on when it is off.
        if (!wifiManager.isWifiEnabled()) {
            //开启Wifi
            wifiManager.setWifiEnabled(true);
        }
        //启动扫描和使用WifiManager提供的功能
        wifiManager.startScan();
        // startScan only requests a scan, and getScanResults returns the results the system
        // already holds, so the list is built once from those.
        List<ScanResult> scanList = wifiManager.getScanResults();
        allItems=new ArrayList<String>();
        // Position 0 is a fixed "Wi-Fi" header, so spinner position p maps to allItems.get(p) and
        // to scan result p-1.
        allItems.add("Wi-Fi");
        for (int i = 0; i < scanList.size(); i++) {
            allItems.add(scanList.get(i).SSID);
        }
        adapter=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,allItems);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        wifiList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    private void initView() {
        wifiList = findViewById(R.id.edit_ssidlist);
        tv_back = findViewById(R.id.back);
        tv_save = findViewById(R.id.device_save);
        edit_ssid = findViewById(R.id.edit_ssid);
        edit_wifipwd =findViewById(R.id.edit_wifipwd);
        edit_cid = findViewById(R.id.edit_cid);
        edit_pwd = findViewById(R.id.edit_pwd);
        img_fresh = findViewById(R.id.image_fresh);
        tv_back.setOnClickListener(this);
        tv_save.setOnClickListener(this);

        firstNoSelect=true;
        wifiList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (firstNoSelect){
                    firstNoSelect=false;
                }else {
                    // Copies the chosen network name into the SSID field, where the user can still
                    // edit it before saving.
                    edit_ssid.setText(allItems.get(position).toString());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Created on the main thread, so DeviceConfig's READ_CONFIG and WRITE_CONFIG messages
        // reach messageProcess on the UI thread, where the views may be changed.
        Handler mHandler = new Handler() {
            public void handleMessage(android.os.Message msg) {
                messageProcess(msg);
                super.handleMessage(msg);
            }
        };

        deviceConfig = new DeviceConfig(mHandler);
        // The fields are filled later, when READ_CONFIG arrives, not by this call.
        deviceConfig.getConfig();
        initWifiList();
    }

    /**
     * READ_CONFIG means the config has arrived: fill the fields, taking the id as the first 16
     * bytes and the other fields up to their lengths. Fields with zero length keep their current
     * text. WRITE_CONFIG (the device's write acknowledgement) closes the screen.
     */
    private void messageProcess(Message msg)
    {
        String str;
        switch(msg.what)
        {
            case DeviceConfig.READ_CONFIG:

                // new String over a byte range decodes with the platform default charset, and the
                // same holds for the fields below.
                str = new String(deviceConfig.cid,0,16);
                if(str != null)
                    edit_cid.setText(str);
                if(deviceConfig.pwd_lens>0) {
                    str = new String(deviceConfig.pwd,0,deviceConfig.pwd_lens);
                    edit_pwd.setText(str);
                }
                if(deviceConfig.wifi_ssid_lens>0) {
                    str = new String(deviceConfig.wifi_ssid,0,deviceConfig.wifi_ssid_lens);
                    edit_ssid.setText(str);
                }
                if(deviceConfig.wifi_pwd_lens>0) {
                    str = new String(deviceConfig.wifi_pwd,0,deviceConfig.wifi_pwd_lens);
                    edit_wifipwd.setText(str);
                }
                break;

            case DeviceConfig.WRITE_CONFIG:
                finish();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back:
                finish();
                break;

            case R.id.device_save:
                // modifyConfig decides whether the four strings are acceptable; on false nothing
                // is sent or stored, and a toast reports the input error.
                if(true == deviceConfig.modifyConfig(edit_cid.getText().toString(),edit_pwd.getText().toString(),
                    edit_ssid.getText().toString(),edit_wifipwd.getText().toString())) {
                    deviceConfig.setConfig();
                    // The local name is "Cam" plus characters 11 to 15 of the id, so an id of
                    // ABCDEFGHIJKLMNOP gives CamLMNOP. The id must have at least 16 characters
                    // here, or substring throws.
                    SaveDecice("Cam"+edit_cid.getText().toString().substring(11, 16),
                            edit_cid.getText().toString(),
                            edit_pwd.getText().toString());
                } else {
                    Toast.makeText(this,getString(R.string.str_inputerror)+"!",Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Keeps only the first 16 characters of the id and updates the first client with that id if
     * its password differs. It then adds the device to the database whether or not a client
     * matched.
     */
    private void SaveDecice(String devicename, String strcid, String strpwd) {

        strcid = strcid.substring(0,16);
        for(int i =0;i<SSUDPClientGroup.getInstance().clientArrayList.size();i++) {
            SSUDPClient client = SSUDPClientGroup.getInstance().clientArrayList.get(i);
            if(client.clientCfg.strcid.equals(strcid)) {
                if(!strpwd.equals(client.clientCfg.strpwd)) {
                    client.clientCfg.strpwd = strpwd;
                    client.device.strpwd = strpwd;
                    // Both the clientCfg and device copies of the password are set before the
                    // client is reconfigured with the new pair and its connection reset; when the
                    // password is unchanged the client is left alone.
                    client.reConfig(strcid,strpwd);
                    client.connectReset();
                }
                // Stops at the first matching client, so any later client with the same id is not
                // touched.
                break;
            }
        }
        DataBase.getInstance().addDevice(this,strcid ,devicename, strpwd );
    }
}
