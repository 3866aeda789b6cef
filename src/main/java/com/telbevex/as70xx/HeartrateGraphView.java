/*
 * Draws a scrolling chart of the most recent samples held in the DataStorage ring buffers, with
 * the newest sample at the right edge and older samples stepping left. onSizeChanged sets the plot
 * bounds and a pixels-per-unit scale for each channel. onDraw uses those scales to paint the
 * border, background and grid, then the ECG trace, then the heart-rate, BLE heart-rate, raw-signal
 * and PPI marks. setZoomfactor chooses how many points span the width and how many consecutive
 * samples are averaged into each point. The draw indices are reloaded from the storage on every
 * draw, so the view keeps no position of its own between frames.
 */
package com.telbevex.as70xx;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.Arrays;

public class HeartrateGraphView extends View {

	/**
	 * Inset in pixels on each side, so the usable plot area is the bounds minus 2 * MARGIN in each
	 * direction.
	 */
	final float MARGIN = 5;
	final int MAXSHOWLINES = 1200;
	RectF mBounds;
	Paint linePaint;
	Paint linePaintBle;
	Paint rawPaint;
	Paint ecgPaint;
	Paint ppiPaint;
	Paint ppiBlePaint;
	Paint gridPaint;
	/**
	 * Heart-rate axis range, used for both the heart-rate traces and the horizontal grid lines;
	 * storeMinimum and storeMaximum replace these values.
	 */
	float mAverage = 0;
	float mMinimum = 0;
	float mMaximum = 200;
	/**
	 * Fixed axis ranges for the raw, ECG and PPI channels; onDraw clamps samples outside a range
	 * to its edge.
	 */
	float mMinimumRaw = -546;
	float mMaximumRaw = 273;
	float mMinimumEcg = -1500;
	float mMaximumEcg = 3000;
	float mMinimumPPI = 0;
	float mMaximumPPI = 2000;
	Paint chartbackgroundPaint = new Paint();
	Paint borderPaint = new Paint();
	DataStorage mDS = new DataStorage();
	/**
	 * Number of consecutive samples averaged into one plotted point; onDraw first aligns each read
	 * index down to a multiple of it.
	 */
	int unzoomfactor = 1;
	int xgridsegments = 3;
	/**
	 * Points across the plot width for the heart-rate channels (showlines) and for ECG
	 * (showlinesEcg); setZoomfactor changes both.
	 */
	int showlines = 1200;
	int showlinesEcg = 3000;
	/**
	 * Pixels per data unit for each channel; these are set only in onSizeChanged.
	 */
	float multY;
	float multYraw;
	float multYecg;
	float multYPPI;
	int drawindex = 0, drawBleIndex = 0, drawEcgIndex = 0;
	Path path = new Path();

	public HeartrateGraphView(Context context) {
		super(context);
		init();
	}

