package com.telbevex.as70xx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * The host's part that Robolectric leaves out: SensorService is created and handed to the
 * bindService call of HeartrateWatch, which then starts as the launcher starts it.
 */
public class AppHost {

    public static ActivityController<HeartrateWatch> launch() {
        // frames are drawn as the clock goes, not ahead of it
        ShadowChoreographer.setPaused(true);
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, SensorService.class);
        SensorService service = Robolectric.buildService(SensorService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SensorService.class), service.onBind(intent));
        ActivityController<HeartrateWatch> controller = Robolectric.buildActivity(HeartrateWatch.class).setup();
        idle();
        return controller;
    }

    /** Chooses an item of the activity's options menu, as a tap on it would. */
    public static void choose(Activity activity, int id) {
        shadowOf(activity).getOptionsMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** Taps a row of a list, scrolled into view first. */
    public static void tapRow(AdapterView<?> list, int row) {
        list.setSelection(row);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, list.getItemIdAtPosition(row));
    }

    public static void idle() {
        idleFor(20);
    }

    /** Lets the clock run, a frame at a time: a pending layout holds the messages posted after it. */
    public static void idleFor(long millis) {
        for (long step = 0; step < millis; step += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(10, millis - step)));
        }
    }
}
