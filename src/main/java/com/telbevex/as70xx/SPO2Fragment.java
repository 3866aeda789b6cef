/*
 * Shows live pulse-oximetry readings (SpO2, perfusion index, heart rate, signal quality, raw ADC,
 * LED current and optional skin resistance and temperature) that the hosting activity pushes in as
 * Bundles, and sends the start, stop and logging button presses back to that activity as integer
 * messages. The host must be both a HeartrateWatch and an OnFragmentInteractionListener. onAttach
 * captures it and its DataStorage, which messageUpdateSPO2 writes and SPO2GraphView reads.
 * onAttach must therefore run before onCreateView, because setupUI uses myHRW and myDS.
 * displayState turns the storage state into button visibility, the progress spinner and
 * keep-screen-on. setZoomfactor keeps the axis labels and the graph zoom in step and records the
 * zoom so it survives recreation.
 */
package com.telbevex.as70xx;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.ContentUris;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

public class SPO2Fragment extends Fragment {
	// the fragment initialization parameters
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";

	private String mParam1;
	private String mParam2;

	/**
	 * Set in onAttach and cleared in onDetach; onButtonPressed checks it for null before use.
	 */
	private OnFragmentInteractionListener mListener;

	private TextView mSPO2Text, mPiText, mHrText, mADCText, mLedcurrentText, mQualityText, mSdkVersion, mModeTextView, mProximity, mSkinResTextView, mSkinTempTextView;
	/**
	 * Two alternative rows of axis labels. For zoom codes 0 to 4, setZoomfactor makes exactly one
	 * of them visible.
	 */
	private LinearLayout mScale3, mScale10;
	private TextView mScaleOne, mScaleTwo, mScaleThree, mScaleFour, mScaleSix, mScaleEight, mScaleTen, mScaleXaxis10, mScaleXaxis30;
	private SPO2GraphView mSPO2GraphView;
	private DualBarView mDualBarView;
	private SkinBarView mSkinBarView;
	private TableRow mSkinTableRow;

	private Button mStartButton, mStopButton, mStartLoggingButton, mStopLoggingButton, mClearButton;
	private Button mButton10s, mButton30s, mButton1m, mButton3m, mButton10m, mRawButton;

	/**
	 * Toggled by a long press on mRawButton, but onStart sets it back to true every time the
	 * fragment starts.
	 */
	private boolean rawmode = true;

	/**
	 * One shared Animation instance, so animate can ask whether the previous beat has ended before
	 * it starts another.
	 */
	private Animation heartAnimation;
	/**
	 * Computed from the heart rate in messageUpdateSPO2 and only applied when animate next starts
	 * a beat.
	 */
	private long heartAnimationDuration;
	private ImageView heartView;

	private View myView;

	private HeartrateWatch myHRW;
	private DataStorage myDS;

