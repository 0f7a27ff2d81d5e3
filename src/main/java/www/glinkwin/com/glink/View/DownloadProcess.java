package www.glinkwin.com.glink.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A transfer progress bar: the filled part is the percentage set by setProcess. The lists show
 * it only while a transfer runs (1..99).
 */
public class DownloadProcess extends View {
	private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint bar = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int percent = 0;

	public DownloadProcess(Context context, AttributeSet attrs) {
		super(context, attrs);
		track.setColor(Color.parseColor("#DDDDDD"));
		bar.setColor(Color.parseColor("#FF399DFA"));
	}

	/** percent is clamped to 0..100. */
	public void setProcess(int percent) {
		this.percent = Math.max(0, Math.min(100, percent));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int l = getPaddingLeft();
		int t = getPaddingTop();
		int r = getWidth() - getPaddingRight();
		int b = getHeight() - getPaddingBottom();
		if (r <= l || b <= t) {
			return;
		}
		canvas.drawRect(l, t, r, b, track);
		canvas.drawRect(l, t, l + (r - l) * percent / 100f, b, bar);
	}
}
