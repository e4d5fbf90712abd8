/*
 * A view that draws a circle of `radius` pixels as a translucent blue disc with a solid 2-pixel
 * blue outline.
 */
package com.fw.gps.model;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class RingView extends View {
    private final Paint paint;
    private final Context context;
    public double radius; //当前地图级别的，定点半径的屏幕像素距离(像素)

    public RingView(Context context) {
        this(context, null);
    }

    public RingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Half the width is used for both x and y, so the circle is centred only when the view is
        // square.
        int width = getWidth() / 2;//view宽的一半 相当于圆心的x轴
        int r = (int) radius;
        paint.setARGB(0x40, 66, 97, 180);
        // The stroke is `radius` wide on a circle of radius r/2, so the paint spans from the
        // centre out to r. For example, radius 40 gives a translucent disc 40 px in radius.
        paint.setStrokeWidth((int) radius);
        canvas.drawCircle(width, width, r / 2, paint);
        paint.setARGB(0xff,66,97,180);
        paint.setStrokeWidth(2);
        canvas.drawCircle(width, width, r, paint);
        super.onDraw(canvas);
    }

}
