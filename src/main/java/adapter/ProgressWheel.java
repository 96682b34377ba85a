/*
 * Draws a 270-degree amber arc inside the padding and keeps requesting frames while visible, so
 * the start angle is recomputed from the clock on every draw.
 */
package adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

// A spinner: an arc that turns once a second while the view is shown.
public class ProgressWheel extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF bounds = new RectF();

	public ProgressWheel(Context context) {
		this(context, null);
	}

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
		paint.setColor(Color.parseColor("#FFC107"));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Insetting by half the stroke width keeps the stroke inside the padded area instead of
		// clipping it at the edges.
		float half = paint.getStrokeWidth() / 2;
		bounds.set(getPaddingLeft() + half, getPaddingTop() + half,
				getWidth() - getPaddingRight() - half, getHeight() - getPaddingBottom() - half);
		// Example: at an uptime of 12250 ms the remainder is 250, which gives a start angle of 90
		// degrees; the arc makes one full turn every 1000 ms.
		float angle = (SystemClock.uptimeMillis() % 1000) * 360f / 1000;
		canvas.drawArc(bounds, angle, 270, false, paint);
		if (getVisibility() == VISIBLE) postInvalidateOnAnimation();
	}
}
