/*
 * Shows the live video of one device in a full-screen fragment and handles its recording, photo,
 * audio, touch and region-of-interest adjustment controls. onAttach takes the client index from
 * the arguments, and onCreateView looks up that SSUDP client, builds the GL video view with a
 * SelfDraw overlay on top, and starts a 500 ms tick thread that refreshes the recording label.
 * Touches come from the host activity through myTouchListener; in normal mode they switch display
 * modes, pan and spin the video, and in adjust mode they drag the region-of-interest rectangle. In
 * adjust mode the fragment listens for parameter packets, parses them on the receiving side and
 * hands the result to myHandler as message 0, which resizes the video and redraws the overlay. A
 * full wake lock is held while the fragment is started.
 */
package www.glinkwin.com.glink.realvideo;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

import www.glinkwin.com.glink.R;
import www.glinkwin.com.glink.common.JCType;
import www.glinkwin.com.glink.decoder.FFmpeg;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ui.DeviceViewActivity;
import www.glinkwin.com.glink.ui.FilePathManager;

public class RealView extends Fragment implements View.OnClickListener {
    private static final String TAG = "RealView";
    /**
     * Volatile because the tick thread and the stream callback read it while lifecycle methods set
     * it.
     */
    private volatile boolean isExit = false;
    
    private SYWRealVideoViewSSUDP3DGL mView;
    private int clientIndex;
    
    /**
     * Volatile because the tick thread compares its captured handler against this field to find
     * out whether the view was recreated.
     */
    private volatile Handler myHandler;
    
    LinearLayout LinearLayout1;
    RelativeLayout layoutVideoView;
    RelativeLayout layoutVideoViewParent;
    TextView textRecordDate;
    RelativeLayout adjShowLyaout;
    
    private LinearLayout videoLayout;
    
    SSUDPClient mClient;
    FFmpeg decoder;
    private MediaPlayer mediaPlayer01;
    private boolean isChecked;
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    
    private SelfDraw selfDraw;
    
