/*
 * Same native decoder wrapper as FFmpeg, but it always decodes in software. The constructor
 * allocates an ARGB_8888 bitmap at the given size and YUV planes sized for 1920 by 1080.
 * decoder(buf, offset, lens) stops at the first picture or size change and returns it as a status
 * byte plus a 24-bit position. The Handler overload decodes the whole buffer into bitmap and posts
 * one message per picture.
 */
package www.glinkwin.com.glink.decoder;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class FFmpegBitmap {
	public static final int MSG_PICTURE_OK = 1;
	public int pobj = 0;
    public int videow = 0;
    public int videoh = 0;
    public Bitmap bitmap;
    public byte[] y_frame;
    public byte[] u_frame;
    public byte[] v_frame;
    public FFmpegBitmap(int w, int h) {
    	videow = w;
    	videoh = h;
        bitmap = Bitmap.createBitmap(videow, videoh,Bitmap.Config.ARGB_8888); 
        pobj = ffmpegNew(videow, videoh);
        // 4:2:0 layout: 2073600 luma bytes and 518400 bytes for each chroma plane.
        y_frame = new byte[1920*1080];
        u_frame = new byte[1920*1080/4];
        v_frame = new byte[1920*1080/4];
    }
    protected void finalize() {
    	Log.i("ffmpeg", "destroy");
    }
    /**
     * After the native handle is freed, the bitmap reference is dropped unless the bitmap is
     * already recycled.
     */
    public void destroy() {
    	if (pobj != 0) {
    		ffmpegFree(pobj);
    		pobj = 0;
    		if (bitmap != null && !bitmap.isRecycled()) {
    			bitmap = null;
    		}
    	}
    }

    public int decoder(byte[] buf, int offset, int lens) {
    	int d_flag = 0;
        while (offset < lens) {
        	d_flag = ffmpegDecoderFrameYUV(pobj, buf, offset, lens);
        	// The decoder is reset at the last known size and -1 goes back to the caller.
        	if (d_flag == -1) {
        		ffmpegReset(pobj, videow, videoh);
        		d_flag = -1;
        		return d_flag;
        	}
        	offset = d_flag&0xffffff;
            switch(d_flag&0xff000000) {
            // The bitmap is recycled and the new size is unpacked as width in the high 16 bits and
            // height in the low 16. The status bit is left in the result so the caller sees the
            // change.
            case 0x02000000:
            	bitmap.recycle();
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
        while(offset < lens) {
        	// Native code draws each picture straight into bitmap; the returned status byte says
        	// whether a picture is ready or the size changed.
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
    				// arg1 carries the native handle so the receiver can tell which decoder
    				// produced the picture.
    				msg.arg1 = pobj;
    				handler.sendMessage(msg);
            	}
            	break;
            case 0x02000000:
            	bitmap.recycle();
            	int size = ffmpegGetSize(pobj);
            	videow = size>>16;
            	videoh = 0xffff&size;
            	bitmap = Bitmap.createBitmap(videow, videoh,Bitmap.Config.ARGB_8888); 
            	break;
            case 0x03000000:
            	bitmap.recycle();
            	bitmap = Bitmap.createBitmap(videow, videoh,Bitmap.Config.ARGB_8888); 
            	break;
            default:
            	Log.i("ffmpeg", "unknow error");
            }
       }
        // The caller gets -1 only on failure and 0 otherwise, so positions inside buf are not
        // reported.
        if (d_flag == -1)
        	return d_flag;
        else
        	return 0;
    }
    private native int ffmpegNew(int w, int h);
    private native int ffmpegFree(int pobj);
    private native int ffmpegDecoder(int pobj, byte[] buf, int len, int total, Bitmap pic); 
    private native int ffmpegDecoderYUV(int pobj, byte[] buf, int len, int total, byte[] yBufY, byte[]yBufU, byte[]yBufV); 
    private native int ffmpegDecoderFrameYUV(int pobj, byte[] buf, int len, int total); 
    private native int ffmpegReset(int pobj, int w, int h);
    private native int ffmpegGetSize(int pobj);
    static {
        System.loadLibrary("ssudp");
    }
}
