/*
 * Draws two side-by-side vertical bars, each mapped linearly from its own min–max range onto the
 * view height minus margins. onSizeChanged stores the bounds that onDraw needs, setValues only
 * records the two values, and init prepares the paints from colour resources. The bar colours are
 * not loaded in the layout editor.
 */
package com.telbevex.as70xx;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * View drawing two vertical bars, each scaled to its own value range.
 *
 */

public class DualBarView extends View {
    /**
     * Pixel margins at the left/right and top/bottom edges, plus the gap between the two bars.
     */
    final float MARGINX = 15.0f;
    final float MARGINY = 5.0f;
    final float SPACE = 15.0f;

    // data
    float value1 = 0.0f;
    float value2 = 0.0f;

    // Y interval min and max
    float mMinimumValue1 = 0.f;
    /**
     * Each bar has its own range: value1 over 0..16383 and value2 over 0..40.
     */
    float mMaximumValue1 = 16383.0f;
    float mMinimumValue2 = 0.0f;
    float mMaximumValue2 = 40.f;

    // bounds the chart bounds on the dualbarview
    RectF mBounds;

    // Colors
    Paint chartbackgroundPaint;
    Paint borderPaint;
    Paint value1Paint;
    Paint value2Paint;

    Path path = new Path();

    public DualBarView(Context context) {
        super(context);
        init();
    }

    public DualBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * There are no child views to position, so layout does nothing.
     */
    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {}

    /**
     * Right and bottom are w-1 and h-1, so the border's far edges fall on the last pixel column
     * and row. onDraw needs this set before the first draw.
     */
    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) { mBounds = new RectF(0, 0, w-1, h-1); }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // paint the background
        canvas.drawRect(mBounds.left, mBounds.top, mBounds.right, mBounds.bottom, borderPaint);
        canvas.drawRect(1 + mBounds.left, mBounds.top+1, mBounds.right-1, mBounds.bottom-1, chartbackgroundPaint);

        // Example: a width of 201 gives bounds width 200 and barwidth (200 - 30 - 15) / 2 = 77.5.
        // With bounds height 110, 100 px are usable, so value2 = 20 on the 0..40 range sits 50 px
        // above bottom-MARGINY.
        float barwidth = (mBounds.width() - 2*MARGINX - SPACE) /2;
        float multYvalue1 = (mBounds.height() - 2*MARGINY) / (mMaximumValue1 - mMinimumValue1);
        float multYvalue2 = (mBounds.height() - 2*MARGINY) / (mMaximumValue2 - mMinimumValue2);
        float newYvalue1 = mBounds.bottom-MARGINY - ((value1-mMinimumValue1) * multYvalue1);
        float newYvalue2 = mBounds.bottom-MARGINY - ((value2-mMinimumValue2) * multYvalue2);


        // A value at or near its minimum would give a bar under 1 px, so its top is pinned 2 px
        // above the baseline and a thin bar always shows.
        if (newYvalue1 >= (mBounds.bottom-MARGINY- 1)) newYvalue1 = mBounds.bottom-MARGINY-2;
        if (newYvalue2 >= (mBounds.bottom-MARGINY- 1)) newYvalue2 = mBounds.bottom-MARGINY-2;

        canvas.drawRect(MARGINX, newYvalue1, MARGINX + barwidth, mBounds.bottom-MARGINY, value1Paint);
        canvas.drawRect(MARGINX + barwidth + SPACE, newYvalue2, MARGINX + barwidth + SPACE + barwidth, mBounds.bottom-MARGINY, value2Paint);
    }

    /**
     * Only stores the values; they appear on the next onDraw.
     */
    protected void setValues(float newvalue1, float newvalue2){
        value1 = newvalue1;
        value2 = newvalue2;
    }


    private void init() {

        value1Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Bar colours are not read from resources in the layout editor, while the background and
        // border colours are read in both cases.
        if(!isInEditMode()) {
            value1Paint.setColor(getResources().getColor(R.color.raw));
        }
        value1Paint.setStrokeWidth(3);

        value2Paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        if(!isInEditMode()) {
            value2Paint.setColor(getResources().getColor(R.color.bpm));
        }
        value2Paint.setStrokeWidth(3);

        chartbackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        chartbackgroundPaint.setStyle(Paint.Style.FILL);

        chartbackgroundPaint.setColor(getResources().getColor(R.color.chartbackground));

        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);

        borderPaint.setColor(getResources().getColor(R.color.border));
    }
}
