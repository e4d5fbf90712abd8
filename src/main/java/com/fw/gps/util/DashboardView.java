package com.fw.gps.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A dial: a 270-degree track with the part up to value (of max) drawn over it.
 */
public class DashboardView extends View {
	private float value, max = 100;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public DashboardView(Context context) {
		super(context);
	}

	public DashboardView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setValue(float value) {
		this.value = Math.max(0, Math.min(value, max));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = Math.min(getWidth(), getHeight()) / 10f;
		RectF r = new RectF(w, w, getWidth() - w, getHeight() - w);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(w);
		paint.setColor(Color.LTGRAY);
		canvas.drawArc(r, 135, 270, false, paint);
		paint.setColor(Color.rgb(248, 112, 26));
		canvas.drawArc(r, 135, 270 * value / max, false, paint);
	}
}
