/*
 * Shows live video from one SSUDPClient on an OpenGL surface, with optional two-way audio. Stream
 * callbacks queue frames of types 14–16 into a SYWFrameBuffer. A decoder thread takes each frame,
 * writes it to a SYWMediaRecord file while recording is on, and decodes it with FFmpeg. Each
 * decoded picture is posted as message 0 to UIhandelr, which hands the Y/U/V planes to the
 * renderer. The isExit flag, set only by surfaceDestroyed, stops the decoder loop, the queue
 * retries and further display updates; findidr drops frames of types 15 and 16 until a type-14
 * frame is decoded.
 */
package www.glinkwin.com.glink.realvideo;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.util.Log;
import android.view.SurfaceHolder;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import www.glinkwin.com.glink.AudioPlay.AudioPlay;
import www.glinkwin.com.glink.AudioRecord.SYWAudioRecord;
import www.glinkwin.com.glink.SYWMedia.SYWFrameBuffer;
import www.glinkwin.com.glink.SYWMedia.SYWMediaRecord;
import www.glinkwin.com.glink.decoder.FFmpeg;
import www.glinkwin.com.glink.opengles.SYWGLFrameRenderer;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ssudp.SSUDPVoip;

public class SYWRealVideoViewGL extends GLSurfaceView{

	RelativeLayout mLayout;
	SurfaceHolder holder;

	FFmpeg mDecoder;
	private int decoderFrameCnt;
	private int showFrameCnt;
	private boolean showVideo;

	/**
	 * Set true at start and on any decode error, and cleared just before a frame is decoded.
	 */
	private Boolean findidr;
	boolean isExit = false;
	public Handler UIhandelr;
	private Handler handler;
	public SYWFrameBuffer frameBuffer;
	private SYWGLFrameRenderer glRender;
	private SSUDPVoip voip;
	private AudioPlay audioPlay;
	private SYWAudioRecord audioRecord;

	private boolean audioEnable = true;
	private SSUDPClient mClient;
	private Handler mParentHandler;
	private byte[] pcmbuf = new byte[1024];
	/**
	 * Holds the samples voip.Decoder produces for one audio packet until audioPlay.sendAudio takes
	 * them; the same array is reused for every packet.
	 */
	private short[] spcmbuf = new short[1024];
	private Rect mRectSrc;
	private Rect mRectDes;
	public int mScreenWidth;
	public int mScreenHeight;
	private boolean isProtrait;
	/**
	 * Volatile because isFileRecord reads it without the lock that guards the writes.
	 */
	private volatile boolean isrecord = false;
	private SYWMediaRecord fileRecord = null;


	public void setHandler(Handler handler)
	{
		this.mParentHandler = handler;
	}
	public SYWRealVideoViewGL(Context context,Handler handler,SSUDPClient client, int ssurfacewidth,int ssurfaceheight) {
		super(context);
		mParentHandler = handler;
		init(client,ssurfacewidth,ssurfaceheight);
	}
	public SYWRealVideoViewGL(Context context,Handler handler,SSUDPClient client,  int ssurfacewidth,int ssurfaceheight,boolean  protrait,boolean audioenable) {
		super(context);
		mParentHandler = handler;
		isProtrait =protrait;
		audioEnable = audioenable;
		init(client,ssurfacewidth,ssurfaceheight);
	}

	private void init(SSUDPClient client,int ssurfacewidth,int ssurfaceheight) {
		this.isrecord = false;
		this.fileRecord = null;
		this.decoderFrameCnt = 0;
		this.showFrameCnt = 0;
		this.showVideo = false;
		frameBuffer = new SYWFrameBuffer(200*1024,10);

		if(audioEnable)
		{
			voip = new SSUDPVoip(client);
			audioRecord = new SYWAudioRecord(8000);
			// The microphone feeds voip but starts paused, so nothing is sent until
			// enableMicrophone(true).
			audioRecord.startVoip(voip);
			audioRecord.pause(true);

			audioPlay = AudioPlay.getSingleton(audioRecord);
			audioPlay.open(8000);
			audioPlay.setAec(SYWAudioRecord.mAec);
			audioPlay.play();

			//开启扬声器
			AudioManager audioManager = (AudioManager) getContext().getSystemService( Context.AUDIO_SERVICE);
			// Routes call audio to the loudspeaker at the voice-call stream's maximum volume.
			int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
			audioManager.setMode(AudioManager.MODE_NORMAL);
			audioManager.setSpeakerphoneOn(true);
			audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, maxVolume, 0);
		}

		//默认源码大小
		mDecoder = new FFmpeg(1280, 720);

