/*
 * Draws an array of integer samples as a black polyline on a grey framed panel, using a fixed
 * scale rather than one fitted to the view. storeInts only keeps the array reference, so callers
 * must invalidate the view to see new data, and onDraw expects onSizeChanged to have set mBounds.
 */
package com.telbevex.as70xx;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class PulseView extends View {

	Paint linePaint;
	Paint framePaint;
	Paint borderPaint;
	Canvas mCanvas;
	int[] mInts;
	RectF mBounds;

	public PulseView(Context context) {
		super(context);
		init();
	}

	public PulseView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		mBounds = new RectF(0,0,w,h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float oldY = 0;
		float oldX = 0;
		float newY;
		float newX;

		canvas.drawRect(mBounds.left, mBounds.top, mBounds.right, mBounds.bottom, framePaint);
		canvas.drawRect(mBounds.left, mBounds.top, mBounds.right, mBounds.bottom, borderPaint);
		
		mCanvas = canvas;

		if (mInts!=null) {
			for (int i=0;i<mInts.length;i++){
				// Integer division runs before the cast, so 4000 lands at 560 - 500 = 60 px below
				// the top, and 4485 truncates to 560 - 560 = 0.
				newY=mBounds.top+560-(float)(mInts[i]/8);
				// Each sample is 10 px apart. The first sample only sets where the line starts.
				newX=(mBounds.left+i)*10;

				if (i>0) mCanvas.drawLine(oldX, oldY,newX,newY, linePaint);

				oldX=newX;
				oldY=newY;

			}
		}
	}

	protected void storeInts(int[] ints) {
		mInts = ints;
	}

	private void init() {
		linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		linePaint.setColor(0xFF000000);
		framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		framePaint.setStyle(Paint.Style.FILL);
		framePaint.setColor(0xFFCCCCCC);
		borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setColor(0xFF444444);
	}

}
