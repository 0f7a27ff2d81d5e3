/*
 * Shows and edits a device's alarm rules, which are kept in a config file on the device. On
 * creation it downloads that file through an SSUDPFtp bound to the device's client. When the
 * download completes, the file is parsed into the static alarmCfg header and the static
 * ivsAlarmRuleArray, and a handler message rebuilds the list rows from them. A MSG_SAVE message
 * writes the header and rules back to the local file, uploads it, uploads each changed sound file
 * one at a time through the same progress callback, and finally sends command 30 to the device.
 * The rule array and region are exposed through static methods so they can be read and changed
 * outside this fragment.
 */
package www.glinkwin.com.glink.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import www.glinkwin.com.glink.AlarmConfig.AlarmRule;
import www.glinkwin.com.glink.AlarmConfig.IVSConfig;
import www.glinkwin.com.glink.R;
import www.glinkwin.com.glink.realvideo.MonitorAreaRealView;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ssudp.SSUDPFtp;
import www.glinkwin.com.glink.ui_adapter.AlarmRuleListAdapter;

public class Device_safety_setting extends Fragment implements View.OnClickListener{
    /**
     * Message code that starts a save; code 0 rebuilds the list and code 1 only refreshes it.
     */
    public static final int MSG_SAVE = 96;
    int device_position;
    public Handler handler;
    /**
     * Static, so the header and rules outlive this fragment and can be shared through the static
     * accessors; onCreateView empties the rules each time the fragment builds its view.
     */
    static IVSConfig alarmCfg = new IVSConfig();
    static ArrayList<AlarmRule> ivsAlarmRuleArray;
    ListView listView;
    private List<Map<String,Object>> rule_list;
    private AlarmRuleListAdapter adapter;
    SSUDPClient mClient;
    SSUDPFtp mftp;
    private AlertDialog waitDlg = null;
    boolean isuploading = false;
    /**
     * Drives the upload chain: the config upload and each sound upload report here, and each
     * completion (1) or failure (-1) starts the next queued sound. Example with sounds a and b
     * queued: the config finishes and starts a, a finishes and starts b, and b finishes to find
     * the queue empty and, with code 1, sends command 30. A -1 with files still queued still moves
     * on, so only the last step's code decides whether the command is sent.
     */
    private SSUDPFtp.OnProgressChangeListener mOnupProgress =new SSUDPFtp.OnProgressChangeListener(){
        @Override
        public void OnProgressChange(int code,int progress){

            switch(code) {
                case -1 :
                case 1:
                    if(uploadFileArray.size() > 0) {
                        String filename = uploadFileArray.get(0);
                        // The head of the queue is removed only after its upload starts; if it
                        // cannot start, the whole queue is dropped and the save ends without
                        // sending the command.
                        if(mftp.uploadFile(FilePathManager.soundPath+"/"+filename,"/mnt/sdmmc/sound/"+filename,1,mOnupProgress)!=0){
                            waitStop();
                            while(uploadFileArray.size() > 0)
                                uploadFileArray.remove(0);
                            isuploading = false;
                        } else {
                            uploadFileArray.remove(0);
                        }
                    } else {
                        if(code == 1) {
                            updateAlarmConfig();
                        }
                        waitStop();
                        isuploading = false;
                    }
                    break;
            }
        }
    };

    ArrayList<String> uploadFileArray = new ArrayList<String>();
    private int ftpprogress=0;
    /**
     * Handles the download started in onCreateView. Only completion (code 1) parses the file;
     * other codes are ignored and the list stays empty.
     */
    private SSUDPFtp.OnProgressChangeListener mOnProgress =new SSUDPFtp.OnProgressChangeListener(){
        @Override
        public void OnProgressChange(int code,int progress){

            switch(code) {
                case 1:
                    readAlarmConfigFile();
                    // The list rebuild is posted through handler rather than done in this
                    // callback.
                    updateRuleList();
                break;
            }
        }
    };

