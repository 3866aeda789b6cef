/*
 * Drives the main activity's options menu and checks what each choice shows. HRV mode shows its
 * scale and three graphs, and a tap expands the interval view alone and a second tap returns. The
 * SpO2 screen is fed from a one-line recording, and the register editor starts as another
 * activity.
 */
package com.telbevex.as70xx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ModeTest {

    /**
     * Each test gets fresh files that are deleted afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void forgetRecording() {
        // System properties outlive a test within the JVM, so a recording path left here would be
        // used by later launches.
        System.clearProperty("as70xx.recording");
    }

    private static Fragment shown(HeartrateWatch activity) {
        return activity.getFragmentManager().findFragmentById(R.id.main_fragment_container);
    }

    @Test
    public void hrvShowsTheIntervalScaleAndTheGraphsAndATapShowsAGraphAlone() {
        HeartrateWatch activity = AppHost.launch().get();

        AppHost.choose(activity, R.id.prv702x);
        // Choosing HRV sets mode 4, checks the menu item, and swaps the general scale for the
        // millisecond scale.
        assertEquals(4, activity.getStorage().getMode());
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.prv702x).isChecked());
        assertEquals("HRV", ((TextView) activity.findViewById(R.id.mode)).getText().toString());
        assertTrue(activity.findViewById(R.id.hrvText).isShown());
        assertTrue(activity.findViewById(R.id.msscaleLayout).isShown());
        assertTrue(activity.findViewById(R.id.hrvGraphView).isShown());
        assertTrue(activity.findViewById(R.id.poincareGraphView).isShown());
        assertTrue(activity.findViewById(R.id.arGraphView).isShown());
        assertFalse(activity.findViewById(R.id.scalelayout).isShown());

        PRVFragment prv = (PRVFragment) activity.getFragmentManager().findFragmentById(R.id.prv_fragment_container);
        // idle runs the work queued on the main looper, such as the fragment change, before the
        // asserts look at the views.
        prv.getView().performClick();
        AppHost.idle();
        assertTrue(shown(activity) instanceof PRVFragment);
        assertFalse(activity.findViewById(R.id.allgraphs_layout).isShown());
        assertTrue(activity.findViewById(R.id.poincareScaleX).isShown());
        assertTrue(activity.findViewById(R.id.medianminus50).isShown());
        assertEquals("50", ((TextView) activity.findViewById(R.id.medianplus50)).getText().toString());
        assertTrue(activity.findViewById(R.id.poincarePpiText).isShown());

        // A tap on the expanded view brings back the heart-rate fragment. The HRV graph shows
        // again and the median labels are hidden.
        shown(activity).getView().performClick();
        AppHost.idle();
        assertTrue(shown(activity) instanceof HeartrateFragment);
        assertTrue(activity.findViewById(R.id.hrvGraphView).isShown());
        assertFalse(activity.findViewById(R.id.medianminus50).isShown());
    }

    @Test
    public void spo2ShowsTheSpo2ScreenWithTheRecordingsValue() throws IOException {
        File recording = folder.newFile();
        // One SPO2 record at 100 ms. SensorLink reads 97.5, 1.35 and 3.0 as floats and 73 as an
        // int.
        Files.write(recording.toPath(), "100,SPO2,SPO2VALUE=97.5,PIVALUE=1.35,HEARTRATEVALUE=73,SIGNALQUALITY=3.0\n".getBytes());
        System.setProperty("as70xx.recording", recording.getPath());
        HeartrateWatch activity = AppHost.launch().get();

        AppHost.choose(activity, R.id.spo2702x);
        assertTrue(shown(activity) instanceof SPO2Fragment);
        assertTrue(activity.findViewById(R.id.spo2GraphView).isShown());

        activity.findViewById(R.id.start_button).performClick();
        // A single record is resent every 100 ms after the last one, at 100 then 200 ms, so 150 ms
        // delivers exactly one reading. That reading lands in SpO2 slot 1.
        AppHost.idleFor(150);
        assertEquals("97.5 % SpO2", ((TextView) activity.findViewById(R.id.spo2Text)).getText().toString());
        assertEquals(97.5f, activity.getStorage().getSpo2Values()[1], 0f);
        assertNotNull(activity.findViewById(R.id.heartView).getAnimation());
    }

    @Test
    public void theRegisterEditorItemStartsTheEditor() {
        HeartrateWatch activity = AppHost.launch().get();

        AppHost.choose(activity, R.id.regSelect702x);

        // Robolectric records the started Intent instead of opening the activity, so only its
        // target class is checked.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ModifyRegistersActivity.class.getName(), started.getComponent().getClassName());
    }
}
