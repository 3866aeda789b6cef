/*
 * Draws a Poincaré scatter plot from the storage's PPI ring buffer, each point pairing an interval
 * on the x axis with the interval that follows it on the y axis. Both axes start at mMinimum, and
 * onDraw draws nothing until onSizeChanged has run. onSizeChanged stretches the x range on wide
 * views and derives the pixel scales. onDraw draws the frame and a 100-unit grid, then walks
 * poincarelength slots back from the newest index, plotting only pairs inside the axis ranges.
 * getMaxX reports the rounded x limit for a label.
 */
package com.telbevex.as70xx;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class PoincareGraphView extends View {

	Paint chartbackgroundPaint = new Paint();
	Paint gridPaint;
	Paint linePaint;
	Paint rawPaint;
	Paint borderPaint = new Paint();
	RectF mBounds;
	float multX;
	float multY;
	final float MARGIN =15;
	DataStorage myDS = new DataStorage();
	float mMinimum = 600;
	float mMaximumY = 1000;
	float mMaximumX = mMaximumY;

	float oldppi;
	float ppi;
	int drawindex = 0;
	float newX = 0;
	float newY = 0;

	public PoincareGraphView(Context context) {
		super(context);
		init();
	}

	public PoincareGraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		mBounds = new RectF(0,0,w-1,h-1);
		// On a wide view the x range grows with the aspect ratio. For 800 x 400, mMaximumX = 400 *
		// 2 + 600 = 1400, while y stays 600 to 1000.
		if (w>h) mMaximumX = (mMaximumY-mMinimum)*w/h+mMinimum;
		else mMaximumX = mMaximumY;
		multX = (mBounds.width()-MARGIN*2)/(mMaximumX-mMinimum);
		multY = (mBounds.height()-MARGIN*2)/(mMaximumY-mMinimum);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (mBounds!=null) {
			canvas.drawRect(mBounds.left, mBounds.top, mBounds.right, mBounds.bottom, borderPaint);
			canvas.drawRect(mBounds.left+1, mBounds.top+1, mBounds.right-1, mBounds.bottom-1, chartbackgroundPaint);

			// Horizontal lines at every 100 units from mMinimum up to mMaximumY.
			for (float i=0;i<=mMaximumY-mMinimum;i=i+100){
				canvas.drawLine(MARGIN,mBounds.bottom-MARGIN-multY*i, 
						mBounds.width()-MARGIN,mBounds.bottom-MARGIN-multY*i, gridPaint);
			}
			for (float i=0;i<=mMaximumX-mMinimum;i=i+100){
				canvas.drawLine(MARGIN+multX*i,MARGIN, 
						MARGIN+multX*i,mBounds.height()-MARGIN, gridPaint);
			}


			drawindex = myDS.getPoincareIndex();
			// -1 fails the range test, so the newest value only seeds the first pair and is not
			// plotted on its own.
			oldppi = -1;
			// walk back through the last 50 PPI values
			for (int i=myDS.poincarelength-1;i>=0;i--){
				// ppi is the older value of each pair, and oldppi, read one step earlier, is the
				// newer one.
				ppi = myDS.getPoincarePPIs()[drawindex];
				drawindex--;
				if (drawindex<0) drawindex = myDS.poincarelength-1;
				// Pairs with either value outside its axis range are skipped, which also drops any
				// slot holding a value below mMinimum.
				if ((ppi<=mMaximumX)&&(ppi>=mMinimum)&&(oldppi<=mMaximumY)&&(oldppi>=mMinimum)){
					newY = mBounds.bottom - (oldppi-mMinimum)*multY-MARGIN-5;
					// The extra 5 px offset equals the circle radius, so a point at mMinimum
					// touches the margin rather than crossing it.
					newX = (ppi-mMinimum)*multX+MARGIN+5;
					canvas.drawCircle(newX,newY,5,linePaint);
				}
				oldppi = ppi;
			}
		}
	}

	/**
	 * Rounds to the nearest 50, e.g. 1412 gives round(28.24) = 28, then 1400.
	 */
	protected int getMaxX() { return (Math.round(mMaximumX/50))*50; }

	protected void setStorage(DataStorage newDS) { myDS = newDS; }
	protected void setLineColor(int newcolor) { linePaint.setColor(newcolor); }
	protected void setRawColor(int newcolor) { rawPaint.setColor(newcolor); }

	private void init() {
		linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		if (!isInEditMode()) linePaint.setColor(getResources().getColor(R.color.bpm));
		linePaint.setStrokeWidth(1);
		rawPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		if (!isInEditMode()) rawPaint.setColor(getResources().getColor(R.color.raw));
		rawPaint.setStrokeWidth(1);
		gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		if (!isInEditMode()) gridPaint.setColor(getResources().getColor(R.color.grid));
		gridPaint.setStrokeWidth(1);
		chartbackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		chartbackgroundPaint.setStyle(Paint.Style.FILL);
		chartbackgroundPaint.setColor(getResources().getColor(R.color.chartbackground));
		borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setColor(getResources().getColor(R.color.border));
	}
}