		//设置OpenGL 版本
		this.setEGLContextClientVersion(2);

		glRender = newRenderer(ssurfacewidth,ssurfaceheight);
		// The renderer starts at the decoder's default 1280x720 until a decoded stream reports
		// another size through viewAdjust.
		glRender.update(1280, 720);
		setRenderer(glRender);

		//变量初始
		mClient = client;
		mScreenWidth = ssurfacewidth;
		mScreenHeight = ssurfaceheight;

		//初始化矩形
		mRectSrc = new Rect(0,0,mDecoder.videow,mDecoder.videoh);
		mRectDes = new Rect(0,0,0,0);

		viewAdjust(ssurfacewidth,ssurfaceheight);

		holder = this.getHolder();
		holder.addCallback(this);

		findidr = true;
		//初始化显示布局
		viewAdjust(ssurfacewidth,ssurfaceheight);
		// Message 0 means a new picture is in the decoder's planes; the copy into the renderer
		// happens on the thread that owns this handler. Any other message goes to viewMessage.
		UIhandelr = new Handler(){
			@Override
			public void handleMessage(Message msg){
				switch(msg.what)
				{
					case 0:{
						if(isExit)
							break;
						glRender.update(mDecoder.y_frame,mDecoder.u_frame,
								mDecoder.v_frame);
						glRender.showEnable = true;
						decoderFrameCnt ++;
						showVideo = true;}break;
					default:
						viewMessage(msg);
				}
				super.handleMessage(msg);
			}
		};
		handler = null;
		// The listeners are registered before realVideoStart, so packets that arrive right after
		// the start reach this view. The decoder thread starts last.
		SSUDPClientGroup.getInstance().addOnStreamRecvedListener(this.mOnStreamRecvedListener);
		SSUDPClientGroup.getInstance().addOnChannelRecvedListener(this.mOnChannelRecvedListener);
		mClient.realVideoStart();
		startDecoder();
	}

	/**
	 * Called from the constructor once mDecoder exists. SYWRealVideoViewSSUDP3DGL overrides it to
	 * draw through SSUDP3DGLES.
	 */
	SYWGLFrameRenderer newRenderer(int w, int h)
	{
		return new SYWGLFrameRenderer(this, w, h);
	}

	/** UIhandelr's messages other than 0 (a decoded picture); SYWRealVideoViewSSUDP3DGL takes some. */
	void viewMessage(Message msg)
	{
	}

	public synchronized boolean fileRecorder(String fileName)
	{
		boolean ret = false;
		byte[] header= new byte[1024/2];
		// A previous recorder is closed only if it was still recording. A 512-byte zero header is
		// written, and a return of 0 marks success; otherwise the new recorder is closed at once.
		boolean wasRecording = this.isrecord;
		// When the previous recorder had already stopped, it is replaced without another Close.
		this.isrecord = false;
		if(fileRecord != null)
		{
			if(wasRecording)
			{
				fileRecord.Close();
			}
		}
		fileRecord = new SYWMediaRecord(fileName);
		int writeret = fileRecord.writeHeader(header,0,header.length);
		if(0 == writeret)
		{
			this.isrecord = true;
			ret = true;
		}
		else
		{
			fileRecord.Close();
		}
		return ret;
	}

	public synchronized boolean fileRecorderClose()
	{
		this.isrecord = false;
		if(fileRecord != null)
		{
			fileRecord.Close();
		}
		return true;
	}

	public boolean isFileRecord()
	{
		return this.isrecord;
	}

	void delayms(int ms)
	{
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private void startDecoder() {
		findidr = true;
		new Thread(){
			@Override
			public void run(){
				// The thread polls every 20 ms while the buffer is empty and runs until isExit is
				// set.
				Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
				while(isExit == false)
				{
					SYWFrameBuffer.Frame readframe = frameBuffer.get();
					if(null == readframe)
					{
						delayms(20);
						continue;
					}
					switch (readframe.type) {
						case 14:
						case 15:
						case 16:
						{
							//类型15/16的帧在等待关键帧时丢弃
							if(readframe.type != 14 && findidr)
								break;
							if (readframe.data_lens > 0) {
								// fileRecorder and fileRecorderClose take the same lock, so the recorder is not
								// closed or replaced between the check and the write.
								synchronized (SYWRealVideoViewGL.this) {
									if (fileRecord != null) {
										if (isrecord == true) {
											// Type 14 is stored as media type 3 and type 15 as 4.
											// Type 16 keeps 0.
											int mediatype = 0;
											switch(readframe.type)
											{
												case 14: mediatype = 3;break;
												case 15: mediatype = 4;break;
											}

											// Each stored frame begins with a 4-byte prefix ahead
											// of the payload, so writing starts at offset 4. For
											// example, data_lens 1004 writes 1000 bytes.
											int writeret = fileRecord.writeFrame(readframe.buffer, 4,
													readframe.data_lens - 4, mediatype );
											// A failed write ends recording and drops the
											// recorder, so later frames are not written.
											if (-1 == writeret) {
												fileRecord.Close();
												fileRecord = null;
												isrecord = false;
											}
										}
									}
								}
								// Cleared before decoding because decoderFrame sets it back to
								// true if the decode fails.
								findidr = false;
								decoderFrame(readframe.buffer, readframe.data_lens);
							}
						}
						break;
					}
					// Called after every non-null get, whether the frame was decoded, dropped or
					// of a type not handled here.
					frameBuffer.free();
				}
				// The decoder is destroyed on this thread after the loop ends, so destroy never
				// overlaps a decode call.
				mDecoder.destroy();
			}
		}.start();
	}

	/**
	 * Does nothing when audio was disabled at construction. Enabling first syncs the voip token
	 * and then unpauses the recorder.
	 */
	public void enableMicrophone(boolean enable)
	{
		if(audioEnable)
		{
			if (enable) {
				voip.syncVoipTokenid();
				audioRecord.pause(false);
			} else {
				audioRecord.pause(true);
			}
		}
	}

	public void enableVoice(boolean enable)
	{
		if(audioEnable)
		{
			voip.setRemoteAudioEnable(enable);
		}
	}



	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		glRender.showEnable = false;
		// isExit is set first so the decoder loop and the stream listener stop using the buffer.
		// The 100 ms sleep gives the decoder thread, which polls every 20 ms, time to see the flag
		// before the surface goes.
		isExit = true;
		SSUDPClientGroup.getInstance().removeOnStreamRecvedListener(mOnStreamRecvedListener);
		SSUDPClientGroup.getInstance().removeOnChannelRecvedListener(mOnChannelRecvedListener);
		mClient.realVideoStop();
		if(audioEnable)
		{
			voip.setRemoteAudioEnable(false);
			audioRecord.destroy();
			audioPlay.destroy();
		}
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		super.surfaceDestroyed(holder);
	}

	/**
	 * Scales the video to fit and centres it. Example: a 1920x1080 landscape screen with 1280x720
	 * video gives a scale of 1080/720 = 1.5, a 1920x1080 image and left = top = 0. A 1080x1920
	 * screen gives 1080/1280 = 0.84375, a 1080x607 image and top = (1920-607)/2 = 656. The parent
	 * receives message 1 carrying the scaled width and height.
	 */
	public void viewAdjust(int w, int h){
		if(isExit)
			return;
		//保持原始大小
		mRectSrc.right = mDecoder.videow;
		mRectSrc.bottom = mDecoder.videoh;

		double resize_scale = 1.0;
		mScreenWidth = w;
		mScreenHeight= h;

		if(isProtrait)//竖屏 按宽度缩放
			resize_scale = (double) mScreenWidth/mDecoder.videow;
		else //正常显示
		{
			if(mScreenWidth > mScreenHeight)
				resize_scale  = (double) mScreenHeight/mDecoder.videoh;
			else
				resize_scale = (double) mScreenWidth/mDecoder.videow;
		}
		int newW = (int)(mDecoder.videow * resize_scale);
		int newH = (int)(mDecoder.videoh * resize_scale);

		mRectDes.left = (mScreenWidth  - newW)/2;
		mRectDes.top = (mScreenHeight - newH)/2;
		mRectDes.right = mRectDes.left + newW;
		mRectDes.bottom= mRectDes.top + newH;
		glRender.update(mDecoder.videow,mDecoder.videoh);
		//视频分辨率变化通知回调
		if(mParentHandler != null)
		{
			Message msg = Message.obtain();
			msg.what = 1;
			msg.arg1 = newW;
			msg.arg2 = newH;
			mParentHandler.sendMessage(msg);
		}
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.i("onConfigurationChanged", "w:" +mScreenWidth +"h:" +mScreenHeight);
	}
	/**
	 * Feeds the decoder from offset 4 until the returned offset reaches lens. For example, ret
	 * 0x01000400 gives next offset 1024 and status 1 (picture ready). Status 2 re-runs the layout
	 * for a new size, and the first ready picture also runs it once. The return value is always 0.
	 */
	private int decoderFrame(byte[] frame,int lens)
	{
		int offset = 4;
		int ret ;
		//返回值低24位为下一个偏移, 高8位为状态
		while(offset != lens)
		{
			ret = mDecoder.decoder(frame, offset, lens);
			if(-1 == ret)
			{
				this.findidr = true; //解帧错误等待关键帧
				break;
			}
			offset = ret & 0xffffff;
			if((ret&0xff000000)==(0x02<<24))
				viewAdjust(mScreenWidth, mScreenHeight);
			else if ((ret&0xff000000)==(0x01<<24))
			{
				if(!firstAdj)
				{
					firstAdj = true;
					viewAdjust(mScreenWidth, mScreenHeight);
				}
				if(UIhandelr!=null)
					UIhandelr.sendEmptyMessage(0);
			}
		}
		return 0;
	}

	/**
	 * Builds an NV21 buffer from the Y plane followed by interleaved V and U bytes and saves it as
	 * a JPEG at quality 100. For 1280x720, len is 921600, the buffer is 1382400 bytes, and 230400
	 * V/U pairs are written. I/O errors are swallowed and nothing is returned.
	 */
	void SaveImage(String fullPath)
	{
	    	int len = mDecoder.videoh * mDecoder.videow;
	    	byte [] yuv = new byte [len*3/2];
	    	System.arraycopy(mDecoder.y_frame, 0, yuv, 0, len);
		for (int i = 0,cbcr = 0; i < len/2; i+=2,cbcr++){
			yuv[len + i + 0]  = mDecoder.v_frame[cbcr];
			yuv[len + i + 1]  = mDecoder.u_frame[cbcr];
		}
		
		YuvImage img = new YuvImage(yuv, ImageFormat.NV21, mDecoder.videow, mDecoder.videoh, null);

        	Rect rect=new Rect(0,0,mDecoder.videow,mDecoder.videoh);
        	try {
			 File file = new File(fullPath);
			 file.createNewFile();
			 FileOutputStream fp = new FileOutputStream(file);
	
	 		img.compressToJpeg(rect, 100, fp);
	 		 fp.close();
		} catch (IOException e) {
        	}
	}


	/**
	 * Set on the first decoded picture and never reset, so that extra layout pass runs once per
	 * view.
	 */
	private boolean firstAdj = false;
	private SSUDPClientGroup.OnStreamRecvedListener mOnStreamRecvedListener = new SSUDPClientGroup.OnStreamRecvedListener() {

		@Override
		public void OnStreamRecved(SSUDPClient client) {
			if(null != client)
			{
				if(client == mClient && isExit==false)
				{
					switch (client.stream.type) {
						// Copies at most 19 bytes from offset 4, also limited by length-1 and the
						// buffer size. For example, length 10 copies 9 bytes. The bytes go to the
						// parent as message 0 under the key "DOOR_READ".
						case -128:
						{
							if(mParentHandler!=null)
							{
								byte[] door_info = new byte[19];
								int copyLen = Math.min(client.stream.length - 1, door_info.length);
								copyLen = Math.min(copyLen, client.stream.buffer.length - 4);
								if(copyLen > 0)
									System.arraycopy(client.stream.buffer, 4, door_info, 0, copyLen);
								Message msg = Message.obtain();
								msg.what = 0;
								Bundle b = new Bundle();
								b.putByteArray("DOOR_READ", door_info);
								msg.setData(b);
								mParentHandler.sendMessage(msg);
							}
						}break;
						case 14:
						case 15:
						case 16:
						{
							if(client.stream.length > 0) {
								// Stores length+4 bytes from offset 0, so the 4-byte prefix stays
								// with the frame. The callback thread retries every 20 ms until
								// the buffer accepts the frame or the view exits.
								while (isExit == false && false == frameBuffer.in(client.stream.buffer, 0, client.stream.length+4, 0, client.stream.type)) {
									delayms(20);
								}
							}
						}break;
					}
				}
			}
		}
	};



	/**
	 * Handles only channel 0, and only when audio is enabled. Each packet is decoded by voip, and
	 * only a positive sample count is passed to playback.
	 */
	private SSUDPClientGroup.OnChannelRecvedListener mOnChannelRecvedListener = new SSUDPClientGroup.OnChannelRecvedListener() {

		@Override
		public void OnChannelRecved(SSUDPClient client) {
			if(client == mClient)
			{
				switch (client.packet.channel) {
					case 0://音频
					{
						if(audioEnable)
						{
							int lens = voip.Decoder(client.packet.buffer, client.packet.length,
									spcmbuf);
							if(lens > 0)
							{
								audioPlay.sendAudio(spcmbuf,lens);
							}
						}
					}break;
				}
			}
		}
	};

}
