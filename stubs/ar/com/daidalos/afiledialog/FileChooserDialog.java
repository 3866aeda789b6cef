/*
 * Stand-in for the FileChooserDialog of the AFileDialog library (ar.com.daidalos.afiledialog),
 * which no registry here serves. It has just what the app calls: a dialog that lists the files of
 * one folder and hands the file that is tapped to its listeners.
 */
package ar.com.daidalos.afiledialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileChooserDialog extends Dialog {

    public interface OnFileSelectedListener {
        void onFileSelected(Dialog source, File file);

        void onFileSelected(Dialog source, File folder, String name);
    }

    private final List<OnFileSelectedListener> listeners = new ArrayList<OnFileSelectedListener>();
    private final List<File> files = new ArrayList<File>();
    private final ArrayAdapter<String> adapter;

    public FileChooserDialog(Context context) {
        super(context);
        adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1);
        ListView list = new ListView(context);
        list.setId(android.R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                for (OnFileSelectedListener listener : new ArrayList<OnFileSelectedListener>(listeners)) {
                    listener.onFileSelected(FileChooserDialog.this, files.get(position));
                }
            }
        });
        setContentView(list);
    }

    /** Lists the files of the folder, by name; a folder that doesn't exist lists nothing. */
    public void loadFolder(String folderPath) {
        setTitle(folderPath);
        files.clear();
        adapter.clear();
        File[] found = new File(folderPath).listFiles();
        if (found != null) {
            Arrays.sort(found);
            for (File file : found) {
                if (file.isFile()) {
                    files.add(file);
                    adapter.add(file.getName());
                }
            }
        }
    }

    public void addListener(OnFileSelectedListener listener) {
        listeners.add(listener);
    }
}
