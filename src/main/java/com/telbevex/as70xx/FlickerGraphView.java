/*
 * Draws a bar chart of PPI differences taken from a DataStorage's circular buffers. onSizeChanged
 * derives the pixel scale and slot widths, and onDraw uses them to walk the buffer backward from
 * the storage's current index, drawing right to left. Each bar rises or falls from a zero line and
 * gets a marker at its tip. The storage can be replaced through setStorage.
 */
package com.telbevex.as70xx;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class FlickerGraphView extends View {
    final float MARGIN = 5;
    RectF mBounds;
    Paint chartbackgroundPaint = new Paint();
    Paint borderPaint = new Paint();
    Paint linePaint;
    Paint rawPaint;
    Paint gridPaint;
    float deltaX;
    float widthX;
    float multY;
    DataStorage myDS = new DataStorage();
    /**
     * Half the vertical range in ms: differences from -100 to +100 fill the height between the
     * margins.
     */
    float mMaximumDelta = 100;
    int drawindex = 0;

    public FlickerGraphView(Context context) {
        super(context);
        init();
    }

    public FlickerGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        mBounds = new RectF(0, 0, w-1, h-1);
        // Pixels per ms. For h = 211 the bounds are 210 high, so multY = (210 - 10) / 200 = 1.
        multY = (mBounds.height() - 2 * MARGIN) / (2 * mMaximumDelta);

        // One slot for each of the DIFF_CHUNKS bars that onDraw steps through, so the bars span the
        // width. Each bar is a quarter of its slot.
        deltaX = (mBounds.width()-2*MARGIN) / myDS.DIFF_CHUNKS;
        widthX = deltaX / 4;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // mBounds is only set in onSizeChanged, so nothing is drawn until the view has a size.
        if(mBounds != null)
        {
            canvas.drawRect(mBounds.left, mBounds.top, mBounds.right, mBounds.bottom, borderPaint);
            canvas.drawRect(mBounds.left + 1, mBounds.top + 1, mBounds.right - 1, mBounds.bottom - 1, chartbackgroundPaint);

            // draw the horizontal grid lines at -50, 0, +50
            for(float baseline = -1 * mMaximumDelta + 50; baseline < mMaximumDelta; baseline +=  50)
                canvas.drawLine(MARGIN, mBounds.bottom - (mMaximumDelta + baseline)*multY, mBounds.width() - 2 * MARGIN, mBounds.bottom - (mMaximumDelta + baseline)*multY, gridPaint);

            drawindex = myDS.getPrvppiIndex();
            // Y of the zero-difference line. With bottom 210 and multY 1 it is 110, so a
            // difference of 30 ms reaches up to y = 80.
            float basey = mBounds.bottom - mMaximumDelta*multY;
            float newX = mBounds.width() - MARGIN - 2 * widthX;
            // Reads the buffer newest first from the storage's index and wraps from 0 back to the
            // last slot, so the newest value lands at the right edge.
            for(int i = myDS.DIFF_CHUNKS-1; i >= 0; --i)
            {
                // Entries with a negative PPI are skipped but still take up a slot, which leaves a
                // gap in the chart.
                if(myDS.getPRVPPIs()[drawindex] >= 0) {
                    float newY = myDS.getDiffPPIs()[drawindex]*multY;
                  // Swapping the edges for negative differences keeps the rectangle's top above
                  // its bottom.
                  if(newY > 0)
                      canvas.drawRect(newX - widthX, basey - newY, newX, basey, rawPaint);
                  else
                      canvas.drawRect(newX - widthX, basey, newX, basey - newY, rawPaint);

                    // The marker is 4 px tall and three bar widths wide, centred vertically on the
                    // bar's tip.
                    canvas.drawRect(newX - 2 * widthX, basey - newY - 2, newX + widthX, basey - newY + 2, linePaint);
                }
                newX -= deltaX;
                --drawindex;
                if(drawindex < 0) drawindex = myDS.DIFF_CHUNKS-1;
            }
        }
    }

    protected void setStorage(DataStorage newHGS) {
        myDS = newHGS;
    }

    protected void setLineColor(int newColor) {
        linePaint.setColor(newColor);
    }

    protected void setRawColor(int newColor) {
        rawPaint.setColor(newColor);
    }

    private void init() {
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // In the layout editor the line, raw and grid colours are not loaded, so these paints keep
        // their default colour.
        if(!isInEditMode())
            linePaint.setColor(getResources().getColor(R.color.bpm));
        linePaint.setStrokeWidth(1);
        rawPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if(!isInEditMode())
            rawPaint.setColor(getResources().getColor(R.color.raw));
        rawPaint.setStrokeWidth(1);
        gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if(!isInEditMode()) {
            gridPaint.setColor(getResources().getColor(R.color.grid));
        }
        gridPaint.setStrokeWidth(1);

        chartbackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        chartbackgroundPaint.setStyle(Paint.Style.FILL);
        chartbackgroundPaint.setColor(getResources().getColor(R.color.chartbackground));

        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(getResources().getColor(R.color.border));

    }
}
