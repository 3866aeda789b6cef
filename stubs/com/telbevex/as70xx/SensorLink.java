/*
 * Stand-in for the two devices that aren't here: the sensor board that SensorService talks to,
 * and the BLE heart-rate strap that HeartrateWatch connects. Each plays a recording, a text file
 * with one record a line:
 *
 *     <milliseconds>,<TYPE>,<KEY>=<value>,...
 *
 * A value that reads as a whole number is an int, one that reads as a decimal number a float,
 * true or false a boolean, anything else a string; a line that can't be read is skipped. While
 * started, each record is sent at its time to the Handler given, as a Message whose obj is the
 * TYPE and whose data Bundle holds the values; at its end the recording starts over.
 *
 * Settings (system properties): as70xx.recording names the sensor's recording (default
 * stubs/sensor-sample.txt), as70xx.blerecording the strap's (default stubs/strap-sample.txt).
 */
package com.telbevex.as70xx;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class SensorLink {
    private static final Pattern WHOLE = Pattern.compile("-?\\d{1,9}");
    private static final Pattern DECIMAL = Pattern.compile("-?(\\d+\\.?\\d*|\\.\\d+)([eE]-?\\d+)?");

    private final String mRecording;
    private final Handler mTarget;
    private final List<Long> mTimes = new ArrayList<Long>();
    private final List<String> mTypes = new ArrayList<String>();
    private final List<Bundle> mValues = new ArrayList<Bundle>();
    private int mNext;

    private final Runnable mSender = new Runnable() {
        @Override
        public void run() {
            Message msg = mTarget.obtainMessage(0, mTypes.get(mNext));
            msg.setData(new Bundle(mValues.get(mNext)));
            long sent = mTimes.get(mNext);
            mNext = (mNext + 1) % mTimes.size();
            msg.sendToTarget();
            long delay = mNext == 0 ? mTimes.get(0) : mTimes.get(mNext) - sent;
            mTarget.postDelayed(this, Math.max(0, delay));
        }
    };

    private SensorLink(String recording, Handler target) {
        mRecording = recording;
        mTarget = target;
    }

    /** The sensor board. */
    public static SensorLink sensor(Handler target) {
        return new SensorLink(System.getProperty("as70xx.recording", "stubs/sensor-sample.txt"), target);
    }

    /** The BLE heart-rate strap. */
    public static SensorLink strap(Handler target) {
        return new SensorLink(System.getProperty("as70xx.blerecording", "stubs/strap-sample.txt"), target);
    }

    /** Reads the recording; false when there is none, or none of its lines is a record. */
    public boolean connect() {
        try (BufferedReader reader = new BufferedReader(new FileReader(mRecording))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                read(line.trim().split(","));
            }
        } catch (IOException e) {
            return false;
        }
        return !mTimes.isEmpty();
    }

    public void start() {
        stop();
        mNext = 0;
        mTarget.postDelayed(mSender, mTimes.get(0));
    }

    public void stop() {
        mTarget.removeCallbacks(mSender);
    }

    private void read(String[] fields) {
        if (fields.length < 2 || !WHOLE.matcher(fields[0]).matches() || fields[1].isEmpty()) {
            return;
        }
        Bundle values = new Bundle();
        for (int i = 2; i < fields.length; i++) {
            int equals = fields[i].indexOf('=');
            if (equals < 1) {
                return;
            }
            String key = fields[i].substring(0, equals);
            String value = fields[i].substring(equals + 1);
            if (WHOLE.matcher(value).matches()) {
                values.putInt(key, Integer.parseInt(value));
            } else if (DECIMAL.matcher(value).matches()) {
                values.putFloat(key, Float.parseFloat(value));
            } else if (value.equals("true") || value.equals("false")) {
                values.putBoolean(key, Boolean.parseBoolean(value));
            } else {
                values.putString(key, value);
            }
        }
        mTimes.add(Long.parseLong(fields[0]));
        mTypes.add(fields[1]);
        mValues.add(values);
    }
}