	public HeartrateGraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Left empty because this view has no children to place.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// onDraw reads mBounds, so the view must be sized before its first draw.
		mBounds = new RectF(0, 0, w - 1, h - 1);
		// Example: a height of 411 gives a bounds height of 410; with the default 0..200 range,
		// multY is (410 - 10) / 200 = 2 pixels per beat per minute.
		multY = (mBounds.height() - 2 * MARGIN) / (mMaximum - mMinimum);
		multYraw = (mBounds.height() - 2 * MARGIN)
				/ (mMaximumRaw - mMinimumRaw);
		multYecg = (mBounds.height() - 2 * MARGIN)
				/ (mMaximumEcg - mMinimumEcg);
		multYPPI = (mBounds.height() - 2 * MARGIN)
				/ (mMaximumPPI - mMinimumPPI);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);

		int i;
		float hr;
		int ppi, ppibl, raw;
		float bleHr = 0;

		// BPM Display
		float oldY = Float.MIN_VALUE;
		float newY = 0;
		// Drawing starts at the right edge of the plot area and each step moves one column to the
		// left.
		float oldX = mBounds.width() - 2 * MARGIN;
		float newX = oldX;

		//BLE BPM Display
		float oldYble = Float.MIN_VALUE;
		float newYble = 0;
		float oldXble = mBounds.width() - 2 * MARGIN;
		float newXble = oldX;

		// RAW Display
		float oldYraw = Integer.MIN_VALUE;
		float newYraw = 0;

		// ECG Display
		float oldYEcg = Integer.MIN_VALUE;
		float newYEGC = 0;
		float oldXEcg = mBounds.width() - 2 * MARGIN;
		float newXEcg = oldX;

		int ecg;
		
		// Example: a plot width of 1000 with showlines 200 gives deltaX 5, so 199 points cover the
		// trace.
		float deltaX = (mBounds.width() - 2 * MARGIN) / (showlines);
		float deltaXecg = (mBounds.width() - 2 * MARGIN) / (showlinesEcg);
		canvas.drawRect(mBounds.left, mBounds.top, mBounds.right, mBounds.bottom,
				borderPaint);
		canvas.drawRect(mBounds.left + 1, mBounds.top + 1, mBounds.right - 1,
				mBounds.bottom - 1, chartbackgroundPaint);
		
		// Example: 1200 lines split into 3 segments gives vertical grid lines at points 400 and
		// 800.
		for (i = showlines / xgridsegments; i < showlines; i += showlines
				/ xgridsegments) {

			canvas.drawLine(MARGIN + i * deltaX, mBounds.bottom - MARGIN
					- 0, MARGIN + i * deltaX,
					mBounds.bottom - MARGIN - (mMaximum - mMinimum) * multY,
					gridPaint);
		}
		
		// With the default 0..200 range, horizontal lines fall at 50, 100 and 150.
		for (i = (int)mMinimum+50; i < mMaximum; i += 50) {
			canvas.drawLine(MARGIN, mBounds.bottom - MARGIN
					- (i - mMinimum) * multY, mBounds.width() - 2 * MARGIN, 
					mBounds.bottom - MARGIN - (i - mMinimum) * multY, 
					gridPaint);
		}
		
		drawindex = mDS.getHrmIndex();
		drawEcgIndex = mDS.getEcgIndex();
		drawBleIndex = mDS.getHrmBleIndex();
		
		// Example: index 1205 with unzoomfactor 10 steps down to 1200, so every group of averaged
		// samples starts on the same boundary from frame to frame.
		while (drawindex % unzoomfactor != 0) {
			drawindex--;
		}

		while (drawBleIndex % unzoomfactor != 0) {
			drawBleIndex--;
		}
		
		while (drawEcgIndex % unzoomfactor != 0) {
			drawEcgIndex--;
		}
		// Each step reads one sample, or an averaged group of unzoomfactor samples, walking
		// backwards through the 30000-entry ECG buffer.
		for (i = showlinesEcg; i > 1; i--) { // ECG
			newXEcg -= deltaXecg;
			if (unzoomfactor > 1) {
				ecg = 0;
				for (int j = 0; j < unzoomfactor; j++) {
					ecg += mDS.getEcgValues()[drawEcgIndex] * mDS.scaleEcgValue;
					drawEcgIndex--;
					if (drawEcgIndex < 0)
						drawEcgIndex = 29999; // wrap to last ECG buffer entry
				}
				ecg /= unzoomfactor;
			} else {
				ecg = mDS.getEcgValues()[drawEcgIndex] * mDS.scaleEcgValue;
				drawEcgIndex--;
				if (drawEcgIndex < 0)
					drawEcgIndex = 29999;
			}
			// Clamping keeps the trace inside the plot area.
			if (ecg > mMaximumEcg)
				ecg = (int) mMaximumEcg;
			if (ecg < mMinimumEcg)
				ecg = (int) mMinimumEcg;

			// -123456 marks an invalid ECG sample
			if (mDS.getEcgValues()[(drawEcgIndex + 1) % 30000] != -123456) {
				newYEGC = mBounds.bottom - MARGIN - (ecg - mMinimumEcg)
						* multYecg;
				// For the first valid point the line starts at that point itself, so no segment is
				// drawn from the sentinel value.
				if (oldYEcg == Integer.MIN_VALUE)
					oldYEcg = newYEGC;
				if (mDS.getEcgMode())
					canvas.drawLine(oldXEcg, oldYEcg, newXEcg, newYEGC,
							ecgPaint);
			}
			// oldYEcg is updated even for invalid samples, so the next valid sample connects from
			// the last computed height.
			oldYEcg = newYEGC;
			oldXEcg = newXEcg;

		}

		// This loop covers showlines - 1 points, sharing one x position between the pulse and BLE
		// traces.
		for (i = showlines; i > 1; i--) { // bpm + ppi
			newX -= deltaX;
			newXble -=deltaX;
			if (unzoomfactor > 1) {
				hr = 0;
				raw = 0;
				ppi = 0;
				ppibl = 0;
				bleHr = 0;
				for (int j = 0; j < unzoomfactor; j++) {
					// Only positive heart-rate samples add to the hr and raw sums, but the
					// division always uses the full unzoomfactor. Example: with a factor of 3, the
					// samples 90, 0 and 90 average to 60.
					if (mDS.getHeartrates()[drawindex] > 0) {
						hr += mDS.getHeartrates()[drawindex];
						raw += mDS.getRawValues()[drawindex]
								* mDS.scaleRawValue;
					}
					if (mDS.getBleHeartrates()[drawBleIndex] > 0) {
						bleHr += mDS.getBleHeartrates()[drawBleIndex];
					}

					// PPI values are not averaged. The last positive value in the group is kept,
					// which is the oldest one, because the loop walks backwards.
					if(mDS.getBlePPIs()[drawBleIndex] >0){
						ppibl=mDS.getBlePPIs()[drawBleIndex];
					}

					if (mDS.getPPIs()[drawindex] > 0) {
						ppi = mDS.getPPIs()[drawindex];
					}
					drawindex--;
					if (drawindex < 0)
						drawindex = 11999; // wrap to last HRM buffer entry

					drawBleIndex--;
					if (drawBleIndex < 0)
						drawBleIndex = 11999;
				}
				hr /= unzoomfactor;
				raw /= unzoomfactor;
				bleHr /= unzoomfactor;
			} else {
				hr = mDS.getHeartrates()[drawindex];
				raw = mDS.getRawValues()[drawindex] * mDS.scaleRawValue;
				ppi = mDS.getPPIs()[drawindex];
				drawindex--;
				if (drawindex < 0)
					drawindex = 11999;

				bleHr = mDS.getBleHeartrates()[drawBleIndex];
				ppibl = mDS.getBlePPIs()[drawBleIndex];

				drawBleIndex--;
				if (drawBleIndex < 0)
					drawBleIndex = 11999;
			}
			if (hr > mMaximum)
				hr = mMaximum;
			if (hr < mMinimum)
				hr = mMinimum;
			
			if (raw > mMaximumRaw)
				raw = (int) mMaximumRaw;
			if (raw < mMinimumRaw)
				raw = (int) mMinimumRaw;
			
			if (ppi > mMaximumPPI)
				ppi = (int) mMaximumPPI;
			
			if (ppibl > mMaximumPPI)
				ppibl = (int) mMaximumPPI;
			
			if (bleHr > mMaximum)
				bleHr = mMaximum;
			
			if (bleHr < mMinimum)
				bleHr = mMinimum;
			
			// draw BLE heartrate line
			if (mDS.getBleHeartrates()[(drawBleIndex + 1) % 12000] > 0) {
				newYble = mBounds.bottom - MARGIN - (bleHr - mMinimum) * multY;
				
				if (oldYble == Float.MIN_VALUE)
					oldYble = newYble;
				canvas.drawLine(oldXble, oldYble, newXble, newYble, linePaintBle);
				oldYble = newYble;
				
			}
			oldXble = newXble;
			
			// draw pulse heart rate and raw signal line
			if (mDS.getRawValues()[(drawindex + 1) % 12000] != 123456) {
				newY = mBounds.bottom - MARGIN - (hr - mMinimum) * multY;
				newYraw = mBounds.bottom - MARGIN - (raw - mMinimumRaw)
						* multYraw;

				if (oldYraw == Integer.MIN_VALUE) {
					oldY = newY;
					oldYraw = newYraw;
				}

				// init fills the heart rates with -1, so entries that were never written draw no
				// heart-rate segment, while the raw trace can still draw.
				if (mDS.getHeartrates()[(drawindex + 1) % 12000] > -1) {

					canvas.drawLine(oldX, oldY, newX, newY, linePaint);
				}
				
				if (mDS.getRawmode()) {
					canvas.drawLine(oldX, oldYraw, newX, newYraw, rawPaint);
				}
				
				//draw PPI points of pulse heart rate
				if (ppi > 0) {
					float newYppi = mBounds.bottom - MARGIN
							- (ppi - mMinimumPPI) * multYPPI;
					canvas.drawCircle(newX, newYppi, 3, ppiPaint);
				}
				//draw PPI points of BLE heart rate
				if (ppibl > 0 && mDS.getMode() == 4) {
					float newYppibl = mBounds.bottom - MARGIN
							- (ppibl - mMinimumPPI) * multYPPI;
					canvas.drawCircle(newX, newYppibl, 3, ppiBlePaint);
				}

				oldY = newY;
				oldYraw = newYraw;
			}
			oldX = newX;
			
		}

	}

	/**
	 * Replaces the storage that onDraw reads. The Arrays.fill calls in init were applied only to
	 * the default instance, and this method does not request a redraw.
	 */
	protected void setStorage(DataStorage newHGS) {
		mDS = newHGS;
	}

	/**
	 * Presets for zoom levels 0 through 4; any other value leaves the settings unchanged, and no
	 * redraw is requested. Example: level 4 shows 1200 points of 10 samples each, which is 12000
	 * heart-rate samples, matching the 12000-entry wrap, and 3000 × 10 = 30000 ECG samples.
	 */
	protected void setZoomfactor(int zoom) {
		switch (zoom) {
		case 0:
			showlines = 600;
			showlinesEcg = 1500;
			xgridsegments = 3;
			unzoomfactor = 1;
			break;
		case 1:
			showlines = 200;
			showlinesEcg = 500;
			xgridsegments = 5;
			unzoomfactor = 1;
			break;
		case 2:
			showlines = 1200;
			showlinesEcg = 3000;
			xgridsegments = 3;
			unzoomfactor = 1;
			break;
		case 3:
			showlines = 1200;
			showlinesEcg = 3000;
			xgridsegments = 3;
			unzoomfactor = 3;
			break;
		case 4:
			showlines = 1200;
			showlinesEcg = 3000;
			xgridsegments = 5;
			unzoomfactor = 10;
			break;
		}
	}

	protected void storeAverage(float average) {
		mAverage = average;
	}

	/**
	 * multY is only recomputed in onSizeChanged, so a new range here is not reflected in multY
	 * until the next size change.
	 */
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
		rawPaint.setColor(color);
	}

	/**
	 * Called from both constructors. It sets the default storage's arrays to their empty markers,
	 * then creates every Paint that onDraw uses.
	 */
	private void init() {

		Arrays.fill(mDS.getHeartrates(), -1);
		Arrays.fill(mDS.getRawValues(), 0);
		Arrays.fill(mDS.getEcgValues(), 0);
		Arrays.fill(mDS.getPPIs(), 0);
		Arrays.fill(mDS.getBlePPIs(), 0);

		linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// The resource colour lookups are skipped in the layout editor preview, but the background
		// and border lookups below are not guarded this way.
		if (!isInEditMode())
			linePaint
					.setColor(getResources().getColor(R.color.bpm));
		linePaint.setStrokeWidth(3);

		linePaintBle = new Paint(Paint.ANTI_ALIAS_FLAG);
		if (!isInEditMode())
			linePaintBle
					.setColor(getResources().getColor(R.color.bpmBle));
		linePaintBle.setStrokeWidth(3);

		rawPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		if (!isInEditMode())
			rawPaint.setColor(getResources().getColor(R.color.raw));
		rawPaint.setStrokeWidth(3);

		ecgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		if (!isInEditMode())
			ecgPaint.setColor(getResources().getColor(R.color.ecg));
		ecgPaint.setStrokeWidth(3);

		ppiPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		if (!isInEditMode())
			ppiPaint.setColor(getResources().getColor(R.color.prv));
		rawPaint.setStrokeWidth(3);

		ppiBlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		if (!isInEditMode())
			ppiBlePaint.setColor(getResources().getColor(R.color.prvBle));
		rawPaint.setStrokeWidth(3);

		gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		if (!isInEditMode())
			gridPaint.setColor(getResources().getColor(R.color.grid));
		gridPaint.setStrokeWidth(1);

		chartbackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		chartbackgroundPaint.setStyle(Paint.Style.FILL);
		chartbackgroundPaint
				.setColor(getResources().getColor(R.color.chartbackground));

		borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint
				.setColor(getResources().getColor(R.color.border));
	}

}
