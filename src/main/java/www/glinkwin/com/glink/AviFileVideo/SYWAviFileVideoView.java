/*
 * Plays chunked video from a file in a GLSurfaceView. readStream pulls one chunk at a time into
 * the shared Stream buffer. A background thread started by play passes each chunk to the FFmpeg
 * decoder, and the decoded YUV planes reach the renderer through a handler created in the
 * constructor. Counting and seeking rescan the file from byte 512 with the same file pointer and
 * framePos that playback uses. Status codes go to an optional client handler, and all timing
 * assumes 25 frames per second.
 */
package www.glinkwin.com.glink.AviFileVideo;

import android.content.Context;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import www.glinkwin.com.glink.common.JCType;
import www.glinkwin.com.glink.decoder.FFmpeg;
import www.glinkwin.com.glink.opengles.SYWGLFrameRenderer;

public class SYWAviFileVideoView extends GLSurfaceView {
	public static final int MSG_PLAYING = 1;
	public static final int MSG_PAUSE = 2;
	public static final int MSG_STOP = 3;
	public static final int MSG_ERR = 4;
	public static final int MSG_NEW_FRAME = 5;
	public static final int MSG_VIDEO_SIZE_CHANGE = 6;
	volatile boolean isExit = false;
	private boolean resetDecoder = true;
	private int video_w = 0;
	private int video_h = 0;
	boolean findKeyFrame = true;
	private RandomAccessFile fp = null;
	private int frameCnt = 0;
	private int framePos = 0;
	private volatile boolean isDecodering = false;
	private volatile boolean isPlaying = false;
	long currentTime = 0;
	private SYWGLFrameRenderer glRender = null;

	FFmpeg mDecoder;
	
    public int mScreenWidth;
    public int mScreenHeight;
    private Rect mRectSrc;
    private Rect mRectDes;
    private Handler mHandler;
    
    SurfaceHolder holder;
    private Handler handler;
    
	public class Stream {
		/**
		 * Holds one chunk payload of at most 1048576 bytes; length and type are overwritten by
		 * every readStream call.
		 */
		public byte[] buffer = new byte[2048 * 512];
		public int length = 0;
		public byte type;
		private Stream() {

		}
	}

	private Stream stream;

