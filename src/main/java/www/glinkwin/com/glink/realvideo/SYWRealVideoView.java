/*
 * SurfaceView that decodes one client's live stream with FFmpeg and paints each frame as a bitmap.
 * The constructor registers a stream listener on the client group and starts the client's real
 * video. The listener keeps only this client's packets and passes them to decoderFrame, which
 * walks the buffer frame by frame. Each decoded frame posts message 0 to UIhandelr, which paints
 * the decoder's bitmap, scaled into mRectDes, on the constructing thread. surfaceDestroyed undoes
 * these steps and destroys the decoder.
 */
package www.glinkwin.com.glink.realvideo;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import www.glinkwin.com.glink.decoder.FFmpeg;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;

public class SYWRealVideoView extends SurfaceView  implements SurfaceHolder.Callback {

	boolean isExit = false;
	private SSUDPClient mClient;
	
	FFmpeg mDecoder;
	
	public int mScreenWidth,mScreenHeight;
	
	SurfaceHolder holder;
	private Rect mRectSrc,mRectDes;
    private Boolean findidr;

    public SYWRealVideoView(Context context,SSUDPClient client,int w,int h ) {
        super(context);
        detectOpenGLES20(context);
        // Starts at 1280x720; the rectangles use these sizes until the decoder reports a
        // resolution change.
        mDecoder = new FFmpeg(1280,720);
        mClient = client;
        mScreenWidth=w;
        mScreenHeight=h;
        
        mRectSrc = new Rect(0,0,mDecoder.videow,mDecoder.videoh);
        mRectDes = new Rect();
        
        // Computes the destination rectangle before any frame arrives.
        viewAdjust(w,h);

    	holder = getHolder();
    	holder.addCallback(this);
    	
    	findidr=true;
    	UIhandelr=new Handler(){   
    	    @Override   
    	    public void handleMessage(Message msg) {  

    	    	switch (msg.what) {
	    		case 0:
		    		if(!isExit){
		    			// lockCanvas returns null while the surface is unavailable, and the frame
		    			// is then skipped.
		    			Canvas canvas = holder.lockCanvas(null);
		    			if (null != canvas) {
		    	    		Paint p=new Paint();
		    	    		if(null!=p){
		    	    			p.setAntiAlias(true);
		    	    			p.setStyle(Paint.Style.FILL);
		    	    			if(mDecoder.bitmap!=null)canvas.drawBitmap(mDecoder.bitmap, mRectSrc, mRectDes, p);
		    	            }
		    	    		holder.unlockCanvasAndPost(canvas);
	    	            }   
		    		}
			    	break;
	    		default:
    	    	}
    	    super.handleMessage(msg);   
    	    }   
    	       };  
    	handler = null;  
    	
        SSUDPClientGroup.getInstance().addOnStreamRecvedListener(mOnStreamRecvedListener);
        
        mClient.realVideoStart();        
        
    }
    
