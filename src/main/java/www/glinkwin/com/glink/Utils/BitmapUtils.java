package www.glinkwin.com.glink.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import www.glinkwin.com.glink.ui.FilePathManager;

/** Device covers and gallery pictures. */
public class BitmapUtils {
	private static final String TAG = "BitmapUtils";

	/** Largest side of a decoded gallery picture, before the caller scales it to a cover. */
	private static final int MAX_SIDE = 1280;

	/** The cover at path, or null when there is no such picture. */
	public static Bitmap getDeviceCover(String path) {
		if (path == null || !new File(path).isFile()) {
			return null;
		}
		return BitmapFactory.decodeFile(path);
	}

	/** Call after giving v a new background. Recycles nothing, so v's background stays usable. */
	public static void ReleaseImgResource(View v) {
	}

	/** The picture at uri, downsampled so no side exceeds about 1280 px; null if it can't be read. */
	public static Bitmap getBitmap(Context context, Uri uri) {
		Bitmap bmp = null;
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			decode(context, uri, opts);
			int sample = 1;
			while (opts.outWidth / sample > MAX_SIDE || opts.outHeight / sample > MAX_SIDE) {
				sample *= 2;
			}
			opts = new BitmapFactory.Options();
			opts.inSampleSize = sample;
			bmp = decode(context, uri, opts);
		} catch (IOException e) {
			Log.e(TAG, "getBitmap " + uri, e);
		}
		return bmp;
	}

	private static Bitmap decode(Context context, Uri uri, BitmapFactory.Options opts) throws IOException {
		InputStream in = context.getContentResolver().openInputStream(uri);
		if (in == null) {
			return null;
		}
		try {
			return BitmapFactory.decodeStream(in, null, opts);
		} finally {
			in.close();
		}
	}

	/**
	 * Keeps a copy of a cover as JPEG under its name in FilePathManager's database folder. The
	 * cover the screens read is the device's face.jpg.
	 */
	public static void saveDeviceCover(String name, Bitmap bitmap) {
		if (name == null || bitmap == null || FilePathManager.pathname == null) {
			return;
		}
		File dir = new File(FilePathManager.pathname + "/database");
		dir.mkdirs();
		File f = new File(dir, name + ".jpg");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(f);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			Log.e(TAG, "saveDeviceCover " + f, e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
