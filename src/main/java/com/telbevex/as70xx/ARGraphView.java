/*
 * Draws a line graph of an autoregression frequency response, read from a DataStorage that the
 * owner sets with setStorage. The view keeps its bounds from onSizeChanged. In onDraw it paints a
 * border and background, vertical grid lines every fifth column, horizontal lines every 0.5 units,
 * and then the curve scaled between mMinimum and mMaximum. The owner can change the value range
 * and the line colour, and the changes take effect at the next redraw. The static max and min
 * helpers return the extremes of a float array.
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
 * display autoregression frequency response as line graph
 */
public class ARGraphView extends View {
    RectF mBounds;
    final float MARGIN = 5.0f;

    float mMinimum, mMaximum;

    /**
     * Number of vertical grid sections; with 25 columns the step is 25 / 5 = 5 columns.
     */
    int xgridsegments;
    
    /**
     * Number of columns, MAXINDEX + 1 = 25, one per frequency response value.
     */
    int showlines;
    
    final int MAXINDEX = 24;
    
    int drawindex;
    
    // canvas drawing elements
    Paint linePaint;
    Paint gridPaint;
    Paint chartbackgroundPaint = new Paint();
    Paint borderPaint = new Paint();
    
    Path path;

    /**
     * Default storage, used until setStorage replaces it with the owner's instance.
     */
    DataStorage mDS = new DataStorage();

    public ARGraphView(Context context) {
        super(context);
        xgridsegments = 5;
        showlines = MAXINDEX + 1;
        drawindex = 0;
        mMinimum = 0.0f;
        mMaximum = 2.0f;
        path = new Path();
        init();
    }

    public ARGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        xgridsegments = 5;
        showlines = MAXINDEX + 1;
        drawindex = 0;
        mMinimum = 0.0f;
        mMaximum = 2.0f;
        path = new Path();
        init();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    /**
     * store new view bounds
     */
    @Override
    protected void onSizeChanged (int w, int h, int oldw, int oldh) {
        // The right and bottom edges are w-1 and h-1, so the border stroke lands on the last pixel
        // column and row. onDraw reads these bounds, so the view must have been given a size
        // before the first draw.
        mBounds = new RectF(0, 0, w-1, h-1);
    }

    /**
     * draw grid and frequency response
     * @param canvas - canvas to use for drawing
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        // draw border
        canvas.drawRect(mBounds.left, mBounds.top, mBounds.right, mBounds.bottom, borderPaint);

        // fill chart background
        canvas.drawRect(mBounds.left + 1, mBounds.top + 1, mBounds.right - 1, mBounds.bottom - 1, chartbackgroundPaint);
        
        // Pixels per unit of value. For example, a height of 210 with the default range 0 to 2
        // gives (210 - 10) / 2 = 100 pixels per unit.
        float multY = (mBounds.height()- (2 * MARGIN)) / (mMaximum - mMinimum);
        // Pixel width of one column. For example, a width of 260 gives (260 - 10) / 25 = 10
        // pixels.
        float deltaX = (mBounds.width()- 2 * MARGIN) / showlines;

        // draw vertical grid lines
        int lines;
        // With 25 columns and 5 sections, the lines fall at columns 5, 10, 15 and 20; the outer
        // edges are left to the border.
        for (lines = (showlines / xgridsegments); lines < showlines; lines += (showlines / xgridsegments) ) {
        	canvas.drawLine((MARGIN + (lines * deltaX)), mBounds.bottom - MARGIN - 0.0f, (MARGIN + (lines * deltaX)), mBounds.bottom - MARGIN - (mMaximum - mMinimum) * multY, gridPaint);
        }

        // draw horizontal grid lines
        double line;
        // Starting at the truncated minimum plus 0.5 puts the lines on half units; with the range
        // 0 to 2 they fall at 0.5, 1.0 and 1.5.
        for (line = ((int) mMinimum) + 0.5; line < mMaximum; line +=0.5 ) {
        	canvas.drawLine(MARGIN, mBounds.bottom - MARGIN - (int)((line - mMinimum) * multY), mBounds.width()- (2 * MARGIN), mBounds.bottom - MARGIN - (int)((line - mMinimum) * multY), gridPaint);
        }

        if (mDS.getFreqResponse() != null) {
            // The curve is drawn from right to left. The value at index 24 sits at the right edge,
            // and the loop then walks indices 23 down to 0, one column per step, so the response
            // array needs at least 25 entries.
            drawindex = MAXINDEX - 1;
            float oldX = mBounds.width() - 2 * MARGIN;
            float oldY = mBounds.bottom - MARGIN - ((float)mDS.getFreqResponse()[MAXINDEX] - mMinimum) * multY;
            float newX = oldX;
            for (lines = showlines; lines > 1; lines--) {
            	newX = newX - deltaX;

				float newFreqResp = (float)mDS.getFreqResponse()[drawindex];

				// check boundaries
				if (newFreqResp > mMaximum) newFreqResp = mMaximum;
				// Out-of-range values are clamped to the axis limits; for example, 2.7 is drawn at
				// the top when the maximum is 2.
				if (newFreqResp < mMinimum) newFreqResp = mMinimum;

				// skip drawing iff a value is missing
				if (mDS.getFreqResponse()[drawindex] >= 0) {
					float newY = mBounds.bottom - MARGIN - (newFreqResp - mMinimum) * multY;
					canvas.drawLine(oldX, oldY, newX, newY, linePaint);
					oldY = newY;
				}
				drawindex--; if (drawindex < 0) drawindex = MAXINDEX - 1;
                oldX = newX;
            }
        }


    }

    protected void setStorage(DataStorage newDS) {
        mDS = newDS;
    }
    
    protected void storeMinimum(float minimum) {
    	// set minimum for drawing
    	mMinimum = minimum;
    }

    protected void storeMaximum(float maximum) {
    	// set maximum for drawing
    	mMaximum = maximum;
    }
    
    protected void setLineColor(int color) {
    	// linePaint is created in init, which both constructors call, so it exists before any
    	// caller can reach this method.
    	linePaint.setColor(color);
    }

    private void init() {
    	// initialize canvas drawing elements
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (!isInEditMode()) {
            linePaint.setColor(getResources().getColor(R.color.bpm));
        }
        linePaint.setStrokeWidth(3.0f);

        gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (!isInEditMode()) {
        	gridPaint.setColor(getResources().getColor(R.color.grid));
        }
        gridPaint.setStrokeWidth(1.0f);
        
        chartbackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        chartbackgroundPaint.setStyle(Paint.Style.FILL);
        chartbackgroundPaint.setColor(getResources().getColor(R.color.chartbackground));
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(getResources().getColor(R.color.border));
    }

    /**
     * Returns -Float.MAX_VALUE for an empty array; a NaN entry never passes the comparison, so it
     * is never returned.
     */
    public static float max(float[] values) {
        // get maximum from array of values
        float mMaximum = -Float.MAX_VALUE;
        for (float d : values) {
            if (d > mMaximum) { mMaximum = d; }
        }
        return mMaximum;
    }

    /**
     * Returns Float.MAX_VALUE for an empty array; a NaN entry never passes the comparison, so it
     * is never returned.
     */
    public static float min(float[] values) {
        // get minimum from array of values
        float mMinimum = Float.MAX_VALUE;
        for (float d : values) {
            if (d < mMinimum) { mMinimum = d; }
        }
        return mMinimum;
    }
}
