package www.glinkwin.com.glink.ssudp;

/**
 * Static natives of the renderer in libssudp, which own all drawing state (one renderer at a time). Called by
 * SYWSSUDPGLFrameRenderer; the return values are informative only.
 */
public class SSUDP3DGLES {
	public static native int SurfaceCreated(int arg);
	public static native int SurfaceChanged(int w, int h);
	/** draws the last picture of a decoder handle (FFmpeg.pobj or SYWAviPlayer.getDecoder()); returns its picture count */
	public static native int DrawFrame(int decoder);
	/** 0 = original, 1 = 3D; returns the mode held, a negative mode only reads it */
	public static native int SetDrawMode(int mode);
	public static native int touchMoved(float dtx, float dty);
	/** angular speed per frame, 0 stops */
	public static native int SetRotate(float dt);
	/** called on the UI thread: marks the GL objects lost, makes no GL calls */
	public static native int SurfaceDestroy();

	static {
		System.loadLibrary("ssudp");
	}
}
