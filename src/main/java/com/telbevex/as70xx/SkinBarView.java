/*
 * Draws up to two horizontal bars for two readings, the first growing rightwards from the left
 * edge and the second leftwards from the right edge. A value of -1 or less hides that bar. When
 * both are shown each gets half the width on its own background; when only one is shown it gets
 * the full width. setValues stores the readings for the next onDraw.
 */
package com.telbevex.as70xx;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class SkinBarView extends View {

	final float MARGINX = 5;
	final float MARGINY = 8;
	final float SPACE = 10;
	RectF mBounds;

	Paint chartbackgroundPaint;

	Paint value1Paint, value2Paint, borderPaint;

	float value1 = 0;
	float value2 = 0;

	/**
	 * Both readings are scaled over 0 to 16384 by default.
	 */
	float mMinimumValue1 = 0;
	float mMaximumValue1 = 16384;
	float mMinimumValue2 = 0;
	float mMaximumValue2 = 16384;

	public SkinBarView(Context context) {
		super(context);
		init();
	}

	public SkinBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	Path path = new Path();

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {

	}

	/**
	 * Sets mBounds, which onDraw needs, so a size change must come before the first draw.
	 */
	protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
		mBounds = new RectF(0, 0, xNew - 1, yNew - 1);
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawRect(mBounds.left, mBounds.top, mBounds.right, mBounds.bottom, borderPaint);
		float multXvalue1 = 0;
		float multXvalue2 = 0;
		final float barheight = mBounds.height() - MARGINY * 2;
		float newXvalue1;
		float newXvalue2;
		float midpointX = (mBounds.left + mBounds.right) / 2f;
		// Both visible: each half is (width/2 - 10) pixels long, so with a 210-pixel width 8192
		// reaches x = 5 + 8192 * 95/16384 = 52.5 from the left.
		if ((value1 > -1)&&(value2 > -1)) {
			// Draw background
			canvas.drawRect(mBounds.left + 1, mBounds.top + 1, midpointX - 1, mBounds.bottom - 1, chartbackgroundPaint);
			canvas.drawRect(midpointX + 1, mBounds.top + 1, mBounds.right - 1, mBounds.bottom - 1, chartbackgroundPaint);
			// Scale x
			multXvalue1 = (mBounds.width() /2f - MARGINX - MARGINX) / (mMaximumValue1 - mMinimumValue1);
			multXvalue2 = (mBounds.width() /2f - MARGINX - MARGINX) / (mMaximumValue2 - mMinimumValue2);
		} else if (value1 > -1) {
			// Draw background
			canvas.drawRect(mBounds.left + 1, mBounds.top + 1, mBounds.right - 1, mBounds.bottom - 1, chartbackgroundPaint);
			// Scale x
			multXvalue1 = (mBounds.width() - MARGINX * 2) / (mMaximumValue1 - mMinimumValue1);
		}
		else if (value2 > -1) {
			// Draw background
			canvas.drawRect(mBounds.left + 1, mBounds.top + 1, mBounds.right - 1, mBounds.bottom - 1, chartbackgroundPaint);
			// Scale x
			multXvalue2 = (mBounds.width() - MARGINX * 2) / (mMaximumValue2 - mMinimumValue2);
		}

		// When a bar is hidden its multiplier stays 0, so its end is just the margin edge and it
		// is not drawn below; if both are hidden only the border is drawn.
		newXvalue1 = mBounds.left + MARGINX + (value1 - mMinimumValue1) * multXvalue1;
		// The second bar is measured from the right edge inwards; alone at width 210, 8192 ends at
		// x = 210 - 5 - 100 = 105.
		newXvalue2 = mBounds.right - MARGINX - (value2 - mMinimumValue2) * multXvalue2;
		// Draw 1
		final float yValue = mBounds.top + MARGINY;
		if (value1 > -1) {
			canvas.drawRect(mBounds.left + MARGINX, yValue, newXvalue1, yValue + barheight, value1Paint);
		}
		// Draw 2
		if (value2 > -1) {
			canvas.drawRect(newXvalue2, yValue, mBounds.right - MARGINX, yValue + barheight, value2Paint);
		}
	}

	protected void setValues(float newvalue1, float newvalue2) {
		value1 = newvalue1;
		value2 = newvalue2;
	}

	private void init() {
		value1Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		if (!this.isInEditMode()) {
			value1Paint.setColor(getResources().getColor(R.color.raw));
		}
		value1Paint.setStrokeWidth(3);
		value2Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		if (!this.isInEditMode()) {
			value2Paint.setColor(getResources().getColor(R.color.rawRed));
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
