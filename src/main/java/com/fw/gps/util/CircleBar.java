/*
 * Draws a square ring gauge with a number and a caption centred inside it. update stores the
 * target value and starts BarAnimation, whose applyTransformation sets the arc sweep and the shown
 * number for each frame and then calls postInvalidate. onDraw paints a grey ring, then a dark
 * ring, then a coloured arc starting at the top, and puts the two text lines below the centre.
 * onMeasure makes the view square and scales every stroke, text size and baseline from a 500px
 * layout through Textscale.
 */
package com.fw.gps.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.text.DecimalFormat;

public class CircleBar extends View {
    // 圆弧的宽度
    private float circleStrokeWidth;
    private float pressExtraStrokeWidth;


    private Paint mColorWheelPaint;
    private Paint mColorWheelPaintCentre;
    private Paint mDefaultWheelPaint;
    private RectF mColorWheelRectangle = new RectF();

    private float mSweepAnglePer;
    private Paint mTextNum;

    private float num;
    /**
     * The value at which the arc closes a full circle; num 3000 against the default 6000 sweeps
     * 180 degrees.
     */
    private float maxNum = 6000;
    private float numNow;

    private float num_y;
    private DecimalFormat fnum = new DecimalFormat("#.0");
    String unit_a = "";
    private Paint mTextUnit_b;
    private float unit_b_y;
    String unit_b = "";
    private BarAnimation anim;


    public CircleBar(Context context) {
        super(context);
        init(null, 0);
    }

    public CircleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public CircleBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {

        // 圆形颜色
        mColorWheelPaint = new Paint();
        mColorWheelPaint.setColor(Color.rgb(163, 245, 55));
        mColorWheelPaint.setStyle(Paint.Style.STROKE);
        mColorWheelPaint.setStrokeCap(Paint.Cap.ROUND);
        mColorWheelPaint.setAntiAlias(true);

        // 圆形颜色
        mColorWheelPaintCentre = new Paint();
        mColorWheelPaintCentre.setColor(Color.rgb(47, 51, 62));
        mColorWheelPaintCentre.setStyle(Paint.Style.STROKE);
        mColorWheelPaintCentre.setStrokeCap(Paint.Cap.ROUND);
        mColorWheelPaintCentre.setAntiAlias(true);

        // 设置默认的圆形颜色
        mDefaultWheelPaint = new Paint();
        mDefaultWheelPaint.setColor(Color.rgb(127, 127, 127));
        mDefaultWheelPaint.setStyle(Paint.Style.STROKE);
        mDefaultWheelPaint.setStrokeCap(Paint.Cap.ROUND);
        mDefaultWheelPaint.setAntiAlias(true);

        // 中间数字字体
        mTextNum = new Paint();
        mTextNum.setAntiAlias(true);
        mTextNum.setColor(Color.rgb(163, 245, 55));

        // 底部文字字体
        mTextUnit_b = new Paint();
        mTextUnit_b.setAntiAlias(true);
        mTextUnit_b.setColor(Color.WHITE);
        anim = new BarAnimation();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // 画条
        canvas.drawArc(mColorWheelRectangle, 0, 359, false, mDefaultWheelPaint);
        canvas.drawArc(mColorWheelRectangle, 0, 359, false, mColorWheelPaintCentre);
        // On a Canvas 0 degrees points right and angles grow clockwise, so 270 starts the arc at
        // the top.
        canvas.drawArc(mColorWheelRectangle, 270, mSweepAnglePer, false, mColorWheelPaint);
        // 画字
        canvas.drawText(numNow + unit_a,
                mColorWheelRectangle.centerX() - mTextNum.measureText(numNow + unit_a) / 2, num_y, mTextNum);
        canvas.drawText(unit_b, mColorWheelRectangle.centerX()
                - mTextUnit_b.measureText(unit_b) / 2, unit_b_y, mTextUnit_b);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int h = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        int w = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);

        // Square view sized to the smaller side; all dimensions scale from a 500px design
        int t = Math.min(w, h);
        setMeasuredDimension(t, t);

        // With t = 300 the stroke is 40 / 500 * 300 = 24 and the extra is 1.2, so the ring's
        // bounds run from 25.2 to 274.8 and half the stroke stays inside the view.
        circleStrokeWidth = Textscale(40, t);
        pressExtraStrokeWidth = Textscale(2, t);
        mColorWheelRectangle.set(circleStrokeWidth + pressExtraStrokeWidth, circleStrokeWidth + pressExtraStrokeWidth,
                t - circleStrokeWidth - pressExtraStrokeWidth, t - circleStrokeWidth - pressExtraStrokeWidth);

        mTextNum.setTextSize(Textscale(80, t));
        mTextUnit_b.setTextSize(Textscale(50, t));

        // Baselines scale too: with t = 300 the number sits at y = 150 and the caption at y = 198.
        num_y = Textscale(250, t);
        unit_b_y = Textscale(330, t);

        mColorWheelPaint.setStrokeWidth(circleStrokeWidth);

        mColorWheelPaintCentre.setStrokeWidth(circleStrokeWidth);
        // The grey ring is drawn a little thinner, with a grey shadow whose radius also scales
        // with t.
        mDefaultWheelPaint.setStrokeWidth(circleStrokeWidth - Textscale(2, t));
        mDefaultWheelPaint.setShadowLayer(Textscale(10, t), 0, 0, Color.rgb(127, 127, 127));
    }

    public void update(float num, int time) {
        this.num = num;
        anim.setDuration(time);
        // startAnimation restarts from time 0, so each update grows the arc from empty up to the
        // new value.
        startAnimation(anim);
    }

    public void setMaxNum(float maxNum) {
        this.maxNum = maxNum;
    }

    public void setUnitA(String unit_a) {
        this.unit_a = unit_a;
    }

    public void setUnitB(String unit_b) {
        this.unit_b = unit_b;
    }

    /**
     * Only the arc and both text paints change; the grey and dark rings keep their colours.
     */
    public void setColor(int r, int g, int b) {
        mColorWheelPaint.setColor(Color.rgb(r, g, b));
        mTextNum.setColor(Color.rgb(r, g, b));
        mTextUnit_b.setColor(Color.rgb(r, g, b));
    }

    public class BarAnimation extends Animation {

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            // Frames before the end use a truncated value, for example num 3000 at 0.5 gives a
            // sweep of 90 and 1500. The last frame uses num exactly, so the text ends on the true
            // value.
            if (interpolatedTime < 1.0f) {
                mSweepAnglePer = num * interpolatedTime * 360 / maxNum;
                numNow = (int) (num * interpolatedTime);
            } else {
                mSweepAnglePer = num * 360 / maxNum;
                numNow = num;
            }
            postInvalidate();
        }

    }

    public void setAnimationTime(int animationTime) {
        // The duration scales with the fill fraction, for example 2000 with num 3000 of 6000 gives
        // 1000 ms. update replaces it with its own time, and before any update num is 0, giving
        // zero.
        anim.setDuration((int) (animationTime * num / maxNum));
    }

    public float Textscale(float size, float t) {
        return size / 500 * t;
    }
}
