/*
 * Plays recordings through SensorLink into the main activity and checks the readings shown and
 * stored, and the state on start, stop and logging. It also checks the replay of a written log,
 * the skipping of unreadable lines, and the toasts when there is no recording or no log can be
 * written. Each test points the as70xx.recording property at its file before launching and clears
 * it afterwards.
 */
package com.telbevex.as70xx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SensorTest {
    /** One pass takes 500 ms; the next starts 200 ms after its end. */
    static final String RECORDING = "200,HRM,HEARTRATEVALUE=72,RAWVALUE=-60,SIGNALQUALITY=2,LEDCURRENTVALUE=12.5\n"
            + "300,PRV,PPI=812,PEAK=950,SIGNALQUALITY=2,HEARTRATEVALUE=74\n"
            + "350,SDK,SDKVERSION=v2.3.1\n"
            + "500,HRM,HEARTRATEVALUE=73,RAWVALUE=-40,SIGNALQUALITY=4,HRMDATAERROR=false\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static String text(HeartrateWatch activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The file is written and the property set before launch, so connecting reads this recording.
     */
    HeartrateWatch launchWith(String recording) throws IOException {
        File file = folder.newFile();
        Files.write(file.toPath(), recording.getBytes());
        System.setProperty("as70xx.recording", file.getPath());
        return AppHost.launch().get();
    }

    @After
    public void forgetRecording() {
        System.clearProperty("as70xx.recording");
    }

    @Test
    public void startShowsTheRecordingsReadingsAndStopEnablesStartAgain() throws IOException {
        HeartrateWatch activity = launchWith(RECORDING);
        assertTrue(activity.findViewById(R.id.start_button).isEnabled());

        activity.findViewById(R.id.start_button).performClick();
        // 620 ms covers all four records of the first pass, the last at 500 ms, and stops before
        // the second pass begins at 700 ms.
        AppHost.idleFor(620);

        assertEquals(3, activity.getStorage().getState());
        // The text shows the last HRM record's rate, 73. A signal quality of 4 shows as "+".
        assertEquals("73 bpm", text(activity, R.id.poincareHeartrateText));
        assertEquals("+", text(activity, R.id.poincareQualityText));
        assertEquals("-80 raw", text(activity, R.id.rawText));
        assertEquals("v2.3.1", text(activity, R.id.sdk_version));
        assertFalse(activity.findViewById(R.id.heartView).getAnimation().hasEnded());
        DataStorage graphStorage = ((HeartrateGraphView) activity.findViewById(R.id.heartrateGraphView)).mDS;
        // The expected slots 1, 2 and 3 line up with the order of the first HRM, the PRV and the
        // last HRM records.
        assertEquals(72f, graphStorage.getHeartrates()[1], 0f);
        assertEquals(812, graphStorage.getPPIs()[2]);
        assertEquals(-80, graphStorage.getRawValues()[3]);

        activity.findViewById(R.id.stop_button).performClick();
        AppHost.idle();
        // Stopping returns the state from 3 to 2, enables start again and hides the stop button.
        assertEquals(2, activity.getStorage().getState());
        assertTrue(activity.findViewById(R.id.start_button).isEnabled());
        assertFalse(activity.findViewById(R.id.stop_button).isShown());
    }

    @Test
    public void aLogPlaysBackAsTheRecordsLoggedAndTheTimerShows() throws IOException {
        HeartrateWatch activity = launchWith(RECORDING);

        activity.findViewById(R.id.startlogging_button).performClick();
        AppHost.idleFor(620);
        // Start logging begins streaming as well, so the state reaches 4 from 2 without pressing
        // start.
        assertEquals(4, activity.getStorage().getState());
        assertEquals("Started recording", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.logTimer).isShown());
        // Far less than ten seconds of looper time has passed, so the timer reads 0:00:0 and a
        // digit.
        assertTrue(text(activity, R.id.logTimer).matches("0:00:0\\d"));

        activity.findViewById(R.id.stoplogging_button).performClick();
        AppHost.idle();
        assertEquals(3, activity.getStorage().getState());
        // −1 marks that no log is running.
        assertEquals(-1, activity.mLogTimeStart);
        activity.findViewById(R.id.stop_button).performClick();
        AppHost.idle();

        File files = new File(Environment.getExternalStorageDirectory(), "Android/data/com.telbevex.as70xx/files");
        File[] logs = files.listFiles((dir, name) -> name.startsWith("sensorLog_"));
        assertEquals(1, logs.length);
        // The written log is replayed as a recording, which shows the log keeps the record format
        // SensorLink reads.
        System.setProperty("as70xx.recording", logs[0].getPath());
        List<Message> played = new ArrayList<Message>();
        SensorLink log = SensorLink.sensor(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // A copy is kept because the looper recycles a message once it has been handled.
                played.add(Message.obtain(msg));
            }
        });
        assertTrue(log.connect());
        log.start();
        AppHost.idleFor(700);
        log.stop();
        assertTrue(played.size() >= 4);
        assertEquals("HRM", played.get(0).obj);
        assertEquals(72, played.get(0).getData().getInt("HEARTRATEVALUE"));
        assertEquals(12.5f, played.get(0).getData().getFloat("LEDCURRENTVALUE"), 0f);
        assertEquals("PRV", played.get(1).obj);
        assertEquals(812, played.get(1).getData().getInt("PPI"));
        assertEquals("v2.3.1", played.get(2).getData().getString("SDKVERSION"));
        Bundle last = played.get(3).getData();
        // The default of true means this passes only if the key came back as a boolean false.
        assertFalse(last.getBoolean("HRMDATAERROR", true));
        assertEquals(4, last.getInt("SIGNALQUALITY"));
    }

    @Test
    public void aLineThatCantBeReadIsSkipped() throws IOException {
        // The line with time "noon" fails the whole-number time pattern. "HEARTRATEVALUE 99" has
        // no '=', so its whole line is dropped. The records left are at 0 and 100 ms.
        HeartrateWatch activity = launchWith("0,HRM,HEARTRATEVALUE=70\nnoon,HRM,HEARTRATEVALUE=99\n"
                + "50,HRM,HEARTRATEVALUE 99\n100,HRM,HEARTRATEVALUE=71\n");

        activity.findViewById(R.id.start_button).performClick();
        AppHost.idleFor(500);

        int stored = activity.getStorage().getHrmIndex();
        assertTrue(stored >= 4);
        // The first record's time is 0, so each pass follows the last with no pause. The values
        // alternate 70, 71 from slot 1, with odd slots holding 70.
        for (int i = 1; i <= stored; i++) {
            assertEquals(i % 2 == 1 ? 70f : 71f, activity.getStorage().getHeartrates()[i], 0f);
        }
    }

    @Test
    public void noRecordingLeavesTheSensorUnconnected() {
        // Opening a file that does not exist throws, so connect returns false. The state stays 0
        // and start stays disabled.
        System.setProperty("as70xx.recording", new File(folder.getRoot(), "missing.txt").getPath());
        HeartrateWatch activity = AppHost.launch().get();

        assertEquals(0, activity.getStorage().getState());
        assertEquals("Sensor not connected", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.findViewById(R.id.start_button).isEnabled());
    }

    @Test
    public void aLogThatCantBeWrittenLeavesTheStateAsItWas() throws IOException {
        HeartrateWatch activity = launchWith(RECORDING);
        File data = new File(Environment.getExternalStorageDirectory(), "Android/data/com.telbevex.as70xx");
        data.mkdirs();
        // A plain file takes the name of the files folder, so no log can be created under it.
        assertTrue(new File(data, "files").createNewFile());

        activity.findViewById(R.id.startlogging_button).performClick();
        AppHost.idle();

        // The failed start leaves the state at 2 instead of 4.
        assertEquals(2, activity.getStorage().getState());
        assertEquals("Recording error", ShadowToast.getTextOfLatestToast());
    }
}