    private AlarmRuleListAdapter.OnEditButtonClickListener mOnEditButtonClick = new AlarmRuleListAdapter.OnEditButtonClickListener() {
        @Override
        public void OnEditButtonClick(int action,int index) {
            // Action 0 opens the rule editor for that index, passed under the key device_position;
            // any other action deletes the rule.
            if(action ==0){
                Intent it=new Intent(getContext(),AlarmRuleSetDlg.class);
                it.putExtra("device_position",index);
                startActivityForResult(it,1);
            } else {
                // Removing the same index from both lists keeps the rule_list rows aligned with
                // ivsAlarmRuleArray, and message 1 only refreshes because the rows are already
                // correct.
                ivsAlarmRuleArray.remove(index);
                rule_list.remove(index);
                handler.sendEmptyMessage(1);
            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.device_safety_setting,container,false);

        device_position=getArguments().getInt("device_position");
        TextView tv= view.findViewById(R.id.alarmRuleAdd);
        tv.setOnClickListener(this);

        RelativeLayout rl= view.findViewById(R.id.alarmAreaSet);
        rl.setOnClickListener(this);

        // Made before the download starts, since the completion callback posts to it.
        handler = new Handler() {
            public void handleMessage(android.os.Message msg) {
                messageProcess(msg);
                super.handleMessage(msg);
            }
        };
        // The array is static, so it is emptied in place rather than replaced, and the fragment
        // then starts from only what the download brings.
        if(ivsAlarmRuleArray==null) {
            ivsAlarmRuleArray = new ArrayList<>();
        } else {
            while(ivsAlarmRuleArray.size() > 0)
                ivsAlarmRuleArray.remove(0);
        }

        initFtp(device_position);
        getAlarmConfigFile();
        rule_list = new ArrayList<Map<String, Object>>();
        listView =(ListView) view.findViewById(R.id.ruleListView);
        adapter =new AlarmRuleListAdapter(getActivity(),rule_list);

        listView.setAdapter(adapter);
        adapter.setEditButtonClickListener(mOnEditButtonClick);

        return view;
    }
    /**
     * Shown while a save is in progress and closed by waitStop.
     */
    protected void waitDialog() {
        waitDlg = new AlertDialog.Builder(getContext())
                .setTitle(null)
                .setMessage("正在保存，请稍后...")
                .setNegativeButton(null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }
    protected void waitStop() {
        if (waitDlg != null){
            waitDlg.dismiss();
            waitDlg = null;
        }
    }
    void updateAlarmConfig() {

        // Called only when the upload chain empties its queue on code 1.
        mClient.sendCommand((byte) 30);
    }
    void messageProcess(Message msg)
    {
        switch(msg.what)
        {
            // Rebuilds every row from ivsAlarmRuleArray. The flags hold the masked bits, not
            // booleans: funmask 0x05 gives ruleenable 1, soundenable 4 and msgpush 0.
            case 0:
                while(rule_list.size()>0){
                    rule_list.remove(0);
                }
                for (int i = 0; i < ivsAlarmRuleArray.size(); i++) {

                    Map<String, Object> item = new HashMap<>();
                    AlarmRule r = ivsAlarmRuleArray.get(i);
                    item.put("week", r.week_bit);
                    item.put("starttime", r.time_start);
                    item.put("endtime", r.time_end);
                    item.put("ivstype", r.alarm_mode);
                    item.put("soundrep", r.replay_cnt);
                    item.put("soundname",r.soundName);
                    item.put("ruleenable", r.funmask & 0x01);
                    item.put("soundenable", r.funmask & 0x04);
                    item.put("msgpush", r.funmask & 0x02);
                    rule_list.add(item);
                }
                adapter.notifyDataSetChanged();
                break;
            case 1:
                adapter.notifyDataSetChanged();
                break;
            case MSG_SAVE:
                // A save that arrives while an upload chain runs is ignored; isuploading is
                // cleared when the chain ends or fails to start.
                if(isuploading == false) {
                    isuploading = true;
                    // member2byte fills each buffer from its fields. The file is the header buffer
                    // followed by one buffer per rule, the layout that readAlarmConfigFile parses.
                    alarmCfg.member2byte();
                    for (int i = 0; i < ivsAlarmRuleArray.size(); i++)
                        ivsAlarmRuleArray.get(i).member2byte();

                    File file = new File(FilePathManager.rtmsgCfgName);
                    FileOutputStream fos = null;
                    try {
                        // Replacing the file leaves only the bytes written below.
                        if(file.isFile()) file.delete();
                        file.createNewFile();                                  // 创建文件
                        fos = new FileOutputStream(file);                      // 创建文件输出流
                        fos.write(alarmCfg.buffer);
                        for (int i = 0; i < ivsAlarmRuleArray.size(); i++) {
                            AlarmRule rule = ivsAlarmRuleArray.get(i);
                            fos.write(rule.buffer);
                            if(rule.soundName.length()>0) {
                                // A sound file is queued only when its name differs from the one
                                // loaded or last queued. A save that cannot start the config
                                // upload, or hits an I/O error, clears oldSoundName for what it
                                // queued, so the next save queues those sounds again.
                                if (!rule.oldSoundName.equals(rule.soundName)) {
                                    rule.oldSoundName = rule.soundName;
                                    uploadFileArray.add(rule.soundName);
                                }
                            }
                        }
                        fos.close();                                           // 关闭输出流
                        // Shown before the upload starts, so the upload callback's waitStop
                        // always finds it.
                        waitDialog();
                        // A nonzero return means the config upload did not start, so the dialog,
                        // queue and flag are reset here, as they are when the chain ends.
                        if(mftp.uploadFile(FilePathManager.rtmsgCfgName,"/mnt/sdmmc/rtmsg/rtmsg.cfg",1,mOnupProgress)!=0){
                            waitStop();
                            requeueSounds();
                            while(uploadFileArray.size() > 0)
                                uploadFileArray.remove(0);
                            isuploading = false;
                        }
                    } catch (IOException ie) {
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException e) {
                            }
                        }
                        requeueSounds();
                        while(uploadFileArray.size() > 0)
                            uploadFileArray.remove(0);
                        isuploading = false;
                    }
                }
             break;
        }
    }
    public static ArrayList<Point> getIVSPoint() {
        // Returns alarmCfg's own region list, so a caller's changes to it go into the next save.
        return alarmCfg.ivs_region;
    }

