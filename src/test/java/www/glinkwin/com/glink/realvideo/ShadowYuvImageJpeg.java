/*
 * Converts a YuvImage's NV21 data to RGB over the requested rectangle and writes it as a JPEG with
 * ImageIO, so saved photos hold the decoded picture. quality is not used, and the result is
 * ImageIO's.
 */
package www.glinkwin.com.glink.realvideo;

import android.graphics.Rect;
import android.graphics.YuvImage;
import java.awt.image.BufferedImage;
import java.io.OutputStream;
import javax.imageio.ImageIO;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/** Test-side NV21 JPEG encoder: Robolectric's YuvImage.compressToJpeg writes nothing. */
@Implements(YuvImage.class)
public class ShadowYuvImageJpeg {
	@RealObject private YuvImage real;

	@Implementation
	protected boolean compressToJpeg(Rect r, int quality, OutputStream out) throws Exception {
		byte[] d = real.getYuvData();
		int w = real.getWidth(), c0 = w * real.getHeight();
		BufferedImage img = new BufferedImage(r.width(), r.height(), BufferedImage.TYPE_INT_RGB);
		for (int y = r.top; y < r.bottom; y++)
			for (int x = r.left; x < r.right; x++) {
				// NV21 stores V,U pairs after the w×h luma plane, one pair per 2×2 block: row y/2
				// at the even column x & ~1.
				int c = c0 + y / 2 * w + (x & ~1);
				// BT.601 video-range YUV to RGB, with cl rounding and clamping each channel to
				// 0..255.
				float l = 1.164f * ((d[y * w + x] & 0xff) - 16), v = (d[c] & 0xff) - 128, u = (d[c + 1] & 0xff) - 128;
				img.setRGB(x - r.left, y - r.top, cl(l + 1.596f * v) << 16 | cl(l - 0.391f * u - 0.813f * v) << 8 | cl(l + 2.018f * u));
			}
		return ImageIO.write(img, "jpg", out);
	}

	private static int cl(float f) {
		return Math.max(0, Math.min(255, Math.round(f)));
	}
}
