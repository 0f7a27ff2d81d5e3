package www.glinkwin.com.glink.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * ImageButton with a text drawn centred over its image, in a colour and at a size relative to the
 * button's smaller side (used for the weekday buttons).
 */
public class SYWImageButton extends ImageButton {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String text;
    private float textSizePercent = 0.35f;

    public SYWImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void setTextSizePercent(float percent) {
        textSizePercent = percent;
        invalidate();
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (text == null)
            return;
        int w = getWidth();
        int h = getHeight();
        paint.setTextSize(Math.min(w, h) * textSizePercent);
        Paint.FontMetrics fm = paint.getFontMetrics();
        canvas.drawText(text, w / 2f, h / 2f - (fm.ascent + fm.descent) / 2, paint);
    }
}
