/*
 * Plays the file named in its intent through a SYWAviGL view, with a seek bar, elapsed and total
 * time labels, a play/pause button and touch gestures. Two self-reposting runnables on myHandler
 * poll the view each second: one moves the seek bar and time label and pauses at the end, the
 * other shows buffered frames as secondary progress. A tap toggles the toolbar, a double tap
 * switches the view between its 3D and original modes, and drags turn or move the image. A full
 * wake lock is held while the activity is visible, and the process-wide uncaught exception handler
 * is replaced until onDestroy.
 */
package www.glinkwin.com.glink.AviFileVideo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

import www.glinkwin.com.glink.R;
import www.glinkwin.com.glink.realvideo.SYWAviGL;

public class AviFilePlayer extends Activity  implements View.OnClickListener, Thread.UncaughtExceptionHandler{
    private static final String TAG = "AviFilePlayer";
    String aviFileName;
    /**
     * Read from the fileSize extra, 0 when absent, and passed to SYWAviGL.
     */
    private long fileSize;

    SYWAviGL mView;
    RelativeLayout layoutVideoView;
    RelativeLayout videoLayout;
    private TextView returnTv;
    private SeekBar sb;
    private TextView current;
    private TextView total;
    private ImageButton playBtn;
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    /**
     * Holds the default handler found in onCreate, which is restored in onDestroy.
     */
    private Thread.UncaughtExceptionHandler prevHandler;
    /**
     * Prints the trace, then lets the earlier handler act; when none was set, only the trace is
     * printed.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        ex.printStackTrace();
        if (prevHandler != null)
            prevHandler.uncaughtException(thread, ex);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Process-wide until onDestroy: an uncaught exception on any thread is printed, then passed
        // to the handler that was set before.
        prevHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        setContentView(R.layout.activity_avi_file_player);

        Intent intent=getIntent();
        aviFileName=intent.getStringExtra("fileName");
        Log.e(TAG, "onCreate: name="+aviFileName );
        fileSize=intent.getLongExtra("fileSize",0);

        // Given to SYWAviGL; its messages reach messageProcess on the looper of the thread running
        // onCreate.
        Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                messageProcess(msg);
                super.handleMessage(msg);
            }
        };

        if(intent!=null){
            mView=new SYWAviGL(this,handler,aviFileName,fileSize);
        }else{
            Toast.makeText(AviFilePlayer.this,"\u64ad\u653e\u5931\u8d25\uff01",Toast.LENGTH_SHORT).show();
            finish();
        }
        videoLayout=(RelativeLayout)findViewById(R.id.activity_avi_file_player_toolbar);
        layoutVideoView=(RelativeLayout)findViewById(R.id.activity_avi_file_player_videoview);
        returnTv=(TextView)findViewById(R.id.activity_avi_file_player_return);
        returnTv.setOnClickListener(this);

        playBtn=(ImageButton)findViewById(R.id.imageButtonPlayPause);
        playBtn.setOnClickListener(this);
        current=(TextView)findViewById(R.id.currentPlayerSeconds);
        total=(TextView)findViewById(R.id.totalPlayerSeconds);
        current.setText("00:00");
        // getTotalTimes is in ms. Example: 65000 ms gives "01:05".
        total.setText(String.format("  %02d:%02d  ",mView.getTotalTimes()/1000/60,mView.getTotalTimes()/1000%60));//getTotalTimes is in milliseconds
        sb=(SeekBar)findViewById(R.id.playerSeekBar);
        // Seek bar units are frames, not milliseconds; the time labels come from getCurTimes
        // instead.
        sb.setMax(mView.getTotalFrames());
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // Seeks only when the finger lifts, so dragging the thumb does not move playback; the
            // label is then refreshed from the new position.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mView.setCurFrames(seekBar.getProgress());
                current.setText(String.format("  %02d:%02d  ",mView.getCurTimes()/1000/60,mView.getCurTimes()/1000%60));
            }
        });

        // Index 0 puts the video first among the container's children, so the others draw above
        // it.
        layoutVideoView.addView(mView,0);
        RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        // Sized to the display measured at creation; onConfigurationChanged updates it later.
        lp.width=dm.widthPixels;
        lp.height=dm.heightPixels;
        lp.setMargins(0,0,0,0);
        mView.setLayoutParams(lp);
        // Holds a full wake lock, which keeps the screen on until releaseSleep() in onStop;
        // onRestart takes it again.
        CloseSleep();

        // Playback starts at once, so isPaused starts false.
        mView.mPlayer.play(true);
        // Both pollers first run after one second and then repost themselves every second.
        myHandler.postDelayed(runnable,1000);
        myHandler.postDelayed(CacheSB,1000);

    }
    private Handler myHandler=new Handler();
    /**
     * Reposts itself before working, so the removeCallbacks below cancels that next run. It stops
     * only when the buffered count equals the total minus 3 exactly, e.g. 297 of 300 frames;
     * otherwise it runs until onDestroy removes it.
     */
    private Runnable CacheSB=new Runnable(){
        public void run(){
            myHandler.postDelayed(this,1000);
            sb.setSecondaryProgress(mView.getValuedFrames());
            if(sb.getSecondaryProgress()==mView.getTotalFrames()-3)
                myHandler.removeCallbacks(CacheSB);
        }
    };
    /**
     * Reposts first, as CacheSB does, so the end check can cancel the pending run. Example: with
     * 300 frames, the run that sees frame 297 or later pauses playback.
     */
    private Runnable runnable=new Runnable(){
        public void run(){
            myHandler.postDelayed(this,1000);

            sb.setProgress(mView.getCurFrames());
            current.setText(String.format("  %02d:%02d  ",mView.getCurTimes()/1000/60,mView.getCurTimes()/1000%60));
            // Treat the last 3 frames as the end: show the play icon, pause, and set isPaused so
            // the next tap resumes.
            if(mView.getCurFrames()>=mView.getTotalFrames()-3){
                playBtn.setImageBitmap(((BitmapDrawable)getResources().getDrawable(R.drawable.playvideo)).getBitmap());
                mView.mPlayer.play(false);
                myHandler.removeCallbacks(runnable);
                isPaused=true;
            }

        }
    };

