/*
 * Draws a bar chart of the difference values held in a DataStorage ring buffer, centred on a zero
 * line. onSizeChanged derives the pixel scales from the view size, mMaximumDelta and the storage's
 * prvlength, and onDraw draws nothing until that has run. Each frame draws the border, background
 * and grid, then walks the ring from the newest slot leftwards, drawing a bar and a short marker
 * for every slot whose PRVPPI entry is non-negative.
 */
package com.telbevex.as70xx;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class PRVGraphView extends View {

	Paint chartbackgroundPaint = new Paint();
	Paint gridPaint;
	Paint linePaint;
	Paint rawPaint;
	Paint borderPaint = new Paint();
	RectF mBounds;
	/**
	 * Pixels per difference unit; the usable height spans -mMaximumDelta to +mMaximumDelta.
	 */
	float multY;
	float deltaX;
	float widthX;
	final float MARGIN =5;
	DataStorage myDS = new DataStorage();
	float mMaximumDelta = 100;
	int drawindex = 0;

	public PRVGraphView(Context context) {
		super(context);
		init();
	}

	public PRVGraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		mBounds = new RectF(0,0,w-1,h-1);
		// For example, a 211 px tall view gives a 210 px box, and (210 - 10) / 200 = 1 px per
		// unit.
		multY = (mBounds.height()-MARGIN*2)/(mMaximumDelta*2);
		// 20 PRV values are shown
		deltaX = (mBounds.width()-MARGIN*2) / myDS.prvlength;
		// Bars take a quarter of each slot's width and the rest is spacing.
		widthX = deltaX/4;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (mBounds!=null) {
			canvas.drawRect(mBounds.left, mBounds.top, mBounds.right, mBounds.bottom, borderPaint);
			canvas.drawRect(mBounds.left+1, mBounds.top+1, mBounds.right-1, mBounds.bottom-1, chartbackgroundPaint);

			// With mMaximumDelta at 100 this runs i = -50, 0, 50, giving grid lines at -50, 0 and
			// +50 on the value scale.
			for (float i=-mMaximumDelta+50;i<mMaximumDelta;i=i+50){
				canvas.drawLine(MARGIN,mBounds.bottom-(mMaximumDelta+i)*multY,
						mBounds.width()-MARGIN*2,mBounds.bottom-(mMaximumDelta+i)*multY, gridPaint);
			}

			// Walks the 20-slot ring back from the newest index and wraps from 0 to 19. This
			// assumes both storage arrays hold prvlength entries.
			drawindex = myDS.getPrvppiIndex();
			// Baseline for a difference of zero; positive values rise above it.
			float zero=mBounds.bottom-mMaximumDelta*multY;
			float prvx = mBounds.width()-MARGIN-widthX*2;
			for (int i=myDS.prvlength-1;i>=0;i--){
				// Slots with a negative PRVPPI entry are skipped, leaving a gap at their position.
				if (myDS.getPRVPPIs()[drawindex]>=0){
					float prvy = myDS.getDiffPPIs()[drawindex]*multY;
					// The rectangle's top must lie above its bottom, so negative values swap which
					// edge sits on the zero line.
					if (prvy>0) canvas.drawRect(prvx-widthX, zero-prvy, prvx, zero, rawPaint);
					else canvas.drawRect(prvx-widthX, zero, prvx, zero-prvy, rawPaint);
					// A 4 px tall marker, wider than the bar, sits at the bar's value end.
					canvas.drawRect(prvx-2*widthX, zero-prvy-2, prvx+widthX, zero-prvy+2, linePaint);
				}

				prvx = prvx - deltaX;
				drawindex--;
				if (drawindex<0) drawindex = myDS.prvlength-1;
			}
		}
	}

	protected void setStorage(DataStorage newHGS) { myDS = newHGS; }
	protected void setLineColor(int newcolor) { linePaint.setColor(newcolor); }
	protected void setRawColor(int newcolor) { rawPaint.setColor(newcolor); }

	/**
	 * In the layout editor the line, raw and grid colours keep the Paint default, but the
	 * background and border colours are always read from resources.
	 */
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
