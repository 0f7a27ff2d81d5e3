package www.glinkwin.com.glink.Utils;

import android.app.Activity;
import android.graphics.Color;
import android.view.Window;
import android.view.WindowManager;

public class WindowStyleUtils {

	/**
	 * Paints the status bar in color ("#RRGGBB" or "#AARRGGBB"). hideKeyboard keeps the soft
	 * keyboard closed when the screen opens, for screens whose first view is a filled-in text
	 * field (the device settings).
	 */
	public static void setWindowStyle(Activity activity, boolean hideKeyboard, String color) {
		Window window = activity.getWindow();
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(Color.parseColor(color));
		if (hideKeyboard) {
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
	}
}
