package adapter;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

// A TypefaceSpan that applies a given Typeface (e.g. one loaded from assets).
public class CustomTypefaceSpan extends TypefaceSpan {

	private final Typeface newType;

	public CustomTypefaceSpan(String family, Typeface type) {
		super(family);
		newType = type;
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		apply(ds, newType);
	}

	@Override
	public void updateMeasureState(TextPaint paint) {
		apply(paint, newType);
	}

	// Keeps a bold or italic style the new typeface lacks by faking it.
	private static void apply(Paint paint, Typeface tf) {
		Typeface old = paint.getTypeface();
		int fake = (old == null ? 0 : old.getStyle()) & ~tf.getStyle();
		if ((fake & Typeface.BOLD) != 0) paint.setFakeBoldText(true);
		if ((fake & Typeface.ITALIC) != 0) paint.setTextSkewX(-0.25f);
		paint.setTypeface(tf);
	}
}
