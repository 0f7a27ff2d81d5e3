/*
 * Runs a two-way voice call with the device picked by the "device_position" extra. Incoming
 * channel-0 packets from that client are decoded by the voip object into pcmbuf and handed to the
 * player. The recorder is started against the same voip object to send the microphone. The
 * recorder, player and listener exist only between onResume and onPause, and the selected states
 * of the mic and mute buttons decide which directions are on when the screen shows.
 */
package www.glinkwin.com.glink.ui;

import android.app.Activity;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.readystatesoftware.systembartint.SystemBarTintManager;

import www.glinkwin.com.glink.AudioPlay.AudioPlay;
import www.glinkwin.com.glink.AudioRecord.SYWAudioRecord;
import www.glinkwin.com.glink.R;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ssudp.SSUDPVoip;

public class Voice_call extends Activity implements View.OnClickListener {
    ImageView btnMic;
    ImageView btnMute;

    private Handler handler;

    private boolean isMic = false;
    private boolean isMute = false;
    private boolean isRing = false;
    private ImageView image_mic;
    private ImageView image_mute;
    private ImageView image_ring;
    private TextView tv_back;
    private SYWAudioRecord audioRecord;
    private AudioPlay audioPlay;

    private SSUDPVoip voip;
    private SSUDPClient mClient;
    /**
     * Holds the decoded PCM for one packet; the value Decoder returns says how many bytes of it
     * are valid.
     */
    private byte[] pcmbuf = new byte[1024];

    private SSUDPClientGroup.OnChannelRecvedListener mOnChannelRecvedListener = new SSUDPClientGroup.OnChannelRecvedListener(){
        @Override
        public void OnChannelRecved(SSUDPClient client) {
            // The group listener hears every client, so packets from other devices are dropped.
            if (client != mClient){return;}
            switch (client.packet.channel){
                // Only channel 0 is decoded as voice; every other channel is ignored here.
                case 0:
                    if (voip != null){
                        int lens = voip.Decoder(client.packet.buffer,client.packet.length, pcmbuf);
                        // A zero or negative length means nothing came out, so nothing is queued
                        // to the player.
                        if (lens>0){
                            audioPlay.sendAudio(pcmbuf,lens);}
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * This needs audioRecord, so it is only called between onResume and onPause. Turning the mic
     * on first calls syncVoipTokenid, then unpauses the recorder; turning it off only pauses the
     * recorder, which stays alive.
     */
    private void enableMicrophone(boolean v)
    {
        if(v) {
            voip.syncVoipTokenid();
            audioRecord.pause(false);

        }else
        {

            audioRecord.pause(true);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_call);

        initView();

        // A missing extra falls back to the first client.
        int positon = getIntent().getIntExtra("device_position", 0);
        mClient = SSUDPClientGroup.getInstance().clientArrayList.get(positon);
        btnMic = (ImageView) findViewById(R.id.image_mic);
        btnMute = (ImageView) findViewById(R.id.image_mute);

        // Both buttons start selected, so onResume turns on the microphone and the remote audio.
        btnMic.setSelected(true);
        btnMute.setSelected(true);
        btnMic.setBackgroundResource(R.drawable.mic_pressed);
        btnMute.setBackgroundResource(R.drawable.mute_pressed);

        handler = null;

        // voip is made once per activity and shared by the recorder, the decoder and enableVoice.
        voip = new SSUDPVoip(mClient);//建立语音通道

        AudioManager audiomanage =(AudioManager)getSystemService(AUDIO_SERVICE);
        int maxVolume = audiomanage.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        audiomanage.setMode(AudioManager.MODE_NORMAL);
        audiomanage.setSpeakerphoneOn(true);
        audiomanage.setStreamVolume(AudioManager.STREAM_VOICE_CALL,maxVolume, 0);
    }

    /**
     * onPause destroys the recorder and the player, so they are made here each time the screen
     * shows, and the buttons' states turn the microphone and the remote audio back on.
     */
    @Override
    public void onResume(){
        super.onResume();

        audioRecord = new SYWAudioRecord(8000);
        audioRecord.startVoip(voip);
        // The recorder starts paused; enableMicrophone below unpauses it only if the mic button is
        // selected.
        audioRecord.pause(true);

        // The player is tied to the recorder, given SYWAudioRecord.mAec, and opened at the same
        // 8000 rate the recorder uses.
        audioPlay=AudioPlay.getSingleton(audioRecord);
        audioPlay.open(8000);
        audioPlay.setAec(SYWAudioRecord.mAec);
        audioPlay.play();
        // The listener is registered once the player it feeds exists.
        SSUDPClientGroup.getInstance().addOnChannelRecvedListener(mOnChannelRecvedListener);
        if(btnMic.isSelected())
          enableMicrophone(true);
        if(btnMute.isSelected())
            enableVoice(true);
    }

    @Override
    public void onPause(){
        super.onPause();

        // The listener is removed first, so no packet reaches the player after it is destroyed
        // below.
        SSUDPClientGroup.getInstance().removeOnChannelRecvedListener(mOnChannelRecvedListener);
        // Both directions are turned off before the player and recorder are destroyed, because
        // enableMicrophone still calls into audioRecord.
        enableVoice(false);
        enableMicrophone(false);
        audioPlay.destroy();
        audioRecord.destroy();
    }

    /**
     * Tells voip whether to let remote audio through; the local player is left running either way.
     */
    private void enableVoice(boolean v) {
        voip.setRemoteAudioEnable(v);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()){

            case R.id.back:

                finish();
                break;
            // The background is chosen from the state before the toggle, and then the selected
            // flag flips. A selected button therefore becomes unselected, with the normal drawable
            // and the mic paused.
            case R.id.image_mic:

                 if(v.isSelected()){
                    v.setBackgroundResource(R.drawable.mic_normal);
                    enableMicrophone(false);
                 }else {
                    v.setBackgroundResource(R.drawable.mic_pressed);
                    enableMicrophone(true);
                }
               v.setSelected((v.isSelected())? false:true);
               break;
            // Same toggle as the mic button, but it switches remote audio through voip.
            case R.id.image_mute:
                if(v.isSelected()){
                    v.setBackgroundResource(R.drawable.mute_normal);
                   enableVoice(false);
                }else {
                    v.setBackgroundResource(R.drawable.mute_pressed);
                    enableVoice(true);
                }
                v.setSelected((v.isSelected())? false:true);
                break;
            // The ring button only swaps its picture and then closes the screen; onPause then
            // stops the audio.
            case R.id.image_ring:
                if(v.isSelected()){
                    v.setBackgroundResource(R.drawable.ring_off_normal);
                }else {
                    v.setBackgroundResource(R.drawable.ring_off_pressed);
                }
                v.setSelected((v.isSelected())? false:true);

                finish();
                break;

        }
    }

    /**
     * Tints the status bar and wires all four clickable views to onClick.
     */
    private void initView() {
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
//系统不透明
        tintManager.setStatusBarTintEnabled(true);
//自定义颜色
        tintManager.setTintColor(Color.parseColor("#399DFA"));
        tv_back = (TextView) findViewById(R.id.back);

        image_mic = (ImageView) findViewById(R.id.image_mic);
        image_mute = (ImageView) findViewById(R.id.image_mute);
        image_ring = (ImageView) findViewById(R.id.image_ring);

        image_mic.setOnClickListener(this);
        image_mute.setOnClickListener(this);
        image_ring.setOnClickListener(this);
        tv_back.setOnClickListener(this);

    }
}