    private boolean videoAdj;
    private boolean touchViewROI;
    private boolean isMoveing = false;
    private float prev_x = 0;
    private float prev_y = 0;
    private float prev_rx = 0;
    private float prev_ry = 0;
    private long touchDate = 0;
    private int showmode = 0;
    /**
     * Registered only while adjust mode is on (and removed again in onDestroyView); packets from
     * other clients, or arriving after exit, are ignored.
     */
    private SSUDPClientGroup.OnStreamRecvedListener mOnStreamRecvedListener = new SSUDPClientGroup.OnStreamRecvedListener() {
        @Override
        public void OnStreamRecved(SSUDPClient client) {
            if (client != null && client == mClient && !isExit) {
                switch ( client.stream.type ) {
                    case (byte) 0x81: //recv parameter buffer;
                        // A 24-byte payload is the 4-byte id at offset 4 plus ten 16-bit values at
                        // offsets 8 to 26; the buffer length check of at least 28 keeps the last
                        // read, bytes 26 and 27, inside the array.
                        if ( client.stream.length == 24 && client.stream.buffer != null && client.stream.buffer.length >= 28 ) {
                            int cid = JCType.byte2int(client.stream.buffer, 4);
                            if ( cid == 16777217 ) { // ISP ROI parameter
                                // The ten values are read in the same order that
                                // isp_roi.member2buffer writes them back.
                                selfDraw.roi.start_x = JCType.byte2short(client.stream.buffer, 8);
                                selfDraw.roi.start_y = JCType.byte2short(client.stream.buffer, 10);
                                selfDraw.roi.x_areas = JCType.byte2short(client.stream.buffer, 12);
                                selfDraw.roi.y_areas = JCType.byte2short(client.stream.buffer, 14);
                                selfDraw.roi.w_areas = JCType.byte2short(client.stream.buffer, 16);
                                selfDraw.roi.h_areas = JCType.byte2short(client.stream.buffer, 18);
                                selfDraw.roi.w = JCType.byte2short(client.stream.buffer, 20);
                                selfDraw.roi.h = JCType.byte2short(client.stream.buffer, 22);
                                selfDraw.roi.sw = JCType.byte2short(client.stream.buffer, 24);
                                selfDraw.roi.sh = JCType.byte2short(client.stream.buffer, 26);
                                // Layout work is deferred to myHandler, which was created in
                                // onCreateView and so runs on the main thread.
                                myHandler.sendEmptyMessage(0);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
            
        }
    };
    
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Without arguments clientIndex stays 0, so the first client in the group is shown.
        if (getArguments() != null) {
            clientIndex = getArguments().getInt("device_position");
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.real_view, container, false);
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        
        videoLayout = (LinearLayout) view.findViewById(R.id.videoview_tool_layout);
        
        layoutVideoView = (RelativeLayout) view.findViewById(R.id.videoview);
        layoutVideoViewParent = (RelativeLayout) view.findViewById(R.id.videoviewParent);
        LinearLayout1 = (LinearLayout) view.findViewById(R.id.LinearLayout1);
        textRecordDate = (TextView) view.findViewById(R.id.textRecordDate);
        adjShowLyaout = (RelativeLayout) view.findViewById(R.id.adjShowLyaout);
        adjShowLyaout.setVisibility(View.INVISIBLE);
        
        textRecordDate.setVisibility(View.INVISIBLE);
        
        // clientIndex must be a valid index into the group's list, otherwise get throws and the
        // view is never built.
        mClient = SSUDPClientGroup.getInstance().clientArrayList.get(clientIndex);
        
        
        myHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                messageProcess(msg);
                super.handleMessage(msg);
            }
        };
        
        
        // The video view starts at the full display size; changeVideoLayout later resizes it to a
        // square in adjust mode and back again.
        mView = new SYWRealVideoViewSSUDP3DGL(getActivity(), myHandler, mClient, dm.widthPixels, dm.heightPixels);
        layoutVideoView.addView(mView, 0);
        
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.width = dm.widthPixels;
        lp.height = dm.heightPixels;
        lp.setMargins(0, 0, 0, 0);
        mView.setLayoutParams(lp);
        
        // Added after mView, so the overlay is drawn on top of the video; its 100 px top margin
        // shifts its coordinates against the video view.
        selfDraw = new SelfDraw(getContext(), 1);
        layoutVideoView.addView(selfDraw);
        RelativeLayout.LayoutParams lpx = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lpx.setMargins(0, 100, 0, 0);
        selfDraw.setLayoutParams(lpx);
        
        // Acquires the wake lock once here; onStart acquires it again, which is harmless because
        // it is not reference counted.
        CloseSleep();
        
        view.findViewById(R.id.imageButtonExit).setOnClickListener(this);
        view.findViewById(R.id.imageButtonMic).setOnClickListener(this);
        view.findViewById(R.id.imageButtonPlayback).setOnClickListener(this);
        view.findViewById(R.id.imageButtonPhoto).setOnClickListener(this);
        view.findViewById(R.id.imageButtonRecord).setOnClickListener(this);
        
        int orientation = getResources().getConfiguration().orientation;
        if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
            orientation = getResources().getConfiguration().orientation;
        }
        ((DeviceViewActivity)getActivity()).registerMyTouchListener(myTouchListener);
        
        isExit = false;
        // Captured so the thread can tell that a later onCreateView has replaced myHandler.
        final Handler tickHandler = myHandler;
        new Thread() {
            @Override
            public void run() {
                // Ticks every 500 ms with message 1 to refresh the recording label. It stops when
                // onDestroyView sets isExit, or when a recreated view has a new handler.
                while (!isExit && tickHandler == myHandler) {
                    delayms(500);
                    myHandler.sendEmptyMessage(1);
                }
            }
        }.start();
        
        return view;
    }
    