    /**
     * isMoveing is set by any ACTION_MOVE and cleared on down. prev_x and prev_y hold the down
     * point, prev_rx and prev_ry the last move point, touchDate the time in ms of the last down,
     * and showmode (0 or 1) the view mode last requested.
     */
    private boolean isMoveing = false;
    private float prev_x=0,prev_y=0,prev_rx=0,prev_ry=0;
    private long touchDate=0;
    private int showmode=0;
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The gestures below never change the return value, which is what Activity's own handler
        // gives.
        boolean value=super.onTouchEvent(event);
        int action=event.getAction();
        Date dt=new Date();
        switch(action) {
            case MotionEvent.ACTION_DOWN:
                Long time=dt.getTime();
                // Two downs within 300 ms switch the view mode. When neither tap drags, each still
                // toggles the toolbar on its up event, so a double tap leaves the toolbar as it
                // was.
                if(time-touchDate<300){
                    if(showmode==0) {
                        showmode = 1;
                        mView.UIhandelr.sendEmptyMessage(SYWAviGL.SHOW_3D_MODE);
                    }else {
                        showmode = 0;
                        mView.UIhandelr.sendEmptyMessage(SYWAviGL.SHOW_ORG_MODE);
                    }
                }
                touchDate=time;
                isMoveing=false;
                prev_x=event.getX();
                prev_y=event.getY();
                prev_rx=prev_x;
                prev_ry=prev_y;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The offset is measured from the down point, not the last move point. A
                // horizontal span under 100 px counts as a tap even after moving.
                float dtx=(event.getX()-prev_x);
                float dty=(event.getY()-prev_y);
                if(Math.abs(dtx)<100){
                    isMoveing=false;
                }
                if(isMoveing){
                    isMoveing=false;
                    Long curtm=dt.getTime();
                    // Speed is in px per ms from down to up. Above 1.5 the image is set turning at
                    // 0.01, opposite in sign to the swipe; otherwise turning stops. Example: 300
                    // px left in 150 ms is 2.0, which gives setRotate(0.01).
                    if(Math.abs(dtx)/(curtm-touchDate)>1.5){
                        //only adjust heading
                        if(dtx<0)
                            mView.setRotate(0.01f);
                        else
                            mView.setRotate(-0.01f);
                    }else {
                        mView.setRotate(0);
                    }
                }else {
                    // A tap toggles the toolbar and the return button together.
                    if (View.GONE == videoLayout.getVisibility()) {
                        videoLayout.setVisibility(View.VISIBLE);
                        returnTv.setVisibility(View.VISIBLE);
                    } else {
                        videoLayout.setVisibility(View.GONE);
                        returnTv.setVisibility(View.GONE);
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                isMoveing=true;
                // Deltas are taken from the previous move event and halved, so a 20 px step moves
                // the view by 10.
                dtx=(event.getX()-prev_rx);
                dty=(event.getY()-prev_ry);
                mView.touchMoved(dtx/2,dty/2);

                prev_rx=event.getX();
                prev_ry=event.getY();
                break;
        }
        return value;
    }


    void messageProcess(Message msg){

    }

    public void onClick(View view) {

        switch(view.getId()){
            case R.id.activity_avi_file_player_return:
                this.finish();
                break;
            case R.id.imageButtonPlayPause:
                // When paused, this branch resumes. The flag is passed to play() before it is
                // flipped.
                if(isPaused){
                    playBtn.setImageBitmap(((BitmapDrawable)getResources().getDrawable(R.drawable.pausevideo)).getBitmap());
                    mView.mPlayer.play(isPaused);
                    // Progress polling resumes with playback; the other branch stops it, so the
                    // seek bar and label hold still while paused.
                    myHandler.postDelayed(runnable,1000);

                }else{
                    playBtn.setImageBitmap(((BitmapDrawable)getResources().getDrawable(R.drawable.playvideo)).getBitmap());
                    mView.mPlayer.play(isPaused);
                    myHandler.removeCallbacks(runnable);
                }
                isPaused=!isPaused;
                break;
        }
    }
    private  void releaseSleep(){
        wakeLock.release();
    }
    private  void CloseSleep(){
        powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Bklight Lock");
        // not counted, so onStop and onDestroy may both release it
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();
    }
    /**
     * requestWindowFeature must run before setContentView, so this has to be called ahead of it in
     * onCreate.
     */
    private void hideStatusBar()
    {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int flagi=WindowManager.LayoutParams.FLAG_FULLSCREEN;
        Window curWindow=this.getWindow();
        curWindow.setFlags(flagi,flagi);
    }

    /**
     * Reads the new display size, applies it to both the video view and its container, then passes
     * it to viewAdjust.
     */
    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        ViewGroup.LayoutParams viewParams = mView.getLayoutParams();
        viewParams.width = dm.widthPixels;
        viewParams.height = dm.heightPixels;
        mView.setLayoutParams(viewParams);
        ViewGroup.LayoutParams param = layoutVideoView.getLayoutParams();
        param.width = dm.widthPixels;
        param.height = dm.heightPixels;
        layoutVideoView.setLayoutParams(param);
        mView.viewAdjust(dm.widthPixels, dm.heightPixels);
    }

    /**
     * Takes back the wake lock released in onStop.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        wakeLock.acquire();
    }

    @Override
    protected void onStop() {
        super.onStop();
        releaseSleep();
    }

    /**
     * Stops both pollers before closing the file, so neither queries the view afterwards, then
     * restores the exception handler that was set before onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        myHandler.removeCallbacks(runnable);
        myHandler.removeCallbacks(CacheSB);
        releaseSleep();
        mView.mPlayer.closeFile();
        Thread.setDefaultUncaughtExceptionHandler(prevHandler);
    }
    /**
     * True after the button pauses playback or the end check stops it; onClick reads it to choose
     * between resume and pause.
     */
    boolean isPaused=false;

}
