package www.glinkwin.com.glink.realvideo;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import www.glinkwin.com.glink.opengles.SYWGLFrameRenderer;
import www.glinkwin.com.glink.opengles.SYWSSUDPGLFrameRenderer;
import www.glinkwin.com.glink.ssudp.SSUDPClient;

/**
 * SYWRealVideoViewGL's live view (decoding, recording, photos, voice) drawn by SSUDP3DGLES
 * through SYWSSUDPGLFrameRenderer, as SYWAviGL does, with its 3D mode, drag and rotation.
 */
public class SYWRealVideoViewSSUDP3DGL extends SYWRealVideoViewGL {

	// set from the super constructor (newRenderer), so it has no initializer
	private SYWSSUDPGLFrameRenderer glRender3D;
	private long recordStartMs;

	/**
	 * The parent handler gets no messages: RealView reads what 0 as its ROI reply and what 1 as
	 * its clock tick, while SYWRealVideoViewGL would post what 0 for door info and what 1 for
	 * the picture size.
	 */
	public SYWRealVideoViewSSUDP3DGL(Context context, Handler handler, SSUDPClient client, int ssurfacewidth, int ssurfaceheight) {
		super(context, null, client, ssurfacewidth, ssurfaceheight);
	}

	/** The base view's frame updates and showEnable are passed on to the SSUDP3DGLES renderer. */
	@Override
	SYWGLFrameRenderer newRenderer(int w, int h) {
		glRender3D = new SYWSSUDPGLFrameRenderer(this, mDecoder.pobj, w, h);
		return new SYWGLFrameRenderer(this, w, h) {
			@Override
			public void onSurfaceCreated(GL10 gl, EGLConfig config) {
				glRender3D.onSurfaceCreated(gl, config);
			}

			@Override
			public void onSurfaceChanged(GL10 gl, int width, int height) {
				glRender3D.onSurfaceChanged(gl, width, height);
			}

			@Override
			public void onDrawFrame(GL10 gl) {
				glRender3D.showEnable = showEnable;
				glRender3D.onDrawFrame(gl);
			}

			@Override
			public void update(int w, int h) {
			}

			@Override
			public void update(byte[] y, byte[] u, byte[] v) {
				glRender3D.update(y, u, v);
			}
		};
	}

	@Override
	void viewMessage(Message msg) {
		switch (msg.what) {
			case SYWAviGL.SHOW_3D_MODE:
				glRender3D.setDrawMode(1);
				break;
			case SYWAviGL.SHOW_ORG_MODE:
				glRender3D.setDrawMode(0);
				break;
		}
	}

	public void touchMoved(float dtx, float dty) {
		glRender3D.touchMoved(dtx, dty);
	}

	public void setRotate(float dt) {
		glRender3D.setRotate(dt);
	}

	@Override
	public boolean fileRecorder(String fileName) {
		recordStartMs = System.currentTimeMillis();
		return super.fileRecorder(fileName);
	}

	/** Seconds since the recording began. */
	public long getRecordTimes() {
		return (System.currentTimeMillis() - recordStartMs) / 1000;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		super.surfaceDestroyed(holder);
		glRender3D.SurfaceDestroy();
	}
}
