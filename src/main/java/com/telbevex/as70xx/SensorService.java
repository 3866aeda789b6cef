package com.telbevex.as70xx;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.widget.Toast;

import java.io.IOException;

/**
 * Bound service between HeartrateWatch and the sensor. The client registers its Messenger, then
 * sends START (103), STOP (104), START LOGGING (105) and STOP LOGGING (106); the service answers
 * with each change of state and relays the sensor's records while measuring, writing them to a
 * log file while logging.
 * <p>
 * States: 0 not connected, 1 connecting, 2 connected and idle, 3 measuring, 4 measuring and
 * logging.
 */
public class SensorService extends Service {
    static final int MSG_REGISTER_CLIENT = 1;
    static final int MSG_UNREGISTER_CLIENT = 2;
    /** To the client: arg1 holds the new state. */
    static final int MSG_STATE = 3;
    /** To the client: obj holds the record's type, the data Bundle its values. */
    static final int MSG_RECORD = 4;

    private int mState = 0;
    private Messenger mClient;
    private SensorLink mSensor;
    private RecordLog mLog;

    private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
           
            switch (msg.what) {
            case MSG_REGISTER_CLIENT:
                mClient = msg.replyTo;
                if (mState == 0) {
                    connect();
                } else {
                    sendState();
                }
                break;
            case MSG_UNREGISTER_CLIENT:
                mClient = null;
                break;
            case 103:
                if (mState == 2) {
                    mSensor.start();
                    setState(3);
                }
                break;
            case 104:
                if (mState >= 3) {
                    stopLogging();
                    mSensor.stop();
                    setState(2);
                }
                break;
            case 105:
                if ((mState == 2 || mState == 3) && startLogging()) {
                    if (mState == 2) {
                        mSensor.start();
                    }
                    setState(4);
                }
                break;
            case 106:
                if (mState == 4) {
                    stopLogging();
                    setState(3);
                }
                break;
            default:
                super.handleMessage(msg);
            }
        }
    });

    /** Takes the sensor's records and relays them to the client, and to the log while logging. */
    private final Handler mRecords = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (mLog != null) {
                mLog.write((String) msg.obj, msg.getData());
            }
            Message record = Message.obtain(null, MSG_RECORD, msg.obj);
            record.setData(msg.getData());
            send(record);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public void onDestroy() {
        stopLogging();
        if (mSensor != null) {
            mSensor.stop();
        }
        super.onDestroy();
    }

    private void connect() {
        setState(1);
        mSensor = SensorLink.sensor(mRecords);
        if (mSensor.connect()) {
            setState(2);
        } else {
            Toast.makeText(this, R.string.notconnected, Toast.LENGTH_LONG).show();
            setState(0);
        }
    }

    private boolean startLogging() {
        try {
            mLog = new RecordLog(this, "sensorLog");
        } catch (IOException e) {
            Toast.makeText(this, R.string.recordingerror, Toast.LENGTH_LONG).show();
            return false;
        }
        Toast.makeText(this, R.string.startedrecording, Toast.LENGTH_SHORT).show();
        return true;
    }

    private void stopLogging() {
        if (mLog != null) {
            mLog.close();
            mLog = null;
            Toast.makeText(this, R.string.stoppedrecording, Toast.LENGTH_SHORT).show();
        }
    }

    private void setState(int state) {
        mState = state;
        sendState();
    }

    private void sendState() {
        send(Message.obtain(null, MSG_STATE, mState, 0));
    }

    private void send(Message msg) {
        if (mClient != null) {
            try {
                mClient.send(msg);
            } catch (RemoteException e) {
                mClient = null;
            }
        }
    }
}
