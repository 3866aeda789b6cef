/*
 * Exercises the register editor. Tests select a row, read a value, step it by nibbles, and write
 * it into the list. They save all rows to a CSV in the app's external files folder and load a file
 * back through the file chooser. Read-only rows, and files with another header tag, are not
 * loaded.
 */
package com.telbevex.as70xx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RegisterEditorTest {
    /**
     * List positions of the registers the tests use. LTFDATA0_L at 23 is read-only.
     */
    private static final int CONTROL = 0;
    private static final int GPIO_A = 1;
    private static final int LTFDATA0_L = 23;

    /**
     * JUnit makes a new instance for each test, so every test gets a freshly created, started and
     * resumed editor.
     */
    private final ModifyRegistersActivity activity = Robolectric.buildActivity(ModifyRegistersActivity.class).setup().get();
    /**
     * The folder that saving writes to and the load chooser lists.
     */
    private final File files = new File(Environment.getExternalStorageDirectory(), "Android/data/com.telbevex.as70xx/files");

    private void tap(int id) {
        activity.findViewById(id).performClick();
    }

    private void select(int position) {
        AppHost.tapRow((ListView) activity.findViewById(R.id.regList), position);
    }

    private String value() {
        return ((TextView) activity.findViewById(R.id.editText)).getText().toString();
    }

    private String shownRow(int position) {
        AppHost.idle();
        ListView list = (ListView) activity.findViewById(R.id.regList);
        // A ListView only has child views for visible rows, so the position is offset by the first
        // visible one. The idle call lets the list redraw after a write.
        return ((TextView) list.getChildAt(position - list.getFirstVisiblePosition())).getText().toString();
    }

    private String row(int position) {
        // This reads the adapter's item, which works for rows that are off-screen or not yet laid
        // out.
        return (String) ((ListView) activity.findViewById(R.id.regList)).getItemAtPosition(position);
    }

    /**
     * Opens the chooser with the load button and taps the entry whose name matches. The chooser
     * lists only files, sorted by name.
     */
    private void load(File file) {
        tap(R.id.loadConfigButton);
        ListView chooser = (ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        for (int i = 0; i < chooser.getCount(); i++) {
            if (chooser.getItemAtPosition(i).equals(file.getName())) {
                chooser.performItemClick(null, i, i);
            }
        }
    }

    private File config(String text) throws IOException {
        // The folder may not exist before the first save. The fixed name means each call
        // overwrites the same file.
        files.mkdirs();
        File file = new File(files, "handmade.csv");
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    @Test
    public void aWrittenValueSavedAndChangedComesBackWithLoad() throws IOException {
        select(GPIO_A);
        assertEquals("GPIO_A", ((TextView) activity.findViewById(R.id.regInFocus)).getText().toString());
        // Before any read the field shows FFFFFFFF.
        assertEquals("FFFFFFFF", value());
        assertTrue(activity.findViewById(R.id.writeRegButton).isEnabled());

        tap(R.id.readRegButton);
        assertEquals("00", value());
        // The steps act on the whole byte, with a wrap. A low-nibble step down from 00 gives FF. A
        // high-nibble step up from FF gives 0F, since 0xFF + 0x10 keeps only its low byte. A low
        // step up from 0F carries to 10, and two high steps then reach 30.
        tap(R.id.lowNibDown);
        assertEquals("FF", value());
        tap(R.id.highNibUp);
        assertEquals("0F", value());
        tap(R.id.lowNibUp);
        tap(R.id.highNibUp);
        tap(R.id.highNibUp);
        assertEquals("30", value());
        tap(R.id.highNibDown);
        // Stepping the high nibble down gives 20, and writing shows it in the GPIO_A row at
        // address 0x08.
        tap(R.id.writeRegButton);
        assertEquals("GPIO_A\nAddr: 0x08  Value: 0x20", shownRow(GPIO_A));

        tap(R.id.saveConfigButton);
        File[] saved = files.listFiles();
        assertEquals(1, saved.length);
        // The toast names the saved file, the only file in the folder.
        assertEquals(saved[0].getName(), ShadowToast.getTextOfLatestToast());
        List<String> lines = Files.readAllLines(saved[0].toPath());
        assertEquals("Name,Address,Value,android-regconfig-1", lines.get(0));
        // The header carries the format tag, followed by 107 more lines.
        assertEquals(108, lines.size());
        assertTrue(lines.contains("GPIO_A,08,20"));

        // Changing the row to 0x21 before loading shows that the load restores 0x20 from the file,
        // both in the row and in the edit field.
        tap(R.id.lowNibUp);
        tap(R.id.writeRegButton);
        assertEquals("GPIO_A\nAddr: 0x08  Value: 0x21", shownRow(GPIO_A));
        load(saved[0]);
        assertEquals("GPIO_A\nAddr: 0x08  Value: 0x20", row(GPIO_A));
        assertEquals("20", value());
        assertEquals("File selected: " + saved[0].getName(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aReadOnlyRegisterCantBeWrittenNorLoaded() throws IOException {
        select(LTFDATA0_L);
        assertFalse(activity.findViewById(R.id.writeRegButton).isEnabled());

        select(CONTROL);
        // The file sets both rows, but only the writable GPIO_A takes its value. Rows show loaded
        // and unset values in lowercase hex, such as 0x1f and 0xffffffff.
        load(config("Name,Address,Value,android-regconfig-1\nLTFDATA0_L,20,55\nGPIO_A,08,1f\n"));
        assertEquals("LTFDATA0_L\nAddr: 0x20  Value: 0xffffffff", row(LTFDATA0_L));
        assertEquals("GPIO_A\nAddr: 0x08  Value: 0x1f", row(GPIO_A));
    }

    @Test
    public void aFileWithAnotherTagLoadsNothing() throws IOException {
        // The header tag differs from android-regconfig-1, so GPIO_A keeps its unset value.
        load(config("Name,Address,Value,other-regconfig-2\nGPIO_A,08,1f\n"));

        assertEquals("GPIO_A\nAddr: 0x08  Value: 0xffffffff", row(GPIO_A));
    }

    @Test
    public void theSpaceHolderBroadcastResetsTheTitle() {
        activity.setTitle("busy");

        activity.sendBroadcast(new Intent("spaceHolder"));
        // idle delivers the broadcast on the main looper before the title is checked.
        AppHost.idle();

        assertEquals("Register editor", activity.getTitle().toString());
    }
}
