/*
 * Frames arrive from a decoder thread through the two update methods and are drawn on the GL
 * thread by onDrawFrame. update(w, h) has to run first: it sizes the three direct plane buffers,
 * and update(y, u, v) ignores every frame until they exist. The plane buffers, the picture size
 * and hasFrame are shared between those threads and are read and written only while holding this
 * object's lock. onSurfaceCreated builds the shader program and three textures, and onDrawFrame
 * uploads each plane into its texture and draws one quad.
 */
package www.glinkwin.com.glink.opengles;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws I420 pictures with OpenGL ES 2.0: the three planes go into luminance textures and a
 * fragment shader converts them to RGB (BT.601). The picture keeps its aspect ratio, centred.
 */
public class SYWGLFrameRenderer implements GLSurfaceView.Renderer {

	private static final String VERTEX_SHADER =
			"attribute vec4 aPosition;\n"
			+ "attribute vec2 aTexCoord;\n"
			+ "varying vec2 vTexCoord;\n"
			+ "void main() {\n"
			+ "  gl_Position = aPosition;\n"
			+ "  vTexCoord = aTexCoord;\n"
			+ "}\n";
	/**
	 * Y is stretched from the 16..235 video range: a sample of 0.0625 (16/256) gives 0, black. U
	 * and V are centred on 0.5, so a mid-grey chroma sample adds no colour.
	 */
	private static final String FRAGMENT_SHADER =
			"precision mediump float;\n"
			+ "varying vec2 vTexCoord;\n"
			+ "uniform sampler2D tex_y;\n"
			+ "uniform sampler2D tex_u;\n"
			+ "uniform sampler2D tex_v;\n"
			+ "void main() {\n"
			+ "  float y = 1.164 * (texture2D(tex_y, vTexCoord).r - 0.0625);\n"
			+ "  float u = texture2D(tex_u, vTexCoord).r - 0.5;\n"
			+ "  float v = texture2D(tex_v, vTexCoord).r - 0.5;\n"
			+ "  gl_FragColor = vec4(y + 1.596 * v, y - 0.391 * u - 0.813 * v, y + 2.018 * u, 1.0);\n"
			+ "}\n";
	/** x, y, s, t for a triangle strip over the viewport; t = 0 is the first (top) row. */
	private static final float[] QUAD = {
			-1f, -1f, 0f, 1f,
			1f, -1f, 1f, 1f,
			-1f, 1f, 0f, 0f,
			1f, 1f, 1f, 0f };

	private GLSurfaceView mTargetSurface;
	private int mScreenWidth, mScreenHeight;
	private int mVideoWidth, mVideoHeight;
	private ByteBuffer yBuffer, uBuffer, vBuffer;
	private boolean hasFrame;
	private int program;
	private final int[] textures = new int[3];
	/**
	 * A direct buffer in native order is needed because glVertexAttribPointer reads client-side
	 * vertex arrays from it. put leaves the position at the end, so onDrawFrame sets it before
	 * each pointer call.
	 */
	private final FloatBuffer quad = ByteBuffer.allocateDirect(QUAD.length * 4)
			.order(ByteOrder.nativeOrder()).asFloatBuffer().put(QUAD);

	/** Nothing is drawn while false. */
	public boolean showEnable;

	public SYWGLFrameRenderer(GLSurfaceView surface, int screenWidth, int screenHeight) {
		mTargetSurface = surface;
		mScreenWidth = screenWidth;
		mScreenHeight = screenHeight;
	}

	/** Sets the picture size and reallocates the planes when it changed. */
	public synchronized void update(int w, int h) {
		// Sizes of zero or below are ignored, and an unchanged size keeps the current buffers and
		// frame.
		if (w <= 0 || h <= 0 || (w == mVideoWidth && h == mVideoHeight))
			return;
		mVideoWidth = w;
		mVideoHeight = h;
		yBuffer = ByteBuffer.allocateDirect(w * h);
		// Each chroma plane is a quarter of the luma plane, with odd sizes rounded down. For
		// example, 640x480 gives 307200 bytes of Y and 76800 bytes each of U and V.
		uBuffer = ByteBuffer.allocateDirect((w / 2) * (h / 2));
		vBuffer = ByteBuffer.allocateDirect((w / 2) * (h / 2));
		// No frame is drawn until planes of the new size have been copied.
		hasFrame = false;
	}

	/** Copies the I420 planes of one picture and asks for a redraw; short planes are ignored. */
	public void update(byte[] y, byte[] u, byte[] v) {
		synchronized (this) {
			// Longer arrays are accepted; just the first capacity() bytes of each are copied.
			if (yBuffer == null || y == null || u == null || v == null
					|| y.length < yBuffer.capacity() || u.length < uBuffer.capacity()
					|| v.length < vBuffer.capacity())
				return;
			yBuffer.clear();
			// Rewinding makes glTexImage2D read the plane from its first byte.
			yBuffer.put(y, 0, yBuffer.capacity()).position(0);
			uBuffer.clear();
			uBuffer.put(u, 0, uBuffer.capacity()).position(0);
			vBuffer.clear();
			vBuffer.put(v, 0, vBuffer.capacity()).position(0);
			hasFrame = true;
		}
		mTargetSurface.requestRender();
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
		GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
		GLES20.glLinkProgram(program);
		GLES20.glGenTextures(3, textures, 0);
		for (int t : textures) {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, t);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		}
		// Plane rows are not always a multiple of 4 bytes (a 642-wide picture has 321-byte chroma
		// rows), so unpacking is set to byte alignment.
		GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
		GLES20.glClearColor(0f, 0f, 0f, 1f);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		mScreenWidth = width;
		mScreenHeight = height;
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// The whole surface is cleared before the viewport is narrowed, which leaves black bars
		// around the picture.
		GLES20.glViewport(0, 0, mScreenWidth, mScreenHeight);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		synchronized (this) {
			if (!showEnable || !hasFrame)
				return;
			// letterbox: the largest rectangle of the picture's aspect ratio, centred
			int w = mScreenWidth, h = mScreenHeight;
			// The cross products are compared as long to avoid int overflow. For a 1920x1080
			// screen and 640x480 video, 921600 > 691200, so w = 1440 and the viewport starts at x
			// = 240.
			if ((long) w * mVideoHeight > (long) h * mVideoWidth)
				w = h * mVideoWidth / mVideoHeight;
			else
				h = w * mVideoHeight / mVideoWidth;
			GLES20.glViewport((mScreenWidth - w) / 2, (mScreenHeight - h) / 2, w, h);
			// Uploading while holding the lock keeps update from replacing a plane mid-copy.
			upload(0, yBuffer, mVideoWidth, mVideoHeight);
			upload(1, uBuffer, mVideoWidth / 2, mVideoHeight / 2);
			upload(2, vBuffer, mVideoWidth / 2, mVideoHeight / 2);
		}
		GLES20.glUseProgram(program);
		// Each sampler is bound to the texture unit its plane was uploaded to.
		GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "tex_y"), 0);
		GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "tex_u"), 1);
		GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "tex_v"), 2);
		int position = GLES20.glGetAttribLocation(program, "aPosition");
		int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
		quad.position(0);
		// The 16-byte stride skips the four floats of one vertex, and position 2 points the second
		// attribute at s, t.
		GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, quad);
		quad.position(2);
		GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, quad);
		GLES20.glEnableVertexAttribArray(position);
		GLES20.glEnableVertexAttribArray(texCoord);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	}

	private void upload(int unit, ByteBuffer plane, int w, int h) {
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[unit]);
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, w, h, 0,
				GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, plane);
	}

	private static int loadShader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		return shader;
	}
}
