/*
 * Draws graph views onto a recording canvas and checks where the points of their data paint land.
 * Missing values in the spectrum and SpO2 graphs leave gaps instead of drawing to a bogus height.
 * A wide Poincaré plot scales each axis by its own multiplier.
 */
package com.telbevex.as70xx;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GraphTest {

    /** Keeps the ends of the lines and the centres of the circles drawn with one paint. */
    private static class Trace extends Canvas {
        final Paint paint;
        final List<float[]> points = new ArrayList<float[]>();

        Trace(Paint paint) {
            // A real 800×800 bitmap gives the drawing calls that are not overridden something to
            // draw on.
            super(Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888));
            this.paint = paint;
        }

        @Override
        public void drawLine(float startX, float startY, float stopX, float stopY, Paint p) {
            // The paint is compared by identity, so axes or text drawn with other paints, even
            // paints with equal settings, are not recorded. Only a line's end point is kept.
            if (p == paint) points.add(new float[] {stopX, stopY});
        }

        @Override
        public void drawCircle(float cx, float cy, float radius, Paint p) {
            if (p == paint) points.add(new float[] {cx, cy});
        }
    }

    private static void assertAllAtHeight(List<float[]> points, float y) {
        for (float[] point : points) {
            assertEquals(y, point[1], 0.01f);
        }
    }

    @Test
    public void theSpectrumLeavesOutAMissingValueAndDrawsItsNeighbours() {
        HeartrateWatch activity = AppHost.launch().get();
        AppHost.choose(activity, R.id.prv702x);
        ARGraphView graph = (ARGraphView) activity.findViewById(R.id.arGraphView);
        double[] response = new double[25];
        Arrays.fill(response, 1.0);
        // The value −1 marks index 10 as missing among 25 equal values.
        response[10] = -1;
        activity.getStorage().mFreqResponse = response;

        Trace trace = new Trace(graph.linePaint);
        graph.draw(trace);

        assertEquals(23, trace.points.size());
        // Every recorded point must share one height, so no line was drawn down to the −1.
        assertAllAtHeight(trace.points, trace.points.get(0)[1]);
    }

    @Test
    public void spo2GapsAreLeftAtTheSampleThatIsMissing() {
        HeartrateWatch activity = AppHost.launch().get();
        AppHost.choose(activity, R.id.spo2702x);
        SPO2GraphView graph = (SPO2GraphView) activity.findViewById(R.id.spo2GraphView);
        activity.getStorage().storeSpo2Values(97f, 0, 0, 0);
        // The middle sample is missing. The two recorded points both sit at the height of 97.
        activity.getStorage().storeSpo2Values(-1f, 0, 0, 0);
        activity.getStorage().storeSpo2Values(97f, 0, 0, 0);

        Trace trace = new Trace(graph.linePaint);
        graph.draw(trace);

        assertEquals(2, trace.points.size());
        assertAllAtHeight(trace.points, trace.points.get(0)[1]);
    }

    @Test
    public void aWidePoincarePlotShowsLongIntervalsAlongItsLongerAxis() {
        HeartrateWatch activity = AppHost.launch().get();
        // A fresh storage holds only these three intervals, so nothing from the activity's own
        // storage is plotted.
        DataStorage storage = new DataStorage();
        for (int ppi : new int[] {1100, 900, 1100}) {
            Bundle b = new Bundle();
            b.putInt("PPI", ppi);
            storage.messageUpdatePRV(b);
        }
        PoincareGraphView graph = new PoincareGraphView(activity);
        graph.setStorage(storage);
        // Laying the view out as 800×400 gives it its bounds. The wider x axis then gets a scale
        // of its own.
        graph.layout(0, 0, 800, 400);

        Trace trace = new Trace(graph.linePaint);
        graph.draw(trace);

        assertEquals(1, trace.points.size());
        // The expected point lies 500 units along x times multX and 300 units along y times multY,
        // each set 20 pixels in from the left and bottom edges.
        assertEquals(500 * graph.multX + 20, trace.points.get(0)[0], 0.01f);
        assertEquals(graph.mBounds.bottom - 300 * graph.multY - 20, trace.points.get(0)[1], 0.01f);
    }
}