    public static void addAlarmRule(AlarmRule rule) {
        // Requires that onCreateView has run at least once, since ivsAlarmRuleArray starts out
        // null.
        ivsAlarmRuleArray.add(rule);
    }

    public static AlarmRule getAlarmRule(int index) {
        // An index outside the array throws IndexOutOfBoundsException.
        return ivsAlarmRuleArray.get(index);
    }

    void updateRuleList() {
        handler.sendEmptyMessage(0);
    }
    void initFtp(int device_pos) {

        // device_pos indexes the SSUDPClientGroup client list, so the ftp and the command in
        // updateAlarmConfig go to that client.
        mClient = SSUDPClientGroup.getInstance().clientArrayList.get(device_pos);
        mftp = new SSUDPFtp(mClient);
    }

    /** Clears oldSoundName for each queued sound, so the next save queues it again. */
    void requeueSounds() {
        // Matches by name, so every rule that uses a queued sound is cleared, including rules
        // whose sound was not queued for them.
        for (int i = 0; i < ivsAlarmRuleArray.size(); i++)
            if (uploadFileArray.contains(ivsAlarmRuleArray.get(i).soundName))
                ivsAlarmRuleArray.get(i).oldSoundName = "";
    }
    void getAlarmConfigFile() {
        // Downloads the device file into FilePathManager.rtmsgCfgName; a nonzero return is
        // ignored, and the rule list stays empty.
        if(mftp.downLoadFile(FilePathManager.rtmsgCfgName,"/mnt/sdmmc/rtmsg/rtmsg.cfg",0,mOnProgress)!=0) {
        }
    }
    void defaultIVSConfig() {
        while(ivsAlarmRuleArray.size() < 0) {
            ivsAlarmRuleArray.remove(0);
        }
    }
    void readAlarmConfigFile(){
        FileInputStream fp;
        AlarmRule rule;
        while(ivsAlarmRuleArray.size() < 0) {
            ivsAlarmRuleArray.remove(0);
        }
        try {

            // A missing file adds no rules, and a read error keeps the rules read so far.
            fp = new FileInputStream(FilePathManager.rtmsgCfgName);
            try {
                // Rules are read only if the whole header was read. Each following full record
                // becomes a rule, and the first short read ends the loop, dropping any partial
                // trailing record.
                if(fp.read(alarmCfg.buffer) == alarmCfg.buffer.length) {
                    alarmCfg.byte2member();

                    while (true){
                        rule = new AlarmRule(getContext());
                        if(fp.read(rule.buffer) != rule.buffer.length) {
                            break;
                        }
                        rule.byte2member();
                        // Marks the loaded sound as already on the device, so a save queues it
                        // only after the rule's sound changes.
                        rule.oldSoundName = rule.soundName;
                        ivsAlarmRuleArray.add(rule);
                    }
                }
            } catch (IOException e) {

            }
            try {
                fp.close();
            } catch (IOException e) {
            }
        } catch (FileNotFoundException e) {

        }
    }

    private Device_Setting.onSaveDeviceInfo mOnSaveDeviceInfo = new Device_Setting.onSaveDeviceInfo() {
        @Override
        public void saveDeviceInfo() {
        }
    };
    public void setSaveButtonClickListener(Device_Setting mDeviceSetting) {
        mDeviceSetting.setOnsaveDeviceInfoListener(mOnSaveDeviceInfo);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Any result, for either request code, rebuilds the rows from the shared rule array, so
        // changes made to it while the other screen was open show up.
        updateRuleList();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.alarmRuleAdd:
                Intent it=new Intent(getContext(),AlarmRuleSetDlg.class);
                // Passes -1 in place of a rule index, whereas editing an existing rule passes that
                // rule's index.
                it.putExtra("device_position",-1);
                startActivityForResult(it,0);
                break;

            case R.id.alarmAreaSet:
                Intent it2=new Intent(getContext(),MonitorAreaRealView.class);
                // The device position, not a rule index, goes to the area view.
                it2.putExtra("device_position",device_position);
                startActivityForResult(it2,0);
                break;
        }
    }

}
