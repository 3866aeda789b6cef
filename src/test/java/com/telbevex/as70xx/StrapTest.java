/*
 * Connects the BLE strap from the options menu with a recording named by as70xx.blerecording. It
 * checks the strap's rate on screen and in storage, the hiding of the rate on a reading of zero,
 * and which readings a strap log holds.
 */
package com.telbevex.as70xx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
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
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StrapTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HeartrateWatch connect(String recording) throws IOException {
        File file = folder.newFile();
        Files.write(file.toPath(), recording.getBytes());
        System.setProperty("as70xx.blerecording", file.getPath());
        HeartrateWatch activity = AppHost.launch().get();
        // The strap connects only when this menu item is chosen, and its records are then timed
        // from that point.
        AppHost.choose(activity, R.id.ble);
        return activity;
    }

    @After
    public void forgetRecording() {
        System.clearProperty("as70xx.blerecording");
    }

    @Test
    public void theStrapsRateShowsAndAReadingOfZeroHidesIt() throws IOException {
        HeartrateWatch activity = connect("100,BLE,HEARTRATE=75,RRINTERVAL=800\n300,BLE,HEARTRATE=0\n");

        // At 200 ms only the record at 100 ms has arrived.
        AppHost.idleFor(200);
        TextView rate = (TextView) activity.findViewById(R.id.BleBPM);
        assertTrue(rate.isShown());
        assertEquals("75 BLE bpm", rate.getText().toString());
        assertEquals(75, activity.getStorage().heartrateBleValue);
        assertEquals(800, activity.getStorage().rrIntervalBleValue);

        // At 350 ms the zero reading from 300 ms has arrived, which hides the rate. The next pass
        // does not begin until 400 ms.
        AppHost.idleFor(150);
        assertFalse(rate.isShown());
    }

    @Test
    public void theStrapsLogHoldsTheReadingsBetweenStartAndStopLogging() throws IOException {
        HeartrateWatch activity = connect("100,BLE,HEARTRATE=75,RRINTERVAL=800\n300,BLE,HEARTRATE=76\n"
                + "500,BLE,HEARTRATE=77,RRINTERVAL=790\n");
        // The records arrive at 100, 300 and 500 ms, and after the last the next pass starts 100
        // ms later.
        AppHost.idleFor(200);

        activity.findViewById(R.id.startlogging_button).performClick();
        // Logging runs from 200 to 530 ms, so it catches only the 300 and 500 ms records. The
        // second pass, at 600 and 800 ms, comes after the stop.
        AppHost.idleFor(330);
        activity.findViewById(R.id.stoplogging_button).performClick();
        AppHost.idleFor(300);

        File files = new File(Environment.getExternalStorageDirectory(), "Android/data/com.telbevex.as70xx/files");
        File[] logs = files.listFiles((dir, name) -> name.startsWith("bleLog_"));
        assertEquals(1, logs.length);
        List<String> lines = Files.readAllLines(logs[0].toPath());
        assertEquals(2, lines.size());
        // The logged time is only required to be digits, since it is not compared.
        assertTrue(lines.get(0).matches("\\d+,BLE,HEARTRATE=76"));
        // The order of keys in a logged line is not fixed, so both orders are accepted.
        assertTrue(lines.get(1).matches("\\d+,BLE,(HEARTRATE=77,RRINTERVAL=790|RRINTERVAL=790,HEARTRATE=77)"));
    }
}