    public static boolean detectOpenGLES20(Context context) {
    	ActivityManager am =
    	(ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
    	ConfigurationInfo info = am.getDeviceConfigurationInfo();
    	Log.i("detectOpenGLES20", String.format("%x",info.reqGlEsVersion));
    	// reqGlEsVersion packs the major version in the upper 16 bits, so 0x20000 is version 2.0.
    	return (info.reqGlEsVersion >= 0x20000);
    }
    

    private Handler handler;
    private Handler UIhandelr;   
    

    @Override
    public void surfaceCreated(SurfaceHolder holder) {   	
        
    }  

    @Override  
    public void surfaceChanged(SurfaceHolder holder, int format, int width,  
            int height) {         	
    	
    }  

    @Override  
    public void surfaceDestroyed(SurfaceHolder holder) { 

        isExit = true;
        if(handler != null) mClient.unregisterMsgHandle(handler);
        SSUDPClientGroup.getInstance().removeOnStreamRecvedListener(mOnStreamRecvedListener);
        mClient.realVideoStop();
        // taken with the listener's lock, so a stream callback still running has left the decoder
        synchronized (mOnStreamRecvedListener) {
            mDecoder.destroy();
        }
        
    }  

    public void viewAdjust(int w,int h) { 
    
    	mRectSrc.right = mDecoder.videow;
    	mRectSrc.bottom = mDecoder.videoh;
    	
    	mScreenWidth = w;
    	mScreenHeight = h;
    	double scale;
    	// Example: a 1920x1080 landscape screen with 1280x720 video gives a scale of 1080/720 =
    	// 1.5 and a full-screen 1920x1080 rectangle. A 1080x1920 portrait screen gives 1080/1280 =
    	// 0.84375, so the rectangle is 1080x607 with its top at (1920-607)/2 = 656.
    	if(mScreenWidth>mScreenHeight){
    		scale = mScreenHeight/(double)mDecoder.videoh;
    	}else{
    		scale = mScreenWidth/(double)mDecoder.videow;
    	}
    	
    	int neww = (int)(mDecoder.videow*scale);
    	int newh = (int)(mDecoder.videoh*scale);
    	
    	mRectDes.left = (mScreenWidth-neww)/2;
    	mRectDes.top = (mScreenHeight-newh)/2;
    	mRectDes.right = mRectDes.left + neww;
    	mRectDes.bottom = mRectDes.top + newh;
    	    	
    }
    
    @Override  
    public void onConfigurationChanged(Configuration newConfig) {  
        super.onConfigurationChanged(newConfig);  
    }  
    
    private SSUDPClientGroup.OnStreamRecvedListener mOnStreamRecvedListener = new SSUDPClientGroup.OnStreamRecvedListener() {
		
		@Override
		public synchronized void OnStreamRecved(SSUDPClient client) {
			// the listener receives every client's streams; only this view's client is handled,
			// and nothing once the surface is destroyed
			if(client == null)return;
			if(client != mClient || isExit) return;
			
			// type 14 is decoded at once; 15 and 16 wait for the first key frame
			switch(client.stream.type){
	    	case 15:
	    	case 16:
		    	// When findidr is false, this falls through into case 14.
		    	if(findidr)return;				
	    	case 14:
	    		if(client.stream.length>0){
	    			findidr=false;	    		
		    		// The payload follows a 4-byte header, so the end offset passed is length+4.
		    		decoderFrame(client.stream.buffer, client.stream.length+4);
	    		}
	    		
	    		break;
	    	default:	    		
	    		;
	    	}
			
		}
        
	};
  
    
    /**
     * offs starts past the 4-byte header. Each decoder call returns the next offset in its low 24
     * bits, and the loop ends when that offset reaches lens; for example, 0x01000400 reports a
     * frame and moves to offset 1024. A result of -1 sets findidr, so types 15 and 16 are dropped
     * until a type 14 packet is decoded again.
     */
    private int decoderFrame(byte[] buffer,int lens){
    	int ret=0;
    	int dLen=0;
    	int offs = 4;
    	
        while(offs!=lens){
	    	dLen = mDecoder.decoder(buffer,offs,  lens);
	    	if(dLen==-1){
	    		findidr=true;    			
				break;
	    	}
	    	
	    	// high byte of the result flags a resolution change (0x02) or a decoded frame (0x01)
	    	if((dLen&0xff000000)==0x2000000){
	    		viewAdjust(mScreenWidth,mScreenHeight);
	    	}else if((dLen&0xff000000)==0x1000000){
	    		if(UIhandelr!=null)UIhandelr.sendEmptyMessage(0);
	    	}
	    	
	    	offs = dLen&0xffffff;
    	}
    	
    	return ret;
    }
    
    
    private int decoderStream(byte[] buffer){
    	int ret = 0;

    	// Reads the type from the first byte and the length through SSUDPClient.getStreamLength,
    	// then applies the same type filter as the listener.
    	int strmtype = buffer[0];
    	int lens = SSUDPClient.getStreamLength(buffer);

    	switch(strmtype){
    	case 15:
    	case 16:
	    	if(findidr)return 0;				
    	case 14:
    		if(lens>0){
    			findidr=false;
	    		decoderFrame(buffer,lens+4);
    		}
    		
    		break;
    	default:
    		return 0;
    	}
    	return ret;
    }
	   

    
}
