/*
 * Screen size is read from the given context's resources on each call; the singleton keeps no
 * state of its own.
 */
package www.glinkwin.com.glink.Utils;

import android.content.Context;

/** Screen size in pixels. */
public class FileController {
	private static FileController singleton = null;

	public static synchronized FileController getInstance() {
		if (singleton == null) {
			singleton = new FileController();
		}
		return singleton;
	}

	public int ScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public int ScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}
}
