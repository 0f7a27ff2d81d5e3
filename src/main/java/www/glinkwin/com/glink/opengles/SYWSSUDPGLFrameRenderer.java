/*
 * GLSurfaceView renderer that hands all GL work to the static methods of SSUDP3DGLES. Surface
 * create, change and destroy events forward to it, and each frame is drawn from the decoder handle
 * given at construction. Drawing happens only while showEnable is true. Callers signal a new frame
 * through update, which only asks the view to render, and touch, rotation and draw-mode calls pass
 * straight through.
 */
package www.glinkwin.com.glink.opengles;

import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import www.glinkwin.com.glink.ssudp.SSUDP3DGLES;

public class SYWSSUDPGLFrameRenderer implements GLSurfaceView.Renderer {

	private GLSurfaceView mTargetSurface;
	private ByteBuffer yBuffer;
	private ByteBuffer uBuffer;
	private ByteBuffer vBuffer;

	private int mScreenWidth, mScreenHeight;
	private int mVideoWidth, mVideoHeight;
	private int mDecoder;

	/**
	 * Starts false, so onDrawFrame draws nothing until a caller sets it; SurfaceDestroy clears it
	 * again.
	 */
	public boolean showEnable;

	public SYWSSUDPGLFrameRenderer(GLSurfaceView surface, int decoder, int w, int h)
	{
		mTargetSurface = surface;

		mScreenWidth = w;
		mScreenHeight = h;
		mDecoder = decoder;

	}
	public void setDrawMode(int mode)
	{
		SSUDP3DGLES.SetDrawMode(mode);
	}
	public void touchMoved(float dtx, float dty)
	{
		SSUDP3DGLES.touchMoved(dtx,dty);
	}
	public void setRotate(float dt)
	{
		SSUDP3DGLES.SetRotate(dt);
	}
	public void SurfaceDestroy()
	{
		// Cleared before the GL side is torn down, so later draw callbacks skip DrawFrame.
		showEnable = false;
		SSUDP3DGLES.SurfaceDestroy();
	}
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		SSUDP3DGLES.SurfaceCreated(0);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		SSUDP3DGLES.SurfaceChanged(width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// The picture comes from the decoder handle, not from any buffer held in this class.
		if(showEnable)
			SSUDP3DGLES.DrawFrame(mDecoder);
	}

	/**
	 * The plane arrays are not read; the call only requests a render, and the frame is then taken
	 * by handle in onDrawFrame.
	 */
	public void update(byte[] ydata,byte[] udata,byte[] vdata) 
	{		
		mTargetSurface.requestRender();
	}	
	public void update(int w,int h)
	{

	}

	public void updateState(int state)
	{

	}
}
