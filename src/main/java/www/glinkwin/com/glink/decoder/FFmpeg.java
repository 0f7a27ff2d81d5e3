/*
 * Wraps a native video decoder, addressed by the integer handle pobj, behind Java methods that
 * feed it byte buffers and read back frame size and YUV planes. decoder(buf, offset, lens) walks a
 * buffer one native call at a time and returns a packed int: status in the top byte, position in
 * the low 24 bits. The Handler overload decodes into bitmap and posts a message for each picture.
 * drawFrame and the hardware branch of decoder go through SYWMediaCodec only while hwDecoderEnable
 * is set. destroy must be the last call.
 */
package www.glinkwin.com.glink.decoder;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import www.glinkwin.com.glink.realvideo.SYWMediaCodec;

public class FFmpeg {
	public static final int MSG_PICTURE_OK = 1;
	/**
	 * Native decoder handle from ffmpegNew; 0 after destroy, so a second destroy does nothing.
	 */
	public int pobj = 0;
    public int videow = 0;
    public int videoh = 0;
    public Bitmap bitmap;
    public byte[] y_frame;
    public byte[] u_frame;
    public byte[] v_frame;
    private boolean hwDecoderEnable = false;
    private SYWMediaCodec mMediaCodec = null;
    public FFmpeg(int w, int h) {
    	videow = w;
    	videoh = h;
        pobj = ffmpegNew(videow, videoh);
        mMediaCodec = new SYWMediaCodec();
    }
    protected void finalize() {
    	Log.i("ffmpeg", "destroy");
    }
    public void destroy() {
    	if (pobj != 0) {
    		ffmpegFree(pobj);
    		pobj = 0;
    	}
    }

    public int getYUVFrame(byte[] y_frame,byte[] u_frame, byte[] v_frame) {
    	return ffmpegGetYUV(pobj, y_frame, u_frame, v_frame);
    }
    
    public int setFrameYUV(byte[] buf, int w, int h) {
    	return ffmpegDecoderSetFrameYUV(pobj, buf,  w, h);
    }
    /**
     * Both codec results 1 and 2 map to 1; result 2 also copies the codec's new size into videow
     * and videoh.
     */
    public int drawFrame() {
    	if (hwDecoderEnable) {
    		int ret = mMediaCodec.drawFrame();
    		if (ret == 2) {
    			videow = mMediaCodec.w;
    			videoh = mMediaCodec.h;
    			return 1;
    		}
    		if (ret == 1) {
    			return 1;
    		}
    	}
    	return 0;
    }
    public int decoder(byte[] buf, int offset, int lens) {
    	int d_flag = 0;
    	int cnt = 0;
    	
    	// Retries every 10 ms while the codec reports 0 and gives up with -1 after 201 retries,
    	// about two seconds; lens-4 leaves the last four bytes out of what the codec sees.
    	if (hwDecoderEnable) {
    		while(d_flag < 1) {
    			d_flag = mMediaCodec.decoderFrame(buf, offset, lens-4);
    			if (d_flag == 0) {
    				delayms(10);
    				cnt++;
    				if (cnt > 200) {
    					Log.e("FFpeg", "decoder timeout");
    					return -1;
    				}
    			}
    		}
    		// the high byte holds the decoder status, the low bits the length
    		int result = d_flag | lens;
    		switch(result&0xff000000) {
        	case 0x02000000:
            	videow = mMediaCodec.w;
            	videoh = mMediaCodec.h;
            	return result;
    		}
    		return lens;
    	}
        // Each native call returns where it stopped in the low 24 bits, so offset advances by
        // whatever the decoder consumed; e.g. 0x01000400 means a frame is ready and decoding
        // stopped at 1024.
        while (offset < lens) {
        	d_flag = ffmpegDecoderFrameYUV(pobj, buf, offset, lens);
        	if (d_flag == -1) {
        		// A failed call resets the decoder at the current size and the method returns -1.
        		ffmpegReset(pobj, videow, videoh);
        		offset = -1;
        		break;
        	}
        	offset = d_flag&0xffffff;
            switch(d_flag&0xff000000) {
            case 0x02000000:
            	// Width is packed in the high 16 bits and height in the low 16, e.g. 0x050002D0
            	// gives 1280 by 720.
            	int size = ffmpegGetSize(pobj);
            	videow = size>>16;
            	videoh = 0xffff&size;
            	return offset|0x02000000;
            case 0x01000000:
            	return offset|0x01000000;
            }
       }
    	return offset;
    }

    public int decoder(byte[] buf, int lens, Handler handler) {
        int offset = 0;
        int d_flag = 0;
        // Unlike the other overload, status 0x01 does not end the loop, so one call can post
        // several MSG_PICTURE_OK messages.
        while(offset < lens) {
        	d_flag = ffmpegDecoder(pobj, buf, offset, lens, bitmap);
        	if (d_flag == -1) {
        		ffmpegReset(pobj, videow, videoh);
        		break;
        	}
        	offset = d_flag&0xffffff;
            switch(d_flag&0xff000000) {
        	case 0:
        		break;
            case 0x01000000:
            	if (handler != null) {
    				Message msg = handler.obtainMessage();
    				msg.what = MSG_PICTURE_OK;
    				msg.arg1 = pobj;
    				handler.sendMessage(msg);
            	}
            	break;
            // The size changed, so the old bitmap is freed and a new ARGB_8888 one is made at the
            // reported size.
            case 0x02000000:
            	bitmap.recycle();
            	int size = ffmpegGetSize(pobj);
            	videow = size>>16;
            	videoh = 0xffff&size;
            	bitmap = Bitmap.createBitmap(videow, videoh,Bitmap.Config.ARGB_8888); 
            	break;
            // Same reallocation, but at the current videow and videoh.
            case 0x03000000:
            	bitmap.recycle();
            	bitmap = Bitmap.createBitmap(videow, videoh,Bitmap.Config.ARGB_8888); 
            	break;
            default:
            	Log.i("ffmpeg", "unknow error");
            }
       }
        if (d_flag == -1)
        	return d_flag;
        else
        	return 0;
    }
    void delayms(int ms) {
    	 try {
             // On interrupt the stack trace is printed and the caller's wait goes on.
             Thread.sleep(ms);
         } catch (InterruptedException e) {
                 e.printStackTrace();
         }
    }
    private native int ffmpegNew(int w, int h);
    private native int ffmpegFree(int pobj);
    private native int ffmpegDecoder(int pobj, byte[] buf, int len, int total, Bitmap pic); 
    private native int ffmpegDecoderYUV(int pobj, byte[] buf, int len, int total, byte[] yBufY, byte[]yBufU, byte[]yBufV); 
    private native int ffmpegDecoderFrameYUV(int pobj, byte[] buf, int len, int total); 
    private native int ffmpegDecoderSetFrameYUV(int pobj, byte[] buf, int w, int h); 
    private native int ffmpegReset(int pobj, int w, int h);
    private native int ffmpegGetYUV(int pobj, byte[] yBufY, byte[]yBufU, byte[]yBufV);
    private native int ffmpegGetSize(int pobj);
    static {
        // Loads the native library once per class, before any native method can run.
        System.loadLibrary("ssudp");
    }
}
