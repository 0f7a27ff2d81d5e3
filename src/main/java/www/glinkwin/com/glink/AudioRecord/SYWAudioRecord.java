/*
 * Captures microphone audio as mono 16-bit PCM from the voice-communication source, and attaches
 * the platform echo canceller, noise suppressor and gain control when available. A background
 * thread hands the audio in frames of 240 samples to SSUDPVoip.AecEncoder. The constructor opens
 * the recorder, and startVoip reopens it when it is null. pause() decides whether frames are sent
 * or read and dropped; destroy() makes the loop exit, after which the thread releases the
 * recorder. The effects are static, so a newer recorder's effects replace an older one's.
 */
package www.glinkwin.com.glink.AudioRecord;

import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Process;
import android.util.Log;

import com.tutk.webrtc.AEC;

import www.glinkwin.com.glink.AudioPlay.AudioPlay;
import www.glinkwin.com.glink.ssudp.SSUDPVoip;

public class SYWAudioRecord {
    private boolean isEchoEnable=false;
    public static AEC mAec;
    private static android.media.audiofx.AcousticEchoCanceler canceler;
    private static android.media.audiofx.NoiseSuppressor noiseSuppressor;
    private static  android.media.audiofx.AutomaticGainControl automaticGainControl;

    /**
     * Counts the frames left to encode with the negated volume argument; it is refilled to 15
     * whenever AecEncoder returns 1.
     */
    private int volticks=0;
    private int volup=volticks;

    private AudioRecord mAudioRecord;
    private int mSampleRate; 
    private int mMinBufferSize;
    private boolean isRecording;
    private boolean isExit;
    private AudioPlay mPlay;
   

   /**
    * A failed open leaves mAudioRecord null, and startVoip then tries again.
    */
   public SYWAudioRecord(int rateInHz) {
       mSampleRate=rateInHz;
       isRecording=false;
        if(!open(mSampleRate))  {
        }
   }
   public AudioRecord getRecorder(){
       return mAudioRecord;
   }
   
    private boolean open(int rateInHz) { 

        
        // Queried only to reject an unsupported rate, which gives a negative result. The size is
        // then fixed at 960, so the recorder buffer is 3840 bytes: at 2 bytes per sample that is
        // 1920 samples, or 8 frames.
        mMinBufferSize = android.media.AudioRecord.getMinBufferSize(rateInHz, 
            android.media.AudioFormat.CHANNEL_IN_MONO,
            android.media.AudioFormat.ENCODING_PCM_16BIT); 
        if(mMinBufferSize<0)return false; 
        
       mMinBufferSize=960;
       
       mAudioRecord = new android.media.AudioRecord(
                MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                   rateInHz, android.media.AudioFormat.CHANNEL_IN_MONO,
                   android.media.AudioFormat.ENCODING_PCM_16BIT,mMinBufferSize*4);
       if(mAudioRecord==null) return false;

        if( AcousticEchoCanceler.isAvailable()) {
            // Each effect is tied to this recorder's session; the one kept from an earlier open is
            // released first.
            if (canceler != null) {
                canceler.release();        }
            canceler = AcousticEchoCanceler.create(mAudioRecord.getAudioSessionId());

            if (canceler != null)
                canceler.setEnabled(true);

        }

        if(NoiseSuppressor.isAvailable()) {
            if (noiseSuppressor != null)
                noiseSuppressor.release();

            noiseSuppressor = NoiseSuppressor.create(mAudioRecord.getAudioSessionId());
            if (noiseSuppressor != null)
                noiseSuppressor.setEnabled(true);

        }

        if(AutomaticGainControl.isAvailable()) {
            if (automaticGainControl != null)
                automaticGainControl.release();

            automaticGainControl = AutomaticGainControl.create(mAudioRecord.getAudioSessionId());
            if (automaticGainControl != null)
                automaticGainControl.setEnabled(true);

        }
        

        return true;
    } 

  /**
   * true drops frames and false sends them. startVoip resets to paused, so nothing reaches the
   * encoder until pause(false) is called after it.
   */
  public boolean pause(boolean pause){
        isRecording=!pause;
        return pause;
    }
  /**
   * Only sets the flag; the loop sees it at its next pass and then closes the recorder.
   */
  public boolean destroy(){
      isExit=true;
      return true;
  }
    /**
     * Starts the capture thread. It runs until destroy() is called or the encoder returns -1, and
     * then releases the recorder; a later call opens a new one.
     */
    public void startVoip(final SSUDPVoip voip){

        isExit=false;
        isRecording=false;

        new Thread(){
            public void run(){ 
                
                synchronized(this){
                    Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO); 
                    short []buf=new short[240];
                    // A recorder closed by a previous run, or not opened by the constructor, is
                    // opened here; if that fails the thread ends.
                    if(mAudioRecord==null && !open(mSampleRate)){
                        isExit=true;
                        return;
                    }
                   try{
                     mAudioRecord.startRecording();
                    }catch(IllegalStateException e){
                       isExit=true;
                       close();
                       Log.i("IllegalStateException","ddd");
                       return;
                   }
                    int cnt=0;
                    int len=240;
                    try{
                        while(!isExit){
                            if(!isRecording)
                            {
                                // The device is still read while paused, and the samples are
                                // discarded.
                                mAudioRecord.read(buf, 0, buf.length);
                                continue;
                            }
                            // collect a full frame of 240 samples
                            int readCount=mAudioRecord.read(buf, cnt, len);
                            // cnt counts samples held and len those still needed. Example: reads
                            // of 100, 100 and 40 give cnt 100, 200, 240 and len 140, 40, 0, and
                            // only then is the frame encoded.
                            cnt+=readCount;
                            len=len-readCount;
                            if(len!=0)continue;
                            len=240;
                            int ret=1;
                            // With no sink, the full frame is dropped and collection restarts.
                            if(voip==null) {
                                cnt=0;
                                continue;
                            }
                            // After AecEncoder returns 1, the next 15 frames pass the volume value
                            // negated, -(80000+audioPlayVol). A 1 during that run refills the
                            // count, so the negated value stays in use until 15 frames pass
                            // without a 1.
                            if (volticks > 0) {
                                volticks--;
                                ret=voip.AecEncoder(buf, cnt, -(80000+AudioPlay.audioPlayVol));
                                if(ret==1)
                                    volticks=15;
                            }else {
                                ret = voip.AecEncoder(buf, cnt, 80000+AudioPlay.audioPlayVol);
                                if (ret == 1) volticks = 15;

                            }

                            // Any result but -1 keeps capturing; -1 leaves the loop, and the
                            // recorder is then closed.
                            if(ret!=-1) {
                                cnt=0;
                                continue;
                            }
                            break;
                        }
                        close();
                    }catch (Throwable e){
                        throw e;
                    }
                }
                
            }
        }.start();

    }

    /**
     * Nulling the field is what makes the next startVoip open a new recorder.
     */
    private void close() {

        if (mAudioRecord != null) {
            mAudioRecord.stop();
            mAudioRecord.release();//释放资源
            mAudioRecord = null;
        }

    }

}
