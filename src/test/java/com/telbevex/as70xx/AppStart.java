package com.telbevex.as70xx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as the launcher would, under Robolectric, the Android host here; it is the
 * host's part and holds none of the app's logic. Settings (system properties):
 * <ul>
 * <li>seconds: how long it runs, the main looper advanced in step with the wall clock;</li>
 * <li>taps: what a user taps meanwhile, by id name, each at its second, comma separated:
 * {@code start_button@2} taps a view, {@code long:rawmode_button@6} presses it long,
 * {@code menu:prv702x@9} chooses a menu item, {@code regList#3@5} taps row 3 of a list;</li>
 * <li>png: where the screen is written at the end (default target/screen.png).</li>
 * </ul>
 * At the end it prints the texts that the screen shows and the files in the app's files folder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class AppStart {

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
    private int toasts;

    @Test
    public void run() throws Exception {
        long seconds = Long.getLong("seconds", 10);
        List<String> taps = new ArrayList<String>();
        for (String tap : System.getProperty("taps", "").split(",")) {
            if (!tap.trim().isEmpty()) {
                taps.add(tap.trim());
            }
        }

        // the device's clock shows the date
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        stack.add(AppHost.launch());
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long start = System.nanoTime();
        long advanced = 0;
        while (advanced < seconds * 1000) {
            Thread.sleep(20);
            long now = Math.min((System.nanoTime() - start) / 1000000, seconds * 1000);
            looper.idleFor(Duration.ofMillis(now - advanced));
            advanced = now;
            for (String tap : new ArrayList<String>(taps)) {
                if (Double.parseDouble(tap.substring(tap.lastIndexOf('@') + 1)) * 1000 <= advanced) {
                    taps.remove(tap);
                    System.out.println(String.format("%6.1f s  %s", advanced / 1000.0, tap));
                    tap(tap.substring(0, tap.lastIndexOf('@')));
                    looper.idle();
                }
            }
            follow();
        }

        View screen = top().getWindow().getDecorView();
        System.out.println("== " + top().getClass().getSimpleName() + " shows:");
        printTexts(screen);
        Dialog dialog = shownDialog();
        if (dialog != null) {
            System.out.println("== dialog shows:");
            printTexts(dialog.getWindow().getDecorView());
        }
        File files = new File(Environment.getExternalStorageDirectory(), "Android/data/" + top().getPackageName() + "/files");
        System.out.println("== " + files);
        File[] list = files.listFiles();
        if (list != null) {
            for (File file : list) {
                System.out.println(String.format("%8d  %s", file.length(), file.getName()));
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("png", "target/screen.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen written to " + png.getAbsolutePath());
    }

    private Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /** Starts what the top activity started and closes what finished, as Android would. */
    private void follow() {
        Intent started = shadowOf(top()).getNextStartedActivity();
        if (started != null) {
            try {
                Class<? extends Activity> type = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
                stack.get(stack.size() - 1).pause();
                stack.add(Robolectric.buildActivity(type, started).setup());
                stack.get(stack.size() - 2).stop();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        if (stack.size() > 1 && top().isFinishing()) {
            ActivityController<? extends Activity> finished = stack.remove(stack.size() - 1);
            finished.pause();
            stack.get(stack.size() - 1).restart().start().resume();
            finished.stop().destroy();
        }
        if (toasts < ShadowToast.shownToastCount()) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("        toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private void tap(String what) {
        if (what.startsWith("menu:")) {
            AppHost.choose(top(), id(what.substring(5)));
            return;
        }
        boolean longPress = what.startsWith("long:");
        String name = longPress ? what.substring(5) : what;
        int row = -1;
        if (name.contains("#")) {
            row = Integer.parseInt(name.substring(name.indexOf('#') + 1));
            name = name.substring(0, name.indexOf('#'));
        }
        Dialog dialog = shownDialog();
        View view = dialog == null ? null : dialog.findViewById(id(name));
        if (view == null) {
            view = top().findViewById(id(name));
        }
        if (view == null || !view.isShown() || !view.isEnabled()) {
            System.out.println("        " + name + " is not there to tap");
        } else if (row >= 0) {
            AppHost.tapRow((AdapterView<?>) view, row);
        } else if (longPress) {
            view.performLongClick();
        } else {
            // a tap reaches the first view that takes clicks, from the one tapped outwards
            while (!view.isClickable() && view.getParent() instanceof View) {
                view = (View) view.getParent();
            }
            view.performClick();
        }
    }

    private Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.getWindow().getDecorView().isShown() ? dialog : null;
    }

    private int id(String name) {
        int id = top().getResources().getIdentifier(name, "id", top().getPackageName());
        return id != 0 ? id : top().getResources().getIdentifier(name, "id", "android");
    }

    private void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String name = view.getId() > 0xffffff ? view.getResources().getResourceEntryName(view.getId()) : "";
            System.out.println(String.format("  %-22s %s", name, ((TextView) view).getText().toString().replace('\n', ' ')));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
