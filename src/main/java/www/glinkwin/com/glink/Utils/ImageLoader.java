package www.glinkwin.com.glink.Utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.concurrent.LinkedBlockingDeque;

/**
 * Loads local pictures into ImageViews: decoded on background threads, sampled down to the
 * view's size, kept in a memory cache. Each view is tagged with the path it waits for, so a
 * recycled view never gets a stale picture.
 */
public class ImageLoader {

	/** Order in which queued pictures are decoded: oldest request first, or newest first. */
	public enum Type {
		FIFO, LIFO
	}

	private static ImageLoader singleton = null;

	private final Type type;
	private final LinkedBlockingDeque<Runnable> tasks = new LinkedBlockingDeque<Runnable>();
	private final LruCache<String, Bitmap> cache;
	private final Handler uiHandler = new Handler(Looper.getMainLooper());

	/** The first call decides the number of threads and the order. */
	public static synchronized ImageLoader getInstance(int threads, Type type) {
		if (singleton == null) {
			singleton = new ImageLoader(threads, type);
		}
		return singleton;
	}

	private ImageLoader(int threads, Type type) {
		this.type = type;
		// An eighth of the heap, counted in KiB.
		int kib = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
		cache = new LruCache<String, Bitmap>(kib) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getByteCount() / 1024 + 1;
			}
		};
		for (int i = 0; i < Math.max(1, threads); i++) {
			Thread t = new Thread("ImageLoader-" + i) {
				@Override
				public void run() {
					while (true) {
						try {
							Runnable r = ImageLoader.this.type == Type.LIFO ? tasks.takeLast() : tasks.takeFirst();
							r.run();
						} catch (InterruptedException e) {
							return;
						} catch (RuntimeException e) {
							// a bad file must not stop the loader
						}
					}
				}
			};
			t.setDaemon(true);
			t.start();
		}
	}

	/** Shows the picture at path in imageView, now when cached, else when decoded. */
	public void loadImage(final String path, final ImageView imageView) {
		imageView.setTag(path);
		if (path == null) {
			imageView.setImageBitmap(null);
			return;
		}
		Bitmap bmp = cache.get(path);
		if (bmp != null) {
			imageView.setImageBitmap(bmp);
			return;
		}
		imageView.setImageBitmap(null);
		final int reqW = targetSize(imageView, true);
		final int reqH = targetSize(imageView, false);
		tasks.add(new Runnable() {
			@Override
			public void run() {
				if (!path.equals(imageView.getTag())) {
					return; // the view was rebound before its turn came
				}
				Bitmap b = cache.get(path);
				if (b == null) {
					b = decode(path, reqW, reqH);
					if (b == null) {
						return;
					}
					cache.put(path, b);
				}
				final Bitmap result = b;
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						if (path.equals(imageView.getTag())) {
							imageView.setImageBitmap(result);
						}
					}
				});
			}
		});
	}

	private static int targetSize(ImageView v, boolean width) {
		int size = width ? v.getWidth() : v.getHeight();
		ViewGroup.LayoutParams lp = v.getLayoutParams();
		if (size <= 0 && lp != null) {
			size = width ? lp.width : lp.height;
		}
		if (size <= 0) {
			size = width ? v.getMaxWidth() : v.getMaxHeight();
		}
		if (size <= 0 || size == Integer.MAX_VALUE) {
			size = v.getResources().getDisplayMetrics().widthPixels / 3;
		}
		return size;
	}

	private static Bitmap decode(String path, int reqW, int reqH) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			return null;
		}
		int sample = 1;
		while (opts.outWidth / (sample * 2) >= reqW && opts.outHeight / (sample * 2) >= reqH) {
			sample *= 2;
		}
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opts);
	}
}
