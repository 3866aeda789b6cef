/*
 * Connects the sensor service and the BLE strap to the app's screens. The service's state and
 * records arrive as messages on the main looper through mMessenger. They go into the one
 * DataStorage, and then the screens that show them are told to refresh. Strap readings come in the
 * same way through mStrapHandler. A mode change from the menu is written to the storage first, and
 * then showScreens rebuilds the fragment layout from it. Messages to the service are dropped until
 * onServiceConnected has set mService.
 */
package com.telbevex.as70xx;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import java.io.IOException;

/**
 * The app's main activity: it holds the DataStorage that all screens share, talks to the
 * SensorService and hands the sensor's records to the storage and the screens. The menu picks
 * the mode (HRM, HRV or SpO2), connects a BLE strap and opens the register editor.
 */
public class HeartrateWatch extends Activity implements HeartrateFragment.OnFragmentInteractionListener,
        SPO2Fragment.OnFragmentInteractionListener, PRVFragment.OnFragmentInteractionListener,
        PoincareFragment.OnFragmentInteractionListener, ARFragment.OnFragmentInteractionListener,
        FlickerFragment.OnFragmentInteractionListener {

    /**
     * These values go to mStorage.updateMode and are compared with getMode. showScreens lays out
     * the heart-rate screen for any mode other than HRV or SpO2.
     */
    private static final int MODE_HRM = 2;
    private static final int MODE_HRV = 4;
    private static final int MODE_SPO2 = 6;

    /**
     * Start of the running log: 0 hides the heart-rate screen's log timer, a time above 0 starts
     * it, -1 keeps its last time shown.
     */
    long mLogTimeStart = 0;

    /**
     * This one storage lasts as long as the activity. getStorage hands it out, and every reading
     * and state update below is written into it.
     */
    private final DataStorage mStorage = new DataStorage();

    /**
     * The five fragments are created once in onCreate. showScreens removes and re-adds these same
     * objects, so they keep their fields across mode changes.
     */
    private HeartrateFragment mHeartrateFragment;
    private SPO2Fragment mSPO2Fragment;
    private PRVFragment mPRVFragment;
    private PoincareFragment mPoincareFragment;
    private ARFragment mARFragment;
    /** The screen shown alone, full, in HRV mode; null for the HRV screen itself. */
    private Fragment mFullFragment;
    /**
     * This remembers the checked mode item, so that onCreateOptionsMenu can check it again
     * whenever the menu is built.
     */
    private int mModeItemId = R.id.hrm702x;

    /**
     * This is null until onServiceConnected, and again after a disconnect or a failed send. While
     * it is null, sendMessageToService sends nothing.
     */
    private Messenger mService;
    /**
     * This is set only while a strap is connected and started. The BLE menu item's check mark
     * follows whether it is null.
     */
    private SensorLink mStrap;
    /**
     * This is set only between loggingBleHeartRateData(true) and the next call to that method.
     */
    private RecordLog mStrapLog;

    /** Takes what the SensorService sends: its state and the sensor's records. */
    private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // The service puts its new state in arg1.
            case SensorService.MSG_STATE:
                updateState(msg.arg1);
                break;
            // A record's type is in obj and its values are in the data Bundle.
            case SensorService.MSG_RECORD:
                updateRecord((String) msg.obj, msg.getData());
                break;
            default:
                super.handleMessage(msg);
            }
        }
    });

    /** Takes the BLE strap's readings. */
    private final Handler mStrapHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();
            // A reading without HEARTRATE is stored as 0.
            mStorage.updateHeartrate_BLE_Polar(b.getInt("HEARTRATE", 0));
            // Not every reading carries an RR interval, so it is stored only when present.
            if (b.containsKey("RRINTERVAL")) {
                mStorage.updateRrInterval_BLE_Polar(b.getInt("RRINTERVAL"));
            }
            mHeartrateFragment.updateBleHeartrate(true);
            if (mStrapLog != null) {
                mStrapLog.write((String) msg.obj, b);
            }
        }
    };

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Registration sends mMessenger as replyTo. From then on the service answers with its
            // state and relays records to it.
            mService = new Messenger(service);
            sendMessageToService(SensorService.MSG_REGISTER_CLIENT);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        mHeartrateFragment = new HeartrateFragment();
        mSPO2Fragment = new SPO2Fragment();
        mPRVFragment = new PRVFragment();
        mPoincareFragment = new PoincareFragment();
        mARFragment = new ARFragment();
        // The fragments must exist before this call, because showScreens adds and removes them.
        showScreens();

        // Binding is asynchronous, so no messages reach the service until onServiceConnected runs.
        bindService(new Intent(this, SensorService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // The client unregisters before unbinding, so the service stops sending to this messenger.
        // If the service never connected, nothing is sent.
        sendMessageToService(SensorService.MSG_UNREGISTER_CLIENT);
        unbindService(mConnection);
        if (mStrap != null) {
            mStrap.stop();
        }
        // Passing false closes any open strap log and opens no new one.
        loggingBleHeartRateData(false);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.main, menu);
        menu.findItem(mModeItemId).setChecked(true);
        menu.findItem(R.id.ble).setChecked(mStrap != null);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.hrm702x:
            setMode(MODE_HRM, item);
            return true;
        case R.id.prv702x:
            setMode(MODE_HRV, item);
            return true;
        case R.id.spo2702x:
            setMode(MODE_SPO2, item);
            return true;
        case R.id.ble:
            // A tap with no strap connects one. If the connection fails, mStrap goes back to null
            // and a toast is shown. A tap while a strap runs stops it.
            if (mStrap == null) {
                mStrap = SensorLink.strap(mStrapHandler);
                if (mStrap.connect()) {
                    mStrap.start();
                } else {
                    mStrap = null;
                    Toast.makeText(this, R.string.notconnected, Toast.LENGTH_LONG).show();
                }
            } else {
                mStrap.stop();
                mStrap = null;
            }
            // The check mark is set from mStrap after the branch, so a failed connect leaves it
            // unchecked.
            item.setChecked(mStrap != null);
            return true;
        case R.id.regSelect702x:
            startActivity(new Intent(this, ModifyRegistersActivity.class));
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    public DataStorage getStorage() {
        return mStorage;
    }

    public void sendMessageToService(int what) {
       
        if (mService != null) {
            // replyTo is set on every message. The service reads it on MSG_REGISTER_CLIENT to
            // learn where to send.
            Message msg = Message.obtain(null, what);
            msg.replyTo = mMessenger;
            try {
                mService.send(msg);
            } catch (RemoteException e) {
                // A failed send treats the service as gone, so later sends are skipped.
                mService = null;
            }
        }
    }

    /** Opens a new log for the BLE strap's readings, or closes it. */
    public void loggingBleHeartRateData(boolean logging) {
        // Any open log is closed first. Calling with true twice starts a new file instead of
        // leaving the old one open. If opening fails, mStrapLog stays null and strap readings are
        // no longer logged.
        if (mStrapLog != null) {
            mStrapLog.close();
            mStrapLog = null;
        }
        if (logging) {
            try {
                mStrapLog = new RecordLog(this, "bleLog");
            } catch (IOException e) {
                Toast.makeText(this, R.string.recordingerror, Toast.LENGTH_LONG).show();
            }
        }
    }

    public void updateHeartrate() {
        mHeartrateFragment.updateHeartrate();
    }

    /**
     * One PRV record refreshes all four screens that show intervals.
     */
    public void updateHRV() {
        mPRVFragment.updatePRV();
        mPoincareFragment.updatePRV();
        mARFragment.updatePRV();
        mHeartrateFragment.updatePRV();
    }

    @Override
    public void onHeartrateFragmentInteraction(Uri uri) {
        // showFull(true) is set before showAlone. Outside HRV mode showAlone does nothing, so only
        // the flag changes.
        mHeartrateFragment.showFull(true);
        showAlone(mHeartrateFragment);
    }

    @Override
    public void onHRVFragmentInteraction(Uri uri) {
        mPRVFragment.showFull(true);
        showAlone(mPRVFragment);
    }

    @Override
    public void onPoincareFragmentInteraction(Uri uri) {
        mPoincareFragment.showFull(true);
        showAlone(mPoincareFragment);
    }

    @Override
    public void onAutoregressionFragmentInteraction(Uri uri) {
        mARFragment.showFull(true);
        showAlone(mARFragment);
    }

    @Override
    public void onSPO2FragmentInteraction(Uri uri) {
    }

    private void setMode(int mode, MenuItem item) {
        // The mode is stored before showScreens, because showScreens reads getMode. Clearing
        // mFullFragment makes the new mode start with its normal layout.
        mStorage.updateMode(mode);
        mFullFragment = null;
        showScreens();
        mHeartrateFragment.updateMode();
        mModeItemId = item.getItemId();
        item.setChecked(true);
    }

    /** In HRV mode a tap shows the tapped screen alone, and a tap on it there brings the HRV screen back. */
    private void showAlone(Fragment fragment) {
        if (mStorage.getMode() == MODE_HRV) {
            // This toggles the single screen. For example, tapping the Poincare screen while the
            // four HRV screens are shown shows it alone. Tapping it there sets mFullFragment back
            // to null, and the four-screen layout returns.
            mFullFragment = mFullFragment == null ? fragment : null;
            showScreens();
        }
    }

    /** Places the fragments that the mode and mFullFragment call for. */
    private void showScreens() {
        FragmentManager manager = getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // Every fragment is removed before any is added, so each can be placed in a different
        // container than before.
        for (Fragment fragment : new Fragment[] {mHeartrateFragment, mSPO2Fragment, mPRVFragment, mPoincareFragment, mARFragment}) {
            if (fragment.isAdded()) {
                transaction.remove(fragment);
            }
        }
        transaction.commit();
        // The removal is run at once, so the fragments are detached before the second transaction
        // adds them.
        manager.executePendingTransactions();

        transaction = manager.beginTransaction();
        View allGraphs = findViewById(R.id.allgraphs_layout);
        // The group of HRV containers is hidden unless the four-screen HRV layout is chosen below.
        allGraphs.setVisibility(View.GONE);
        // A screen shown alone takes precedence over the mode's usual layout.
        if (mFullFragment != null) {
            transaction.add(R.id.main_fragment_container, mFullFragment);
        } else if (mStorage.getMode() == MODE_HRV) {
            // These reset the full flags set by the tap handlers, so each screen draws as part of
            // the group.
            mHeartrateFragment.showFull(false);
            mPRVFragment.showFull(false);
            mPoincareFragment.showFull(false);
            mARFragment.showFull(false);
            transaction.add(R.id.main_fragment_container, mHeartrateFragment);
            transaction.add(R.id.prv_fragment_container, mPRVFragment);
            transaction.add(R.id.poincare_fragment_container, mPoincareFragment);
            transaction.add(R.id.ar_fragment_container, mARFragment);
            allGraphs.setVisibility(View.VISIBLE);
        } else if (mStorage.getMode() == MODE_SPO2) {
            transaction.add(R.id.main_fragment_container, mSPO2Fragment);
        } else {
            mHeartrateFragment.showFull(true);
            transaction.add(R.id.main_fragment_container, mHeartrateFragment);
        }
        transaction.commit();
        // The adds are applied immediately, so the isAdded checks in updateState already see the
        // new layout.
        manager.executePendingTransactions();
    }

    private void updateState(int state) {
        int previous = mStorage.getState();
        mStorage.updateState(state);
        // In the service's numbering, state 4 means measuring and logging. Entering it starts the
        // log timer at the current time, and leaving it sets -1 so the last time stays shown. For
        // example, 3 to 4 sets the start, 4 to 2 sets -1, and 2 to 3 leaves the value unchanged.
        if (state == 4 && previous != 4) {
            mLogTimeStart = System.currentTimeMillis();
        } else if (previous == 4 && state != 4) {
            mLogTimeStart = -1;
        }
        if (mHeartrateFragment.isAdded()) {
            mHeartrateFragment.displayState();
        }
        mSPO2Fragment.displayState();
        if (mPRVFragment.isAdded()) {
            mPRVFragment.displayState();
        }
        if (mPoincareFragment.isAdded()) {
            mPoincareFragment.displayState();
        }
        if (mARFragment.isAdded()) {
            mARFragment.displayState();
        }
    }

    private void updateRecord(String type, Bundle b) {
        // ECG records are only stored. SPO2 records go straight to the SpO2 screen, not into the
        // storage. Unknown types are ignored.
        switch (type) {
        case "HRM":
            mStorage.messageUpdateHeartrate(b);
            mHeartrateFragment.updateHeartrate();
            mHeartrateFragment.updateSkinbarVisibility();
            mHeartrateFragment.updateHeartAnimation();
            break;
        case "PRV":
            mStorage.messageUpdatePRV(b);
            updateHRV();
            break;
        case "ECG":
            mStorage.messageUpdateEcg(b);
            break;
        case "SKIN":
            mStorage.messageUpdateSkinbarValues(b);
            mHeartrateFragment.updateSkinbarVisibility();
            break;
        case "SPO2":
            mSPO2Fragment.messageUpdateSPO2(b);
            break;
        case "STATUS":
            mHeartrateFragment.updateProximity(b);
            mSPO2Fragment.messageProximity(b);
            break;
        // The SDK version is stored first, because updateSDKVersion presumably reads it from
        // there.
        case "SDK":
            mStorage.updateSDKVersion(b.getString("SDKVERSION"));
            mHeartrateFragment.updateSDKVersion();
            mSPO2Fragment.messageSDKVersion(b);
            break;
        default:
            break;
        }
    }
}
