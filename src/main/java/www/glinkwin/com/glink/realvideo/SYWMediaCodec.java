/*
 * Wraps Android's MediaCodec as an H.264 ("video/avc") decoder that hands decoded frames to an
 * FFmpeg object. decoderInit must succeed before the other two methods are called. decoderFrame
 * queues one encoded frame, waiting for a free input buffer. drawFrame polls for output once
 * without waiting: it copies any ready frame into frameYUV and passes it to FFmpeg.setFrameYUV.
 * The public w and h are filled in only when the codec reports its output format.
 */
package www.glinkwin.com.glink.realvideo;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import www.glinkwin.com.glink.decoder.FFmpeg;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)

public class SYWMediaCodec   {

	private MediaCodec mDecoder;
	private FFmpeg mFFmpeg;
	ByteBuffer[] outputBuffer;
	private final String TAG = "SYWMediaCodec";
	MediaCodec.BufferInfo mBufInfo = new MediaCodec.BufferInfo();
	private byte[] frameYUV;
	public int w,h;
	private long us=0;
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public boolean decoderInit( FFmpeg ffmpeg, int w, int h ) {
		boolean   initSuccess = true;
		mFFmpeg = ffmpeg;
		// The parameters w and h shadow the fields. The buffer holds w*h*2 bytes, so 1280x720
		// gives 1843200, more than the 1382400 that 4:2:0 YUV needs.
		frameYUV = new byte[w*h*2];
				
		MediaFormat mediaFormat =
			    MediaFormat.createVideoFormat("video/avc", w, h);
		mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 100 * 1000);
		mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
		mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
		String mime = mediaFormat.getString(MediaFormat.KEY_MIME);
		mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5);

		try {  
			mDecoder = MediaCodec.createDecoderByType(mime);  
	    } catch (IOException e) {  
	    	e.printStackTrace();
	    } 
		
	    // mDecoder stays null when createDecoderByType threw.
	    if (mDecoder == null) {  
	        Log.e("DecodeActivity", "createDecoderByType fail!");
	        initSuccess = false;
	    } else {
	        try {  
	        	mDecoder.configure(mediaFormat, null, null, 0);
	        	mDecoder.start();
	        } catch (Exception e) {  
	            e.printStackTrace();  
	            // When configure or start fails, the codec is released and false is returned.
	            mDecoder.release();
	            return false;
	        }  
	 
	        outputBuffer = mDecoder.getOutputBuffers();
	    }
	    return initSuccess;
	}	
    public int drawFrame(){
    	int ret=0;
        // Fetched again on every call, since the codec may replace its output buffer array.
        outputBuffer = mDecoder.getOutputBuffers();
    	// A timeout of 0 returns at once; when no frame is ready the index is negative and the
    	// method returns 0.
    	int outIndex=mDecoder.dequeueOutputBuffer(mBufInfo, 0);
        if ( outIndex < 0 ) {
        	if( outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED ){
                MediaFormat oformat = mDecoder.getOutputFormat();
                // Only here do the fields w and h get values; until the codec reports its format
                // they stay 0.
                w = oformat.getInteger(MediaFormat.KEY_WIDTH);
                h = oformat.getInteger(MediaFormat.KEY_HEIGHT);
                frameYUV = new byte[w*h*2];
                // Return codes: 0 means nothing was ready, 1 means a frame was delivered, and 2
                // means the format changed and the buffer was reallocated.
                ret = 2;
        	}
        } else {
        	ByteBuffer outbuf = outputBuffer[outIndex];
        	// Copies mBufInfo.size bytes starting at the buffer's current position.
        	outbuf.get(frameYUV, 0, mBufInfo.size);
        	mFFmpeg.setFrameYUV(frameYUV,w,h);
        	mDecoder.releaseOutputBuffer(outIndex, false);
        	ret = 1;
        }
        return ret;
    }
 
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public int decoderFrame(byte[] frameBuffer,int offset,int lens) {
    	int ret = 0;
	    ByteBuffer[] inputBuffer = mDecoder.getInputBuffers();
	        // A timeout of -1 blocks until an input buffer is free, so this call can stall the
	        // caller.
	        int inIndex = mDecoder.dequeueInputBuffer(-1);
	        if (inIndex >= 0) {
	            ByteBuffer buffer = inputBuffer[inIndex];
	            ((Buffer) buffer).clear();
	            buffer.put(frameBuffer, offset, lens);	           
	            // Timestamps are synthetic and advance by 1000 µs per queued frame.
	            mDecoder.queueInputBuffer(inIndex, 0, lens, us , 0);
	            us += 1000;
	            ret = 1;
	        }
	    return ret;
	}

	
}