	public SYWAviFileVideoView(Context context, String filePath, DisplayMetrics dm) {
		super(context);
		// Opens the file and counts its frames before any GL setup, so a bad path only leaves fp
		// null and play then returns -1.
		fileInit(filePath);
		setEGLContextClientVersion(2);
		
		glRender = new SYWGLFrameRenderer(this, dm.widthPixels, dm.heightPixels);
		glRender.update(1280, 720);
		setRenderer(glRender);

		mDecoder = new FFmpeg(1280, 720);
		
    	mScreenWidth = dm.widthPixels;
		mScreenHeight = dm.heightPixels;
		mRectSrc = new Rect(0, 0, mDecoder.videow, mDecoder.videoh);
		mRectDes = new Rect();
		viewAdjust(mScreenWidth,mScreenHeight);
	
		holder = this.getHolder();
		holder.addCallback(this);
		// Message 0 is posted by the decoding thread; this handler passes the decoder's Y, U and V
		// planes to the renderer while holding the mDecoder monitor.
		handler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					if (!isExit){

						synchronized(mDecoder){
							glRender.update(mDecoder.y_frame, mDecoder.u_frame, mDecoder.v_frame);
							glRender.showEnable = true;
						}
					}
					break;
				}
				super.handleMessage(msg);
			}
		};
	
	}

	
	public void setHandler(Handler handle) {
		mHandler = handle;
	}
	
	/**
	 * Scales the video to fill the screen's shorter side. For example, 1920x1080 with 1280x720
	 * video gives a scale of 1.5 and a size of 1920x1080, while 720x1280 gives a scale of 0.5625
	 * and a size of 720x405.
	 */
	public void viewAdjust(int w, int h){
		if(isExit)return;
		
		glRender.update(mDecoder.videow, mDecoder.videoh);
		
		mScreenWidth = w;
		mScreenHeight = h;
		double scale = 0;
		if (w > h) {
			scale = (double) h / (double) mDecoder.videoh;
		} else {
			scale = (double) w / (double) mDecoder.videow;
		}
		int neww = (int) (((double) mDecoder.videow) * scale);
		int newh = (int) (((double) mDecoder.videoh) * scale);
		
		if(mHandler != null){
		    Message msg = Message.obtain();
		    msg.what = MSG_VIDEO_SIZE_CHANGE;
		    msg.arg1 = neww;
		    msg.arg2 = newh;
		    mHandler.sendMessage(msg);
		}
		
	}

	public void destroy(){
		// Sleeps 300 ms after raising the flag so the play loop, which checks isExit once per
		// chunk, can stop before the file is closed.
		isExit = true;
		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}		
		if (fp != null) {
			try {
				fp.close();
			} catch (IOException e) {
			}
		}
	}
	
	private int fileInit(String filePaht) {
		stream = new Stream();
		try {
			fp = new RandomAccessFile(filePaht, "r");
			// countTotalFrames moves the pointer; the seek afterwards leaves reading at byte 512
			// again.
			countTotalFrames();
			fp.seek(512);	
		} catch (FileNotFoundException e) {
			fp = null;
		} catch (IOException e) {
			fp = null;
		}
		return 0;
	}

	public int getTotalFrame() {
		return frameCnt;
	}

	/**
	 * Chunks that are skipped (return 0) are not counted, and the scan ends at the first -1.
	 * framePos is reset afterwards because readStream advanced it.
	 */
	public int countTotalFrames() {
		int ans = -1;
		frameCnt = 0;
		if (null == fp)
			return ans;
		try {
			fp.seek(512);
			while (true) {
				int ret = readStream();
				if (ret > 0) {
					frameCnt++;
				} else if (-1 == ret) {
					break;
				}
			}
			framePos = 0;
			if (fp != null)
				fp.seek(512);
		} catch (IOException e) {
			;
		}
		ans = frameCnt;
		return ans;
	}

	/**
	 * Rescans from byte 512, counting video chunks until pos is reached. It returns -1 if the file
	 * ends first; for pos of 0 or less it stops after the first read.
	 */
	int seekToFrame(int pos) {
		int ans = -1;
		int i = 0;
		findKeyFrame = true;
		if (null == fp)
			return ans;
		try {
			fp.seek(512);
		} catch (IOException e) {
		}
		while (true) {
			int ret = readStream();
			if (ret > 0) {
				i++;
			} else if (-1 == ret) {
				break;
			}
			if (i >= pos) {
				ans = i;
				framePos = i;
				break;
			}
		}
		return ans;
	}

	private int readStream() {
		int ret = 0;
		int framelens = 0;
		stream.length = 0;
		byte[] buf = new byte[8];

		if (null == fp)
			return -1;

		try {
			ret = fp.read(buf);
			if (8 != ret)
				return -1;

			// Bytes 0-3 of the 8-byte chunk header are the chunk id and bytes 4-7 its payload
			// length. Returns -1 on a short header, an oversized chunk, a short payload or an
			// IOException, 0 for a skipped chunk, otherwise the payload length.
			framelens = JCType.byte2int(buf, 4);
			if (framelens > stream.buffer.length) {
				return -1;
			}

			// only "00db" / "00dc" video chunks are read, others are skipped
			if ((buf[0] != 0x30) || (buf[1] != 0x30) || (buf[2] != 0x64)|| !(((buf[3] == 0x62) || (buf[3] == 0x63)))) {
				if (0 != framelens)
					fp.skipBytes(framelens);
				return 0;
			}

			stream.length = framelens;
			if (framelens != (ret = fp.read(stream.buffer, 0, framelens)))
				return -1;

			if (buf[3] == 0x62) {
				stream.type = 2;
			} else {
				stream.type = 1;
			}
			framePos++;
			return framelens;
		} catch (IOException e) {
			return -1;
		}
	}

	public int getCurrentFramePos() {
		return framePos;
	}

	/**
	 * Converts at 25 frames per second, for example 50 frames gives 2000 ms.
	 */
	public int framePosToMs(int pos) {
		return ((pos * 1000) / 25);
	}

	public int getPlayTimeMs() {
		return ((framePos * 1000) / 25);
	}

	public int getTotalTimeMs() {
		return ((frameCnt * 1000) / 25);
	}

	void decoderInit() {
		video_w = 0;
		video_h = 0;
		findKeyFrame = true;
	}

	void decoderDeinit() {
		return;
	}

	void resetDecoder() {
		resetDecoder = true;
	}

	private void sendmsg(int msg) {
		if (null != mHandler) {
			mHandler.sendEmptyMessage(msg);
		}
	}

	/**
	 * The thread exits on isExit, on pause clearing isPlaying, or when readStream returns -1, and
	 * then sends MSG_STOP.
	 */
	int play() {
		int ans = -1;

		if (null == fp) {
			return ans;
		}
		ans = 0;
		sendmsg(MSG_PLAYING);
		new Thread() {
			public void run() {
				isDecodering = true;
				isPlaying = true;

				while((!isExit) && isPlaying){
					int ret = readStream();
					if(ret < 0){
						break;
					}
					// A skipped chunk has length 0, so nothing is decoded, but the 40 ms pacing
					// still applies.
					decoderFrame(stream.buffer,stream.length);
				}
				
				isDecodering = false;
				sendmsg(MSG_STOP);
			
			}
		}.start();
		return ans;
	}

	public boolean isPlaying() {
		return isPlaying;
	}

	/**
	 * Blocks the caller, polling every 100 ms, until the play thread clears isDecodering or isExit
	 * is set.
	 */
	int pause() {
		int ans = 0;
		isPlaying = false;
		if (null == fp) {
			return -1;
		}
		while (isDecodering ) {
			if(isExit)break;
			delayms(100);
		}
		sendmsg(MSG_PAUSE);
		return ans;
	}

	private int decoderFrame(byte[] buf, int lens) {

		int startpos = 0;
		int ret = 0;
		// Each decoder return value packs a status in the top byte and the next start offset in
		// the low 24 bits. For example, 0x01000800 reports a new frame and resumes at 2048, and
		// 0x02 in the top byte triggers a resize.
		while (startpos != lens) {
			ret = mDecoder.decoder(buf, startpos, lens);
			if (ret == -1) {
				// A decoder error stops this chunk and sets the flag so decoding waits for a key
				// frame.
				findKeyFrame = true;
				break;
			} else if ((ret & 0xff000000) == 0x02000000) {
				viewAdjust(mScreenWidth, mScreenHeight);
			} else if ((ret & 0xff000000) == 0x01000000) {
				if (handler != null){
					handler.sendEmptyMessage(0);
					sendmsg(MSG_NEW_FRAME);
				}

			}
			startpos = ret & 0x00ffffff;
		}
		// Sleeps for whatever remains of 40 ms since the previous chunk, which holds playback near
		// 25 frames per second.
		long curr = System.currentTimeMillis();
		long dt = curr - currentTime;
		currentTime = curr;
		if (dt < 40) {
			delayms((int)(40 - dt));
		}
		return 0;
	}

	private void delayms(int time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	class ViewThread implements Runnable {

		@Override
		public void run() {

		}
	}
	


}
