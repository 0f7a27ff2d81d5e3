/*
 * GL ES 2.0 surface that plays a recorded file. It opens the file in an SYWAviPlayer and draws it
 * through a frame renderer built on that player's decoder. Messages to UIhandelr drive the
 * renderer: message 0 marks a frame ready and enables drawing, and SHOW_3D_MODE or SHOW_ORG_MODE
 * set draw mode 1 or 0. Frame and time queries and seeking are passed to the player, while touch
 * deltas and rotation go to the renderer. Surface destruction stops drawing, sets isExit, waits
 * briefly, and then tears the renderer down.
 */
package www.glinkwin.com.glink.realvideo;

import android.content.Context;
import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.widget.RelativeLayout;

import www.glinkwin.com.glink.opengles.SYWSSUDPGLFrameRenderer;
import www.glinkwin.com.glink.player.SYWAviPlayer;

public class SYWAviGL extends GLSurfaceView{

	boolean isExit = false;
	public SYWAviPlayer mPlayer;
	public int mScreenWidth,mScreenHeight;
	
	private SYWSSUDPGLFrameRenderer glRender;
	
	private byte[] pcmbuf = new byte[1024];
	private short[] spcmbuf = new short[1024];
	private Handler handler;
	SurfaceHolder holder;
	public Handler UIhandelr;  
	private Handler mParentHandler;
	RelativeLayout mLayout;
    private boolean isProtrait;
    private int decoderFrameCnt;
    private int showFrameCnt;
    private boolean showVideo;
    private Boolean findidr;
    /**
     * These codes are what RealView3D sends to UIhandelr on a double tap.
     */
    public static final int SHOW_3D_MODE = 0x1889002;
    public static final int SHOW_ORG_MODE = 0x1889003;
    public static final int TOUCH_MOVE = 0x1889004;
        
    public SYWAviGL(Context context,Handler sendHandler,String filePath) {
        super(context);
        mParentHandler = sendHandler;
        // This constructor passes a file size of 0 to the player.
        init(filePath,0);        
        glRender.showEnable = true;
    }
    public SYWAviGL(Context context,Handler sendHandler,String filePath, long filesize) {
        super(context);
        mParentHandler = sendHandler;
        init(filePath,filesize);        
        glRender.showEnable = true;
    }
    public void setHandler(Handler sendHandler) {
    	mParentHandler = sendHandler;
    }
    
    private void init( String filePath, long filesize ) {
    	decoderFrameCnt = 0;
    	showFrameCnt    = 0;
    	showVideo       = false;
        // Has to come before setRenderer, which GLSurfaceView enforces.
        setEGLContextClientVersion(2);
        mPlayer = new SYWAviPlayer(filesize);               
        mPlayer.openFile(filePath);
        
        // The renderer reads frames from the player's decoder, so the file has to be opened first.
        glRender = new SYWSSUDPGLFrameRenderer(this,mPlayer.getDecoder(),0,0);
        setRenderer(glRender);
        
        holder = getHolder();
    	holder.addCallback(this);
    	
    	findidr=true;
    	// message runs on the thread that built this view, so the renderer flags are set from
    	// there.
    	UIhandelr=new Handler(){   
    	    @Override   
    	    public void handleMessage(Message msg) {  

    	    	message(msg);

    	    super.handleMessage(msg);   
    	    }   
    	       };  

    	handler = null;  

    }
    
    public int getTotalFrames() {
    	return mPlayer.getTotalFrames();
    }
    
    public int getCurFrames() {
    	return mPlayer.getCurFrames();
    }
    
    public int getCurTimes() {
    	return mPlayer.getCurTimes();
    }
    
    public int getTotalTimes() {
    	return mPlayer.getTotalTimes();
    }
    
    public int getValuedFrames() {
    	return mPlayer.getValuedFrames();
    }
    
    /**
     * Returns the player's seek result unchanged.
     */
    public int setCurFrames(int seekframes) {
    	return mPlayer.seekFrames(seekframes);
    }
    
    private void message(Message msg) {

			switch (msg.what) {

				case 0:
		    		// Once isExit is set, late frame messages no longer enable drawing again.
		    		if(!isExit){
		    			glRender.showEnable = true;
		    		    decoderFrameCnt++;
		    			showVideo = true;
		    		}
			    	break;
				case SHOW_3D_MODE:
					  glRender.setDrawMode(1);
					break;
				case SHOW_ORG_MODE:
					  glRender.setDrawMode(0);
					break;
				default:

			}
        
     	    	
    }
    public void touchMoved(float dtx,float dty){
    	glRender.touchMoved(dtx, dty);
    }
    
    public void setRotate(float dt){
    	glRender.setRotate(dt);
    }

    void delayms(int ms){
        try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}    	
    }
    

    @Override  
    public void surfaceDestroyed(SurfaceHolder holder) { 

    	// Order matters: drawing stops and isExit blocks frame messages, 100 ms of sleep lets a
    	// frame in progress finish, and only then are the renderer's resources freed, before the
    	// base class handles the surface loss.
    	glRender.showEnable = false;
        isExit = true;
        try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
        glRender.SurfaceDestroy();
        
        super.surfaceDestroyed(holder);
        
    }  
    public void SaveImage(String pathname) {
    	
    }
    
    public void viewAdjust(int w,int h) {
    	if(isExit)return;
    }
    
    @Override  
    public void onConfigurationChanged(Configuration newConfig) {  
        super.onConfigurationChanged(newConfig);  
 
    }  
    


}
