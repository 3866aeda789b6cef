/*
 * A scrolling strip chart that draws, right to left, the most recent samples held in a DataStorage
 * ring buffer: an SpO2 trace, optional raw red and IR traces, and PPI dots, each on its own
 * vertical scale. The zoom setting sets how many columns are shown, how many grid segments divide
 * them and how many consecutive samples are averaged per column. onSizeChanged must run before
 * onDraw, since only it sets mBounds. The setters only change fields, and the next onDraw uses the
 * new values.
 */
package com.telbevex.as70xx;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class SPO2GraphView extends View {

	final float MARGIN = 5;

	final int MAXSHOWLINES = 1200;
	/**
	 * Ring buffer length: the read index in onDraw wraps from 0 to MAXINDEX-1.
	 */
	final int MAXINDEX = 12000;

	RectF mBounds;

	Paint chartbackgroundPaint = new Paint();

	Paint linePaint, rawPaintRed, rawPaintIR, gridPaint, borderPaint,ppiPaint;

	/**
	 * Source of the sample arrays and the newest index; setStorage can swap it for a shared
	 * instance.
	 */
	DataStorage mSGS = new DataStorage();

	/**
	 * Number of consecutive samples averaged into one drawn column; 1 draws each sample.
	 */
	int unzoomfactor = 1;

	int xgridsegments = 3;

	int showlines = 1200;

	int drawindex = 0;

	boolean rawmode = true;

	/**
	 * Vertical ranges: mMinimum/mMaximum for SpO2 (also used by the grid), the Raw pair for red
	 * and IR, and the PPI pair for the dots.
	 */
	float mAverage = 0;
	float mMinimum = 85;
	float mMaximum = 100;
	float mMinimumRaw = -273;
	float mMaximumRaw = 273;
	float mMinimumPPI = 0;
	float mMaximumPPI = 2000;

	public SPO2GraphView(Context context) {
		super(context);
		init();
	}

	public SPO2GraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	Path path = new Path();

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {

	}

	protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
		mBounds = new RectF(0, 0, xNew - 1, yNew - 1);
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawRect(mBounds.left, mBounds.top, mBounds.right, mBounds.bottom, borderPaint);
		// Draw background
		canvas.drawRect(mBounds.left + 1, mBounds.top + 1, mBounds.right - 1, mBounds.bottom - 1, chartbackgroundPaint);

		// Scale y
		final float multY = (mBounds.height() - MARGIN * 2f)
				/ (mMaximum - mMinimum);
		// Each multiplier converts one unit into pixels; with a 210-pixel-high view and SpO2 range
		// 85 to 100 it is (210-10)/15, about 13.3 pixels per percent.
		final float multYraw = (mBounds.height() - MARGIN * 2f)
				/ (mMaximumRaw - mMinimumRaw);
		final float multYPPI = (mBounds.height() - MARGIN * 2f)
				/ (mMaximumPPI - mMinimumPPI);
		// Scale x
		final float deltaX = (mBounds.width() - MARGIN * 2f) / showlines;
		// Draw x-axis grid 
		for (int x = (showlines / xgridsegments); x < showlines; x += (showlines / xgridsegments)) {
			// showlines 1200 with 3 segments puts lines at columns 400 and 800; zoom 1 (200
			// columns, 5 segments) puts them every 40 columns.
			canvas.drawLine(MARGIN + x * deltaX, mBounds.bottom - MARGIN - 0,
					MARGIN + x * deltaX,
					mBounds.bottom - MARGIN - (mMaximum - mMinimum) * multY,
					gridPaint);
		}

		// Draw y-axis grid lines
		for (int y = (int) mMinimum + (5); y < mMaximum; y += 5) {
			// One horizontal line every 5 units strictly inside the range, so 85 to 100 gives
			// lines at 90 and 95.
			canvas.drawLine(MARGIN, mBounds.bottom - MARGIN - (y - mMinimum)
					* multY, mBounds.width() - MARGIN * 2, mBounds.bottom
					- MARGIN - (y - mMinimum) * multY, gridPaint);			
		}
		// Draw graph
		float oldY = Float.MIN_VALUE, oldYRed = Integer.MIN_VALUE,oldYIR = Integer.MIN_VALUE;
		float newY;
		float newYRed;
		float newYIR;
		float oldX = mBounds.width() - MARGIN * 2;
		float newX;
		float newSpo2;
		// newPPI keeps its value between columns only in the unzoomed branch, where it is
		// overwritten on every sample anyway.
		int newRed, newIR, newPPI = 0;

		drawindex = mSGS.getSpo2Index();
		newX = oldX;
		// Rounding down to a multiple of unzoomfactor keeps each averaged column on the same group
		// of samples as new data arrives; for example index 1237 at zoom factor 10 becomes 1230.
		while ((drawindex % unzoomfactor) != 0) {
			drawindex--;
		}
		// Draws showlines-1 segments from the right edge leftwards, stepping the read index
		// backwards through the ring buffer, so newer samples sit on the right.
		for (int i = showlines; i > 1; i--) {
			newX = newX - deltaX;

			if (unzoomfactor > 1) {
				newSpo2 = 0;
				newRed = 0;
				newIR = 0;
				newPPI = 0;
				for (int j = 0; j < unzoomfactor; j++) {
					newSpo2 = newSpo2 + mSGS.getSpo2Values()[drawindex];
					newRed = newRed + mSGS.getRedADCvalues()[drawindex];
					newIR = newIR + mSGS.getIrADCvalues()[drawindex];
					if (mSGS.getPPI_spo2s()[drawindex] > 0) {
						// Keeps the last positive PPI met while stepping backwards, which is the
						// oldest one in the group, instead of averaging PPI.
						newPPI = mSGS.getPPI_spo2s()[drawindex];
					}
					drawindex--;
					if (drawindex < 0) {
						drawindex = MAXINDEX-1;
					}
				}
				newSpo2 = newSpo2 / unzoomfactor;
				newRed = newRed / unzoomfactor;
				newIR = newIR / unzoomfactor;
			} else {
				newSpo2 = mSGS.getSpo2Values()[drawindex];
				newRed = mSGS.getRedADCvalues()[drawindex];
				newIR = mSGS.getIrADCvalues()[drawindex];
				newPPI = mSGS.getPPI_spo2s()[drawindex];
				drawindex--;
				if (drawindex < 0) {
					drawindex = MAXINDEX-1;
				}
			}
			// Values are clamped to their ranges so traces stay inside the plot; PPI is clamped
			// only at the top, as non-positive PPI is not drawn.
			if (newSpo2 > mMaximum) {
				newSpo2 = mMaximum;
			}
			if (newSpo2 < mMinimum) {
				newSpo2 = mMinimum;
			}
			if (newRed > mMaximumRaw) {
				newRed = (int) mMaximumRaw;
			}
			if (newRed < mMinimumRaw) {
				newRed = (int) mMinimumRaw;
			}
			if (newIR > mMaximumRaw) {
				newIR = (int) mMaximumRaw;
			}
			if (newIR < mMinimumRaw) {
				newIR = (int) mMinimumRaw;
			}
			if (newPPI > mMaximumPPI) {
				newPPI = (int) mMaximumPPI;
			}
			// Checks the last sample read (index + 1 after the decrement, wrapped); a negative
			// SpO2 value skips drawing for this column while x still advances, leaving a gap.
			if (mSGS.getSpo2Values()[(drawindex + 1) % MAXINDEX] >= 0) {
				newY = mBounds.bottom - MARGIN - (newSpo2 - mMinimum) * multY;
				newYRed = mBounds.bottom - MARGIN - (newRed - mMinimumRaw)
						* multYraw;
				newYIR = mBounds.bottom - MARGIN - (newIR - mMinimumRaw)
						* multYraw;
				// On the first drawn column the start point is set to the end point, so no segment
				// is pulled in from the initial sentinel values.
				if ((oldYRed == Integer.MIN_VALUE)||(oldYIR == Integer.MIN_VALUE)) {
					oldY = newY;
					oldYRed = newYRed;
					oldYIR = newYIR;
				}
				canvas.drawLine(oldX, oldY, newX, newY, linePaint);
				if (rawmode) {
					canvas.drawLine(oldX, oldYRed, newX, newYRed, rawPaintRed);
					canvas.drawLine(oldX, oldYIR, newX, newYIR, rawPaintIR);
				}
				if (newPPI > 0) {
					float newYPPI = mBounds.bottom - MARGIN - (newPPI - mMinimumPPI)
							* multYPPI;
					canvas.drawCircle(newX, newYPPI, 3, ppiPaint);
				}
				oldY = newY;
				oldYRed = newYRed;
				oldYIR = newYIR;
			}
			oldX = newX;
		}
	}

	protected void setRawmode(boolean mode) {
		rawmode = mode;
	}
	
	protected void setStorage(DataStorage newSGS) {
		mSGS  = newSGS;
	}
	
	protected void setZoomfactor(int zoom) {
		// Any other value leaves the current settings unchanged; zoom 4 averages 10 samples over
		// 1200 columns, so 11990 samples are drawn.
		switch (zoom) {
		case 0:
			showlines = 600;
			xgridsegments = 3;
			unzoomfactor = 1;
			break;
		case 1:
			showlines = 200;
			xgridsegments = 5;
			unzoomfactor = 1;
			break;
		case 2:
			showlines = 1200;
			xgridsegments = 3;
			unzoomfactor = 1;
			break;
		case 3:
			showlines = 1200;
			xgridsegments = 3;
			unzoomfactor = 3;
			break;
		case 4:
			showlines = 1200;
			xgridsegments = 5;
			unzoomfactor = 10;
			break;
		}
	}

	protected void storeAverage(float average) {
		mAverage = average;
	}

	protected void storeMinimum(float minimum) {
		mMinimum = minimum;
	}

	protected void storeMaximum(float maximum) {
		mMaximum = maximum;
	}

	protected void setLineColor(int color) {
		linePaint.setColor(color);
	}

	protected void setRawColor(int color) {
		rawPaintRed.setColor(color);
	}

	protected void setRawIRColor(int color) {
		rawPaintIR.setColor(color);
	}

	/**
	 * The trace paint colours are read from resources only outside the layout editor; background
	 * and border colours are always read.
	 */
	private void init() {
		linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		if (!this.isInEditMode()) {
			linePaint.setColor(getResources().getColor(R.color.bpm));
		}
		linePaint.setStrokeWidth(3);
		rawPaintRed = new Paint(Paint.ANTI_ALIAS_FLAG);
		if (!this.isInEditMode()) {
			rawPaintRed.setColor(getResources().getColor(R.color.rawRed));
		}
		rawPaintRed.setStrokeWidth(3);
		rawPaintIR = new Paint(Paint.ANTI_ALIAS_FLAG);
		if (!this.isInEditMode()) {
			rawPaintIR.setColor(getResources().getColor(R.color.rawIR));
		}
		rawPaintIR.setStrokeWidth(3);

		ppiPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		if (!this.isInEditMode()) {
			ppiPaint.setColor(getResources().getColor(R.color.prv));
		}
		ppiPaint.setStrokeWidth(3);

		gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		if (!this.isInEditMode()) {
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

	/**
	 * Returns -Float.MAX_VALUE for an empty array; the local mMaximum shadows the field and leaves
	 * it unchanged.
	 */
	public static float max(float[] values) {
		float mMaximum = -Float.MAX_VALUE;
		for (float value : values) {
			if (value > mMaximum) {
				mMaximum = value;
			}
		}
		return mMaximum;
	}

	/**
	 * Returns Float.MAX_VALUE for an empty array.
	 */
	public static float min(float[] values) {
		float mMinimum = Float.MAX_VALUE;
		for (float value : values) {
			if (value < mMinimum) {
				mMinimum = value;
			}
		}
		return mMinimum;
	}

}
