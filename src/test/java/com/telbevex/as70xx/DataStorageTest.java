/*
 * Feeds pulse-to-pulse intervals into DataStorage as PRV Bundle messages. It checks the running
 * median and the differences from it, the wrap of the spectrum buffer once its time span is
 * filled, and the Poincaré ring buffer with its minimum and maximum.
 */
package com.telbevex.as70xx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataStorageTest {

    /**
     * Wraps one interval under the "PPI" key, the same form a PRV message takes.
     */
    private static void ppi(DataStorage storage, int ppi) {
        Bundle b = new Bundle();
        b.putInt("PPI", ppi);
        storage.messageUpdatePRV(b);
    }

    @Test
    public void prvMedianCountsOnlyFilledSlotsAndDiffsFollowIt() {
        DataStorage storage = new DataStorage();
        ppi(storage, 800);
        ppi(storage, 900);
        ppi(storage, 820);

        // The median of 800, 900 and 820 is 820, so the empty slots of the 20-slot array are not
        // counted as zeros. Diff slot 1 holds 800 − 820 and slot 2 holds 900 − 820.
        assertEquals(820, storage.getMedian());
        int[] diffs = new int[20];
        diffs[1] = -20;
        diffs[2] = 80;
        assertArrayEquals(diffs, storage.getDiffPPIs());

        ppi(storage, 860);
        // The sorted intervals 800, 820, 860, 900 give a median of (820 + 860) / 2 = 840. The
        // differences are recomputed against it, so slot 1 becomes 800 − 840 = −40.
        assertEquals(840, storage.getMedian());
        assertEquals(-40, storage.getDiffPPIs()[1]);
    }

    @Test
    public void theSpectrumBufferWrapsWhenItsTimeIsFilled() {
        DataStorage storage = new DataStorage();
        ppi(storage, 800);
        // Moving the start time back 12001 seconds makes the next interval arrive after the
        // buffer's span. That interval lands in the last slot, 11999, the index wraps to 0, and
        // the following interval goes to slot 0.
        storage.firstAutoregTime -= 12001 * 1000L;

        ppi(storage, 810);
        assertEquals(0, storage.getAutoRegPpiIndex());
        assertEquals(810, storage.getAutoregs()[11999], 0);
        ppi(storage, 820);
        assertEquals(1, storage.getAutoRegPpiIndex());
        assertEquals(820, storage.getAutoregs()[0], 0);
    }

    @Test
    public void poincareRingWrapsToItsFirstSlot() {
        DataStorage storage = new DataStorage();
        // Intervals 701 to 751 go into 50 slots starting at slot 1. The 50th (750) is the first to
        // fill slot 0, and 751 overwrites 701 in slot 1, so the minimum becomes 702.
        for (int i = 1; i <= 51; i++) {
            ppi(storage, 700 + i);
        }

        assertEquals(1, storage.getPoincareIndex());
        assertEquals(750, storage.getPoincarePPIs()[0]);
        assertEquals(751, storage.getPoincarePPIs()[1]);
        assertEquals(749, storage.getPoincarePPIs()[49]);
        assertEquals(751, storage.getMaxPoincarePPI());
        assertEquals(702, storage.getMinPoincarePPI());
    }
}
