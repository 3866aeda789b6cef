/*
 * Launches the main activity and checks that it opens on the heart-rate screen. That screen's
 * graph draws from the very DataStorage instance the activity holds, and the storage state reads
 * 2.
 */
package com.telbevex.as70xx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HeartrateWatchTest {

    @Test
    public void startShowsTheHeartrateScreenDrawingFromTheSharedStorage() {
        HeartrateWatch activity = AppHost.launch().get();

        assertTrue(activity.getFragmentManager().findFragmentById(R.id.main_fragment_container) instanceof HeartrateFragment);
        HeartrateGraphView graph = (HeartrateGraphView) activity.findViewById(R.id.heartrateGraphView);
        assertTrue(graph.isShown());
        // assertSame checks identity, so whatever the activity stores is what the graph reads.
        assertSame(activity.getStorage(), graph.mDS);
        assertEquals(2, activity.getStorage().getState());
    }
}