	/**
	 * savedZoom holds the last code passed to setZoomfactor; it is written to the state Bundle
	 * under "ZOOM" and defaults to 0. A skin value of -1 means that reading is absent.
	 */
	private int adcRedValue, adcIRValue, peakValue, ppiValue, mMode, tiaValue, savedZoom=0, skinResistanceValue, skinTemperatureValue;
	private float perfusionIndexValue, spo2Value, ledcurrentValue, heartrateValue, signalQuality;

	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 * @param param1 Parameter 1.
	 * @param param2 Parameter 2.
	 * @return A new instance of fragment SPO2Fragment.
	 */
	public static SPO2Fragment newInstance(String param1, String param2) {
		SPO2Fragment fragment = new SPO2Fragment();
		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, param1);
		args.putString(ARG_PARAM2, param2);
		// The strings travel in the argument Bundle so onCreate can read them again when the
		// system recreates the fragment.
		fragment.setArguments(args);
		return fragment;
	}

	public SPO2Fragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mParam1 = getArguments().getString(ARG_PARAM1);
			mParam2 = getArguments().getString(ARG_PARAM2);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		myView = inflater.inflate(R.layout.fragment_spo2, container, false);
		// A tap anywhere on the root view reports a URI to the activity.
		myView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The id 6 is appended to an empty URI; interpreting it is left to the listener.
				Uri screenUri = ContentUris.withAppendedId(Uri.EMPTY, 6);
				mListener.onSPO2FragmentInteraction(screenUri);
			}
		});
		
		// The zoom is restored before setupUI because setupUI applies savedZoom to the labels and
		// the graph.
		if (savedInstanceState != null) {
			savedZoom = savedInstanceState.getInt("ZOOM", 0);
		}
		
		setupUI();
		displayState();
		return myView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves only the zoom code; the measurement data lives in DataStorage, not in this Bundle.
		outState.putInt("ZOOM", savedZoom);
	}

	public void onButtonPressed(Uri uri) {
		if (mListener != null) {
			mListener.onSPO2FragmentInteraction(uri);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Reapplies the zoom and puts the graph back into raw mode on every start, whatever the
		// long-press toggle was before.
		setZoomfactor(savedZoom);
		rawmode = true;
		mSPO2GraphView.setRawmode(rawmode);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The views are looked up again in the existing myView, not inflated afresh. setupUI also
		// calls clearArrays, so a configuration change delivered here wipes the stored plot data.
		setupUI();
		displayState();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// An activity that is not a HeartrateWatch fails here with a plain ClassCastException,
		// before the listener check below can give its clearer message.
		myHRW = (HeartrateWatch)activity;
		// The storage is taken once at attach time and is shared with the graph view in setupUI.
		myDS = myHRW.getStorage();

		try {
			mListener = (OnFragmentInteractionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
			    + " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	@Override
	public void onStop() {
		super.onStop();

	}

	/**
	 * This interface must be implemented by activities that contain this fragment to allow an
	 * interaction in this fragment to be communicated to the activity and potentially other
	 * fragments contained in that activity.
	 */
	public interface OnFragmentInteractionListener {
		public void onSPO2FragmentInteraction(Uri uri);
	}

	/**
	 * Finds every view inside myView and binds its listeners. It runs on creation and again on
	 * each configuration change, so anything added here repeats each time.
	 */
	private void setupUI() {
		heartView = (ImageView) myView.findViewById(R.id.heartView);
		heartAnimation = AnimationUtils.loadAnimation(myHRW, R.anim.heartanimation);

		mDualBarView = (DualBarView) myView.findViewById(R.id.dualbarView);

		mLedcurrentText = (TextView) myView.findViewById(R.id.currentText);
		mLedcurrentText.setText("0.0 " + myView.getResources().getText(R.string.current));

		mSPO2GraphView = (SPO2GraphView) myView.findViewById(R.id.spo2GraphView);
		// The graph gets the storage before clearArrays runs; clearArrays only acts once
		// mSPO2GraphView is non-null.
		mSPO2GraphView.setStorage(myDS);

		clearArrays();

		mSPO2Text = (TextView) myView.findViewById(R.id.spo2Text);
		mSPO2Text.setText("0 % SpO2");

		mPiText = (TextView) myView.findViewById(R.id.piText);
		mPiText.setText("");

		mHrText = (TextView) myView.findViewById(R.id.hearrateText);
		mHrText.setText("");
		
		mQualityText = (TextView) myView.findViewById(R.id.qualityText);
		mQualityText.setText("");

		mADCText = (TextView) myView.findViewById(R.id.rawText);
		mADCText.setText("0 " + getResources().getText(R.string.raw));

		// Button fields map to zoom codes out of order: mButton30s gives 0, the default, and
		// mButton10s gives 1.
		mButton10s = (Button) myView.findViewById(R.id.button10s);
		mButton10s.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setZoomfactor(1);
			}
		});

		mButton30s = (Button) myView.findViewById(R.id.button30s);
		mButton30s.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setZoomfactor(0);
			}
		});

		mButton1m = (Button) myView.findViewById(R.id.button1m);
		mButton1m.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setZoomfactor(2);
			}
		});

		mButton3m = (Button) myView.findViewById(R.id.button3m);
		mButton3m.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setZoomfactor(3);
			}
		});

		mButton10m = (Button) myView.findViewById(R.id.button10m);
		mButton10m.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setZoomfactor(4);
			}
		});

		mScale3 = (LinearLayout) myView.findViewById(R.id.scale3);
		mScale10 = (LinearLayout) myView.findViewById(R.id.scale10);

		mScaleOne = (TextView) myView.findViewById(R.id.one);
		mScaleTwo = (TextView) myView.findViewById(R.id.two);
		mScaleThree = (TextView) myView.findViewById(R.id.three);

		mScaleFour = (TextView) myView.findViewById(R.id.four);
		mScaleSix = (TextView) myView.findViewById(R.id.six);
		mScaleEight = (TextView) myView.findViewById(R.id.eight);
		mScaleTen = (TextView) myView.findViewById(R.id.ten);

		mScaleXaxis10 = (TextView) myView.findViewById(R.id.text_xaxis10);
		mScaleXaxis30 = (TextView) myView.findViewById(R.id.text_xaxis30);

		// This must stay after the scale lookups above, because setZoomfactor writes to those
		// views.
		setZoomfactor(savedZoom);

		mModeTextView = (TextView) myView.findViewById(R.id.mode);
		mModeTextView.setText(getText(R.string.spo2));

		mSkinTableRow = (TableRow) myView.findViewById(R.id.skinTableRow);
		mSkinResTextView = (TextView) myView.findViewById(R.id.skinResTextView);
		mSkinBarView = (SkinBarView) myView.findViewById(R.id.skinBarView);
		mSkinTempTextView = (TextView) myView.findViewById(R.id.skinTempTextView);

		mClearButton = (Button) myView.findViewById(R.id.clear_button);
		// Resets the text views to the same placeholders as setup, except that the LED current
		// shows three decimals here. The skin bar gets -1, the same value messageUpdateSPO2 uses
		// for an absent reading.
		mClearButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mSPO2Text.setText("0 % SpO2");
				mADCText.setText("0 " + getResources().getText(R.string.raw));
				mPiText.setText("");
				mHrText.setText("");
				mQualityText.setText("");
				mLedcurrentText.setText("0.000 " + getResources().getText(R.string.current));
				mDualBarView.setValues(0, 0);
				mDualBarView.invalidate();
				clearArrays();
				mSPO2GraphView.invalidate();
				mSkinBarView.setValues(-1, -1);
				mSkinBarView.invalidate();
			}
		});


		mStartButton = (Button) myView.findViewById(R.id.start_button);
		mStartButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The arrays are cleared before the start message is sent, so the graph starts
				// empty.
				clearArrays();
				mSPO2GraphView.invalidate();
				// start measurement
				myHRW.sendMessageToService(103);
			}
		});

		mStopButton = (Button) myView.findViewById(R.id.stop_button);
		mStopButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// stop logging, then stop measurement
				myHRW.sendMessageToService(106);
				myHRW.sendMessageToService(104);
			}
		});

		mStartLoggingButton = (Button) myView.findViewById(R.id.startlogging_button);
		mStartLoggingButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// start logging
				myHRW.sendMessageToService(105);
			}
		});

		mStopLoggingButton = (Button) myView.findViewById(R.id.stoplogging_button);
		mStopLoggingButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// stop logging
				myHRW.sendMessageToService(106);
			}
		});

		mSdkVersion = (TextView) myView.findViewById(R.id.sdk_version);
		mSdkVersion.setText(getText(R.string.unknown));

		mProximity = (TextView) myView.findViewById(R.id.proxText);

		mRawButton = (Button) myView.findViewById(R.id.rawmode_button);
		// Only a long press is handled. Returning true consumes the event, so no ordinary click
		// follows it.
		mRawButton.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				rawmode = !rawmode;
				if (rawmode)
					mADCText.setVisibility(View.VISIBLE);
				else
					mADCText.setVisibility(View.GONE);
				mSPO2GraphView.setRawmode(rawmode);
				mSPO2GraphView.invalidate();
				return true;
			}
		});

		displayState();
	}

	@SuppressLint("Wakelock") @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void displayState() {
		// myView is null until onCreateView inflates it, so calls that arrive earlier do nothing.
		if (myView != null) {
			switch (myDS.getState()) {
			case 0:
				mStartButton.setEnabled(false);
				mStartButton.setVisibility(View.VISIBLE);
				mStopButton.setEnabled(false);
				mStopButton.setVisibility(View.GONE);
				mStartLoggingButton.setEnabled(false);
				mStartLoggingButton.setVisibility(View.VISIBLE);
				mStopLoggingButton.setEnabled(false);
				mStopLoggingButton.setVisibility(View.GONE);

				myHRW.setProgressBarIndeterminateVisibility(false);
				myHRW.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				break;
			case 1:
				mStartButton.setEnabled(false);
				mStartButton.setVisibility(View.VISIBLE);
				mStopButton.setEnabled(false);
				mStopButton.setVisibility(View.GONE);
				mStartLoggingButton.setEnabled(false);
				mStartLoggingButton.setVisibility(View.VISIBLE);
				mStopLoggingButton.setEnabled(false);
				mStopLoggingButton.setVisibility(View.GONE);

				myHRW.setProgressBarIndeterminateVisibility(true);
				myHRW.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

				break;
			case 2:
				mStartButton.setEnabled(true);
				mStartButton.setVisibility(View.VISIBLE);
				mStopButton.setEnabled(false);
				mStopButton.setVisibility(View.GONE);
				mStartLoggingButton.setEnabled(false);
				mStartLoggingButton.setVisibility(View.VISIBLE);
				mStopLoggingButton.setEnabled(false);
				mStopLoggingButton.setVisibility(View.GONE);

				myHRW.setProgressBarIndeterminateVisibility(false);
				myHRW.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

				break;
			case 3:
			case 6:
				mStartButton.setEnabled(false);
				mStartButton.setVisibility(View.GONE);
				mStopButton.setEnabled(true);
				mStopButton.setVisibility(View.VISIBLE);
				mStartLoggingButton.setEnabled(true);
				mStartLoggingButton.setVisibility(View.VISIBLE);
				mStopLoggingButton.setEnabled(false);
				mStopLoggingButton.setVisibility(View.GONE);

				myHRW.setProgressBarIndeterminateVisibility(false);
				myHRW.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

				break;
			case 4:
			case 7:
				mStartButton.setEnabled(false);
				mStartButton.setVisibility(View.GONE);
				mStopButton.setEnabled(true);
				mStopButton.setVisibility(View.VISIBLE);
				mStartLoggingButton.setEnabled(false);
				mStartLoggingButton.setVisibility(View.GONE);
				mStopLoggingButton.setEnabled(true);
				mStopLoggingButton.setVisibility(View.VISIBLE);

				myHRW.setProgressBarIndeterminateVisibility(true);
				myHRW.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

				break;
			case 5:
				mStartButton.setEnabled(true);
				mStartButton.setVisibility(View.VISIBLE);
				mStopButton.setEnabled(false);
				mStopButton.setVisibility(View.GONE);
				mStartLoggingButton.setEnabled(true);
				mStartLoggingButton.setVisibility(View.VISIBLE);
				mStopLoggingButton.setEnabled(false);
				mStopLoggingButton.setVisibility(View.GONE);

				myHRW.setProgressBarIndeterminateVisibility(false);
				myHRW.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

				break;
			}

			// invalidateOptionsMenu exists from Honeycomb on, so older devices skip rebuilding the
			// menu.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				myHRW.invalidateOptionsMenu();
			}
		}
	}

	/**
	 * Codes 0, 2 and 3 use the three-label row and codes 1 and 4 the four-label row. For example,
	 * code 2 shows the minus20, minus40 and minus60 labels with the 1m axis text. Any other code
	 * changes no labels, but it is still stored and passed to the graph.
	 */
	protected void setZoomfactor(int zoom) {
		savedZoom = zoom;
		
		switch (zoom) {
			case 0:
				mScale3.setVisibility(View.VISIBLE);
				mScale10.setVisibility(View.GONE);
				
				mScaleOne.setText(getResources().getText(R.string.minus10));
				mScaleTwo.setText(getResources().getText(R.string.minus20));
				mScaleThree.setText(getResources().getText(R.string.minus30));
				mScaleXaxis30.setText(getResources().getText(R.string.text_xaxis30s));
				break;
			case 1:
				mScale3.setVisibility(View.GONE);
				mScale10.setVisibility(View.VISIBLE);

				mScaleFour.setText(getResources().getText(R.string.minus4));
				mScaleSix.setText(getResources().getText(R.string.minus6));
				mScaleEight.setText(getResources().getText(R.string.minus8));
				mScaleTen.setText(getResources().getText(R.string.minus10));
				mScaleXaxis10.setText(getResources().getText(R.string.text_xaxis10s));
				break;
			case 2:
				mScale3.setVisibility(View.VISIBLE);
				mScale10.setVisibility(View.GONE);
				
				mScaleOne.setText(getResources().getText(R.string.minus20));
				mScaleTwo.setText(getResources().getText(R.string.minus40));
				mScaleThree.setText(getResources().getText(R.string.minus60));
				mScaleXaxis30.setText(getResources().getText(R.string.text_xaxis1m));
				break;
			case 3:
				mScale3.setVisibility(View.VISIBLE);
				mScale10.setVisibility(View.GONE);
				
				mScaleOne.setText(getResources().getText(R.string.minus1));
				mScaleTwo.setText(getResources().getText(R.string.minus2));
				mScaleThree.setText(getResources().getText(R.string.minus3));
				mScaleXaxis30.setText(getResources().getText(R.string.text_xaxis3m));
				break;
			case 4:
				mScale3.setVisibility(View.GONE);
				mScale10.setVisibility(View.VISIBLE);
				
				mScaleFour.setText(getResources().getText(R.string.minus4));
				mScaleSix.setText(getResources().getText(R.string.minus6));
				mScaleEight.setText(getResources().getText(R.string.minus8));
				mScaleTen.setText(getResources().getText(R.string.minus10));
				mScaleXaxis10.setText(getResources().getText(R.string.text_xaxis10m));
				break;
		}

		mSPO2GraphView.setZoomfactor(zoom);
		mSPO2GraphView.invalidate();
	}

	/**
	 * Starts a view animation, so callers run it on the UI thread, as HeartAnimationThread does
	 * through runOnUiThread.
	 */
	public void animate() {
		// Starts the first beat, then restarts only once the previous beat has finished, so
		// frequent calls never cut a beat short. A new duration takes effect at the next start.
		if (!heartAnimation.hasStarted() || heartAnimation.hasEnded()) {
			heartAnimation.setDuration(heartAnimationDuration);
			heartView.startAnimation(heartAnimation);
		}
	}

	/**
	 * Every 10 ms it posts animate to the UI thread. Because animate only restarts a finished
	 * beat, this keeps the heart beating back to back at the current duration.
	 */
	private class HeartAnimationThread extends Thread {
		@Override public void run() {
			setName("HeartAnimationThread");
			while (!isInterrupted()) {
				try {
					myHRW.runOnUiThread(new Runnable() {
						@Override public void run() {
							animate();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Updates arriving while the fragment is not added are dropped. Missing keys read as 0, except
	 * the skin values, which read as -1.
	 */
	protected void messageUpdateSPO2(Bundle b) {
		if (isAdded()) {
			tiaValue		= b.getInt("TIAVALUE", 0);
			adcRedValue		= b.getInt("ADCREDVALUE", 0);
			adcIRValue		= b.getInt("ADCIRVALUE", 0);
			ledcurrentValue	= b.getFloat("LEDCURRENTVALUE", 0f);
			spo2Value		= b.getFloat("SPO2VALUE", 0f);
			perfusionIndexValue	= b.getFloat("PIVALUE", 0f);
			// The heart rate arrives as an int but is kept as a float for the duration division
			// below.
			heartrateValue	= b.getInt("HEARTRATEVALUE", 0);
			signalQuality	= b.getFloat("SIGNALQUALITY", 0f);
			
			skinResistanceValue	= b.getInt("SKINRESISTANCE", -1);
			skinTemperatureValue= b.getInt("SKINTEMPERATURE", -1);
			
			// The skin row shows when either skin reading is present. Each text view inside it is
			// then shown or hidden on its own reading.
			if ( skinResistanceValue > -1 || skinTemperatureValue > -1 ) {
				mSkinTableRow.setVisibility(View.VISIBLE);
			} else {
				mSkinTableRow.setVisibility(View.GONE);
			}
			
			if ( skinResistanceValue > -1 ) {
				mSkinResTextView.setVisibility(View.VISIBLE);
			} else {
				mSkinResTextView.setVisibility(View.GONE);
			}
			
			if ( skinTemperatureValue > -1 ) {
				mSkinTempTextView.setVisibility(View.VISIBLE);
			} else {
				mSkinTempTextView.setVisibility(View.GONE);
			}
			
			// Float.toString gives, for example, "97.5 % SpO2".
			mSPO2Text.setText(Float.toString(spo2Value) + " % SpO2");
			mPiText.setText(Float.toString(perfusionIndexValue) + " PI");
			// Math.round on a float returns an int, so 72.6 is shown as 73.
			mHrText.setText(Integer.toString(Math.round(heartrateValue)) + " " + getResources().getText(R.string.bpm));
			mQualityText.setText(Integer.toString(Math.round(signalQuality)) + " Qual");
			
			mADCText.setText(Integer.toString(adcRedValue) + " " + getResources().getText(R.string.raw));
			
			// The raw ADC values are doubled before storage. ppiValue is reset right after being
			// stored, so each value is stored once.
			myDS.storeSpo2Values(spo2Value, adcRedValue * 2, adcIRValue * 2, ppiValue);
			ppiValue = 0;
			
			// The graph redraws from the storage that was just written.
			mSPO2GraphView.invalidate();

			// "%2.3f" always prints three decimals, so 12.5 becomes "12.500".
			mLedcurrentText.setText(String.format("%2.3f", ledcurrentValue) + " " + getResources().getText(R.string.current));
			mDualBarView.setValues(tiaValue, ledcurrentValue);
			mDualBarView.invalidate();
			
			mSkinBarView.setValues(skinResistanceValue, skinTemperatureValue);
			mSkinBarView.invalidate();

			if (heartrateValue > 20) {
				// A heart rate above 20 sets the duration to 30000 divided by it, so 60 bpm gives
				// 500 ms. A rate of exactly 20 would give 1500, the same as the fallback. The
				// fallback also keeps a zero reading out of the division.
				heartAnimationDuration = (long) (30000.0f / heartrateValue);
			} else {
				heartAnimationDuration = 1500;
			}
			animate();
		}

	}
	
	protected void messageSDKVersion(Bundle b) {
		if (myHRW != null && isAdded()) {
			// The "unknown" text is used when the key is absent.
			String v = b.getString("SDKVERSION", getText(R.string.unknown).toString());
			mSdkVersion.setText(v);
		}
	}

	protected void messageProximity(Bundle b) {
		if (myHRW != null && isAdded()) {
			int prox = b.getInt("PROXIMITY", 0);
			// Only the value 1 hides the proximity text; any other value, including a missing key,
			// shows it.
			if ( prox == 1 ) {
				mProximity.setVisibility(View.GONE);
			} else {
				mProximity.setVisibility(View.VISIBLE);
			}
		}
	}

	protected void clearArrays() {
		// Clears the storage shared with the graph, but only once setupUI has found the graph
		// view.
		if (mSPO2GraphView != null) {
			myDS.clearArrays();
		}
	}

}