    /**
     * An interrupt only cuts the sleep short; the tick loop keeps running.
     */
    void delayms(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Adjust mode locks portrait orientation and clears isp_roi_enable, so the overlay draws
     * nothing and touches are ignored until an ROI packet reaches updateROI. Enabling registers
     * the listener before calling getROI so that the reply is not missed. Disabling restores the
     * full display size, because message 0 had made the video square.
     */
    public void setVideoAdjustEnable(boolean en) {
        videoAdj = en;
        if ( en == true) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        selfDraw.isp_roi_enable = false;
        if ( en == true ) {
            SSUDPClientGroup.getInstance().addOnStreamRecvedListener(mOnStreamRecvedListener);
            mClient.getROI();
            adjShowLyaout.setVisibility(View.VISIBLE);
        } else {
            adjShowLyaout.setVisibility(View.INVISIBLE);
            SSUDPClientGroup.getInstance().removeOnStreamRecvedListener(mOnStreamRecvedListener);
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            changeVideoLayout(dm.widthPixels, dm.heightPixels);
        }
        selfDraw.invalidate();
        mView.invalidate();
    }
    
    
    /**
     * Message 0 comes from the ROI listener and message 1 from the tick thread.
     */
    void messageProcess(android.os.Message msg) {
        switch (msg.what) {
        case 0:
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            // Both sides are the display width, so the video becomes a square, e.g. 1080 x 1080 on
            // a 1080-wide portrait screen; updateROI then reads these new layout params.
            changeVideoLayout(dm.widthPixels, dm.widthPixels);
            selfDraw.updateROI();
            selfDraw.invalidate();
            break;
        case 1:
            if (mView.isFileRecord()) {
                if ( textRecordDate.getVisibility() == View.INVISIBLE ) {
                    textRecordDate.setVisibility(View.VISIBLE);
                }
                long sec = mView.getRecordTimes();
                // For example, 3725 seconds gives 3725/3600 = 1, (3725%3600)/60 = 2 and 3725%60 =
                // 5, shown as "REC:01:02:05".
                String times = String.format("REC:%02d:%02d:%02d", sec / 3600, (sec % 3600) / 60, sec % 60);
                textRecordDate.setText(times);
            } else {
                if ( textRecordDate.getVisibility() == View.VISIBLE ) {
                    textRecordDate.setVisibility(View.INVISIBLE);
                }
            }
            break;
        default:
            break;
        }
    }
    
    /**
     * Toggles file recording; it does nothing in adjust mode. The file name is the current epoch
     * second as 8 hex digits, and a JPEG with the same name is saved only when the recorder
     * opened.
     */
    public void videoRecord() {
        if ( videoAdj == false ) {
            java.util.Calendar.getInstance();
            long cur = java.util.Calendar.getInstance().getTimeInMillis() / 1000;
            if (mView.isFileRecord() == true) {
                isChecked = false;
                mView.fileRecorderClose();
            } else {
                java.util.Calendar.getInstance();
                String name = String.format("%08x", cur);
                if (mView.fileRecorder(FilePathManager.getCamVideoPath(mClient.clientCfg.strcid) + "/" + name + ".avi") == true) {
                    mView.SaveImage(FilePathManager.getCamVideoPath(mClient.clientCfg.strcid) + "/" + name + ".jpg");
                }
            }
        }
    }
    
    /**
     * Saves a JPEG named by the epoch second in hex, then plays a shutter sound in normal ringer
     * mode, or otherwise vibrates once; it does nothing in adjust mode.
     */
    public void videoPhoto() {
        if ( videoAdj == false ) {
            java.util.Calendar c = java.util.Calendar.getInstance();
            long cur = c.getTimeInMillis() / 1000;
            String name = String.format("%08x.jpg", cur);
            mView.SaveImage(FilePathManager.getCamPhotoPath(mClient.clientCfg.strcid) + "/" + name);
            AudioManager audioManager = (AudioManager) getActivity().getSystemService(getActivity().AUDIO_SERVICE);
            int ringerMode = audioManager.getRingerMode();
            if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
                mediaPlayer01 = MediaPlayer.create(getActivity(), R.raw.aaa);
                mediaPlayer01.setLooping(false);
                // Each photo's player is released once its sound has played.
                mediaPlayer01.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
                mediaPlayer01.start();
            } else {
                Vibrator vib = (Vibrator) getActivity().getSystemService(getActivity().VIBRATOR_SERVICE);
                // No delay, then 50 ms of vibration; a repeat index of -1 plays the pattern once.
                long[] pat = { 0, 50 };
                vib.vibrate(pat, -1);
            }
        }
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.imageButtonExit:
            getActivity().finish();
            break;
        case R.id.imageButtonMic:
            // Microphone and playback buttons flip their own selected state and pass it straight
            // to the video view.
            v.setSelected(!v.isSelected());
            ((ImageButton) v).setImageResource(v.isSelected() ? R.drawable.videoview_mic_enable : R.drawable.videoview_mic);
            mView.enableMicrophone(v.isSelected());
            break;
        case R.id.imageButtonPlayback:
            v.setSelected(!v.isSelected());
            ((ImageButton) v).setImageResource(v.isSelected() ? R.drawable.videoview_playback_enable : R.drawable.videoview_playback);
            mView.enableVoice(v.isSelected());
            break;
        case R.id.imageButtonPhoto:
            videoPhoto();
            break;
        case R.id.imageButtonRecord:
            videoRecord();
            // The button mirrors the recorder's real state after the call, so a recorder that
            // failed to open leaves it unselected.
            v.setSelected(mView.isFileRecord());
            ((ImageButton) v).setImageResource(v.isSelected() ? R.drawable.videoview_record_enable : R.drawable.videoview_record);
            break;
        }
    }
    
    
    private void releaseSleep() {
        wakeLock.release();
    }
    
    private void CloseSleep() {
        powerManager = (PowerManager) getActivity().getSystemService(
                                                                     getActivity().POWER_SERVICE);
        // FULL_WAKE_LOCK keeps the screen and backlight on while the video view is shown.
        wakeLock = this.powerManager.newWakeLock(
                                                 PowerManager.FULL_WAKE_LOCK, "Bklight Lock");
        // not counted, so onStart may take it again and onStop and onDestroyView both release it
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();
    }
    
    private void hideStatusBar() {
        getActivity().requestWindowFeature(Window.FEATURE_NO_TITLE);
        int flag = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        Window curWindow = getActivity().getWindow();
        curWindow.setFlags(flag, flag);
    }
    
    /**
     * Resizes the video view and its container to w x h, then sets the overlay's screen offset,
     * rawX and rawY, as the container's screen position plus LinearLayout1's plus the top of the
     * visible window frame. The touch handler subtracts this offset from event coordinates before
     * it hit-tests viewROI.
     */
    private void changeVideoLayout(int w, int h) {
        ViewGroup.LayoutParams v = mView.getLayoutParams();
        v.width = w;
        v.height = h;
        mView.setLayoutParams(v);
        mView.viewAdjust(w, h);
        
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
        params.setMargins(0, 0, 0, 0);
        params.height = h;
        params.width = w;
        layoutVideoView.setLayoutParams(params);
        mView.invalidate();
        
        int[] pos = new int[2];
        layoutVideoView.getLocationOnScreen(pos);
        selfDraw.rawX = pos[0];
        selfDraw.rawY = pos[1];
        LinearLayout1.getLocationOnScreen(pos);
        selfDraw.rawX += pos[0];
        selfDraw.rawY += pos[1];
        Rect rectangle = new Rect();
        getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(rectangle);
        selfDraw.rawY += rectangle.top;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        
        super.onConfigurationChanged(newConfig);
        // After a rotation the video again fills the whole new display.
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        changeVideoLayout(dm.widthPixels, dm.heightPixels);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        Log.e("onPause", "onPause");
    }
    
    @Override
    public void onResume() {
        super.onResume();
        Log.e("onResume", "onResume");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Takes back the lock that onStop released.
        wakeLock.acquire();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The screen is not kept on while the live view is in the background.
        releaseSleep();
    }
    
    @Override
    public void onDestroyView() {
        // Setting isExit ends the tick thread and makes the stream callback ignore further
        // packets.
        isExit = true;
        SSUDPClientGroup.getInstance().removeOnStreamRecvedListener(mOnStreamRecvedListener);
        Log.e("onDestroyView", "onDestroyView");
        ((DeviceViewActivity)getActivity()).unRegisterMyTouchListener(myTouchListener);
        super.onDestroyView();
        // Releases the lock acquired in CloseSleep during onCreateView (onStop has already let it go).
        releaseSleep();
    }
    
    // ---------------------------------adjust
    // code-----------------------------------------
    
    DeviceViewActivity.MyTouchListener myTouchListener = new DeviceViewActivity.MyTouchListener() {
        // Event coordinates are used as given, and the method always returns false, so the event
        // is never reported as consumed.
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int action = event.getAction();
            Date dt = new Date();
            // In adjust mode, touches only act once an ROI has been received; before that nothing
            // happens.
            if ( videoAdj == true ) {
                if ( selfDraw.isp_roi_enable ) {
                    switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        touchViewROI = false;
                        isMoveing = false;
                        prev_rx = event.getX();
                        prev_ry = event.getY();
                        // The hit test converts event coordinates into overlay coordinates by
                        // subtracting rawX and rawY.
                        if ( selfDraw.viewROI.contains((int)prev_rx - selfDraw.rawX, (int)prev_ry - selfDraw.rawY)) {
                            touchViewROI = true;
                        }
                    break;
                    case MotionEvent.ACTION_MOVE:
                        isMoveing = true;
                        if ( touchViewROI == true ) {
                            float dx = event.getX() - prev_rx;
                            float dy = event.getY() - prev_ry;
                            prev_rx = event.getX();
                            prev_ry = event.getY();
                            // Only vertical movement is applied; the rectangle stays horizontally
                            // centred as updateROI placed it.
                            selfDraw.viewROI.set(selfDraw.viewROI.left, selfDraw.viewROI.top + (int)dy, selfDraw.viewROI.right, selfDraw.viewROI.bottom + (int)dy);
                            selfDraw.invalidate();
                        }
                    break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if ( touchViewROI == true ) {
                            touchViewROI = false;
                            if ( selfDraw.roi.w_areas == 0 || selfDraw.roi.h_areas == 0 ) {
                                break;
                            }
                            // Converts pixels to grid cells: with realw 1080 and w_areas 16 a cell
                            // is 67 px, so a left edge of 335 gives start_x 5. A zero grid or a
                            // zero cell size skips sending, which also avoids division by zero.
                            int dtw = (int) (selfDraw.realw / selfDraw.roi.w_areas);
                            int dth = (int) (selfDraw.realh / selfDraw.roi.h_areas);
                            if ( dtw == 0 || dth == 0 ) {
                                break;
                            }
                            selfDraw.roi.start_x = selfDraw.viewROI.left / dtw;
                            selfDraw.roi.start_y = selfDraw.viewROI.top / dth;
                            selfDraw.roi.member2buffer();
                            // The whole 20-byte ROI, including the unchanged grid sizes, is sent
                            // back to the device.
                            mClient.setROI(selfDraw.roi.memberbuf, selfDraw.roi.memberbuf.length);
                        }
                    break;
                    }
                }
            } else {
                switch (action) {
                case MotionEvent.ACTION_DOWN:
                    Long time = dt.getTime();
                    // A second press within 300 ms of the previous press toggles between the
                    // original and the 3D display mode; touchDate is updated on every press.
                    if ((time - touchDate) < 300) {
                        if (showmode == 0) {
                            showmode = 1;
                            mView.UIhandelr.sendEmptyMessage(SYWAviGL.SHOW_3D_MODE);
                        } else {
                            showmode = 0;
                            mView.UIhandelr.sendEmptyMessage(SYWAviGL.SHOW_ORG_MODE);
                        }
                    }
                    touchDate = time;
                    
                    isMoveing = false;
                    prev_x = event.getX();
                    prev_y = event.getY();
                    prev_rx = prev_x;
                    prev_ry = prev_y;
                    
                break;
                case MotionEvent.ACTION_MOVE:
                    isMoveing = true;
                    float dx = event.getX() - prev_rx;
                    float dy = event.getY() - prev_ry;
                    // Pans by half the finger movement since the last event.
                    mView.touchMoved(dx / 2, dy / 2);
                    prev_rx = event.getX();
                    prev_ry = event.getY();
                break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    dx = event.getX() - prev_x;
                    dy = event.getY() - prev_y;
                    // A total horizontal travel under 100 px counts as a tap, which toggles the
                    // toolbar.
                    if (Math.abs(dx) < 100) {
                        isMoveing = false;
                    }
                    if (isMoveing == true) {
                        isMoveing = false;
                        Long curtm = dt.getTime();
                        // Speed is travel in pixels per millisecond since the press: -300 px in
                        // 150 ms gives 2 > 1.5, so setRotate(0.01f) starts a spin opposite to the
                        // swipe direction. A zero duration gives infinity, counted as fast. Slower
                        // swipes stop the rotation.
                        if ((Math.abs(dx) / (curtm - touchDate)) > 1.5) {
                            if (dx < 0) {
                                mView.setRotate(0.01f);
                            } else {
                                mView.setRotate(-0.01f);
                            }
                        } else {
                            mView.setRotate(0);
                        }
                    } else {
                        if (View.INVISIBLE == videoLayout.getVisibility()) {
                            videoLayout.setVisibility(View.VISIBLE);
                        } else {
                            videoLayout.setVisibility(View.INVISIBLE);
                        }
                    }
                break;
                }
            }
            return false;
        }
    };
    
    
    
    /**
     * Transparent overlay that draws the ROI rectangle over the video and keeps the ROI values
     * shared by the listener, the touch handler and the drawing code.
     */
    public class SelfDraw extends View {
        private boolean isp_roi_enable;
        private float realw;
        private float realh;
        public int index;
        public float view_w;
        public float view_h;
        public int rawX = 0;
        public int rawY = 0;
        
        /**
         * Holds the grid-based ROI values received from the device and edited by dragging.
         */
        private isp_roi roi = new isp_roi();
        /**
         * The ROI in overlay pixels, rebuilt by updateROI and moved by the touch handler.
         */
        private Rect viewROI = new Rect(0,0,10,10);
        private Rect viewRawROI = new Rect(0,0,10,10);
        
        /**
         * The ten fields are 16-bit values in the wire order of the parameter packet.
         */
        private class isp_roi {
            int start_x;
            int start_y;
            int x_areas;
            int y_areas;
            int w_areas;
            int h_areas;
            int w;
            int h;
            int sw;
            int sh;
            public byte [] memberbuf = new byte[20];
            /**
             * Fills memberbuf with each field as a 16-bit value at offsets 0 to 18, giving 20
             * bytes in the same order they were read.
             */
            public void member2buffer() {
                JCType.short2byte((short)start_x, memberbuf, 0);
                JCType.short2byte((short)start_y, memberbuf, 2);
                JCType.short2byte((short)x_areas, memberbuf, 4);
                JCType.short2byte((short)y_areas, memberbuf, 6);
                JCType.short2byte((short)w_areas, memberbuf, 8);
                JCType.short2byte((short)h_areas, memberbuf, 10);
                JCType.short2byte((short)w, memberbuf, 12);
                JCType.short2byte((short)h, memberbuf, 14);
                JCType.short2byte((short)sw, memberbuf, 16);
                JCType.short2byte((short)sh, memberbuf, 18);
                
            }
            
        }
        
        public SelfDraw(Context context, int idx) {
            super(context);
            index = idx;
        }
        
        
        /**
         * Turns grid units into pixels using the video view's current layout size: cell width =
         * realw / w_areas. With realw 1080, w_areas 16 and x_areas 8, the width is 540 and the
         * left edge (1080 - 540) / 2 = 270. It returns early on a zero grid or a zero size,
         * leaving the overlay disabled.
         */
        private void updateROI() {
            ViewGroup.LayoutParams v = mView.getLayoutParams();
            realw = v.width;
            realh = v.height;
            if ( roi.w_areas == 0 || 0 == realw || roi.h_areas == 0 || 0 == realh ) return ;
            
            float riox = ((realw / roi.w_areas) * roi.start_x);
            float rioy = ((realh / roi.h_areas) * roi.start_y);
            float riow = ((realw / roi.w_areas) * roi.x_areas);
            float rioh = ((realh / roi.h_areas) * roi.y_areas);
            
            // the ROI is drawn horizontally centered
            viewROI = new Rect((int)(realw-riow)/2, (int)(rioy), (int)(realw-riow)/2+(int)(riow), (int)(rioy) + (int)rioh);
            // Only from here on do drawFocus and the adjust-mode touch handler act.
            isp_roi_enable = true;
        }
        /**
         * Draws only in adjust mode once an ROI is known: a 4 px red line across the full video
         * width at the rectangle's vertical centre, and the rectangle outlined with a 20 px
         * stroke.
         */
        private void drawFocus(Canvas canvas, int y) {
            if ( videoAdj == true && isp_roi_enable == true ) {
                ViewGroup.LayoutParams v = mView.getLayoutParams();
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setColor(Color.RED);
                paint.setStyle(Paint.Style.FILL);
                paint.setStrokeWidth(4);
                canvas.drawLine(0, viewROI.centerY(), v.width, viewROI.centerY(), paint);
                
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(20);
                canvas.drawRect(viewROI, paint);
            }
        }
        
        @Override
        protected void onDraw(Canvas canvas) {
            drawFocus(canvas, 200);
        }
    }
    
}
