package www.glinkwin.com.glink.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import www.glinkwin.com.glink.ui.FilePathManager;

/** Device covers and gallery pictures. */
public class BitmapUtils {
	private static final String TAG = "BitmapUtils";

	/** Largest side of a decoded gallery picture, before the caller scales it to a cover. */
	private static final int MAX_SIDE = 1280;

	/** Bitmaps decoded here; only these are ever recycled (resource bitmaps are shared). */
	private static final Set<Bitmap> decoded = Collections.newSetFromMap(new WeakHashMap<Bitmap, Boolean>());
	/** The background bitmap each view had at its last ReleaseImgResource. */
	private static final Map<View, Bitmap> lastBackground = new WeakHashMap<View, Bitmap>();

	/** The cover at path, or null when there is no such picture. */
	public static Bitmap getDeviceCover(String path) {
		if (path == null || !new File(path).isFile()) {
			return null;
		}
		Bitmap bmp = BitmapFactory.decodeFile(path);
		if (bmp != null) {
			synchronized (decoded) {
				decoded.add(bmp);
			}
		}
		return bmp;
	}

	/**
	 * Call after giving v a new background: recycles the bitmap v showed before, when this class
	 * decoded it. The current background is never recycled.
	 */
	public static void ReleaseImgResource(View v) {
		if (v == null) {
			return;
		}
		Bitmap current = null;
		Drawable bg = v.getBackground();
		if (bg instanceof BitmapDrawable) {
			current = ((BitmapDrawable) bg).getBitmap();
		}
		synchronized (decoded) {
			Bitmap previous = lastBackground.put(v, current);
			if (previous != null && previous != current && decoded.remove(previous) && !previous.isRecycled()) {
				previous.recycle();
			}
		}
	}

	/** The picture at uri, downsampled so no side exceeds about 1280 px; a grey picture if it can't be read. */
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
		} catch (RuntimeException e) {
			Log.e(TAG, "getBitmap " + uri, e);
		}
		if (bmp == null || bmp.getWidth() <= 0 || bmp.getHeight() <= 0) {
			bmp = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
			bmp.eraseColor(Color.GRAY);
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
	 * Keeps a copy of a cover as JPEG under its name (unsafe file name characters become '_') in
	 * FilePathManager's database folder. The cover the screens read is the device's face.jpg.
	 */
	public static void saveDeviceCover(String name, Bitmap bitmap) {
		if (name == null || bitmap == null || FilePathManager.pathname == null) {
			return;
		}
		File dir = new File(FilePathManager.pathname + "/database");
		dir.mkdirs();
		File f = new File(dir, name.replaceAll("[\\\\/:*?\"<>|]", "_") + ".jpg");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(f);
			if (!bitmap.isRecycled()) {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
		} catch (IOException e) {
			Log.e(TAG, "saveDeviceCover " + f, e);
		} catch (RuntimeException e) {
			// The screen may recycle the bitmap while this runs on its own thread.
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
