package com.telbevex.as70xx;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.text.format.Time;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * A log of records in the app's files folder, the one ModifyRegistersActivity saves its configs
 * to, named with the date and time. One line a record, in the recording format:
 * {@code <milliseconds since the log began>,<TYPE>,<KEY>=<value>,...}
 */
class RecordLog {
    private final PrintWriter mWriter;
    private final long mStart = SystemClock.uptimeMillis();

    RecordLog(Context context, String name) throws IOException {
        File folder = new File(Environment.getExternalStorageDirectory(), "Android" + File.separator + "data"
                + File.separator + context.getPackageName() + File.separator + "files");
        folder.mkdirs();
        Time now = new Time(Time.getCurrentTimezone());
        now.setToNow();
        mWriter = new PrintWriter(new FileWriter(new File(folder, name + "_" + now.format("%Y-%m-%d_%H-%M-%S") + ".txt")));
    }

    void write(String type, Bundle values) {
        StringBuilder line = new StringBuilder().append(SystemClock.uptimeMillis() - mStart).append(',').append(type);
        for (String key : values.keySet()) {
            line.append(',').append(key).append('=').append(values.get(key));
        }
        mWriter.println(line);
    }

    void close() {
        mWriter.close();
    }
}
