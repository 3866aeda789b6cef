/*
 * Displays live heart-rate readings held in the host activity's DataStorage and turns button
 * presses into commands sent through that activity. The host must be a HeartrateWatch that also
 * implements OnFragmentInteractionListener. onAttach takes the storage from the host before
 * onCreateView builds the widgets in setupUI, so the widget fields stay null until then. The
 * activity pushes fresh storage values into the widgets by calling the update methods, and
 * onResume replays several of them. Buttons change the storage and the activity's log timer, and
 * the chosen graph zoom index survives recreation through the saved-instance bundle.
 */
package com.telbevex.as70xx;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.ContentUris;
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

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link HeartrateFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link HeartrateFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class HeartrateFragment extends Fragment {
    /**
     * Set in onAttach and cleared in onDetach; it receives the Uri built when the root view is
     * tapped.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * The host activity, cast in onAttach; the same object also serves as mListener, and its
     * mLogTimeStart field drives the log timer shown here.
     */
    private HeartrateWatch myHRW;
	/**
	 * Storage taken from the host in onAttach; every displayed value is read from it, and the
	 * clear, start and start-logging buttons reset its arrays.
	 */
	private DataStorage myDS;
	
	// the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;
    
    private View myView;
		
	/**
	 * Loaded once in setupUI and reused for every beat, so changing its duration affects all later
	 * beats.
	 */
	private Animation heartAnimation;
	/**
	 * Duration in milliseconds for the next heart beat animation; updateHeartAnimation sets it,
	 * and animate applies it only once the running beat has ended.
	 */
	private long heartAnimationDuration;
	
	private TextView mModeTextView;
	private TextView mLedcurrentText;
	private TextView mDevCurrentText;
	private TextView mHeartrateText;
	private TextView mBleHeartrateText;
	private TextView mQualityText;
	private TextView mHRVText;
	private TextView mADCText;
	private TextView mDataError;
	
	/**
	 * Shown only in mode 4 by updateMode, together with the HRV text.
	 */
	private LinearLayout mMSScaleLayout;
	
	private TextView mProximity;
	private TextView mDeepSleep;
	private TextView mLogTimeText;
	
	private Button mButton10s;
	private Button mButton30s;
	private Button mButton1m;
	private Button mButton3m;
	private Button mButton10m;
	
	/**
	 * Two alternative label rows: scale3 carries three labels for the 30 s, 1 min and 3 min
	 * windows, scale10 carries four labels for the 10 s and 10 min windows.
	 */
	private LinearLayout mScale3;
	private LinearLayout mScale10;
	
	private TextView mScaleOne;
	private TextView mScaleTwo;
	private TextView mScaleThree;
	private TextView mScaleFour;
	private TextView mScaleSix;
	private TextView mScaleEight;
	private TextView mScaleTen;
	private TextView mScaleXaxis30;
	private TextView mScaleXaxis10;
	
	private int mMode;
	/**
	 * Graph window index as set by the scale buttons: 0 = 30 s, 1 = 10 s, 2 = 1 min, 3 = 3 min, 4
	 * = 10 min. It is stored under "ZOOM" and defaults to 0.
	 */
	private int savedZoom = 0;

	
	private Button mClearButton;
	private Button mStartButton;
	private Button mStopButton;	
	private Button mStartLoggingButton;
	private Button mStopLoggingButton;
	private Button mRawButton;
	private TextView mSdkVersion;
	private SkinBarView mSkinBarView;
	private TextView mSkinResTextView;
	private TextView mSkinTempTextView;
	private HeartrateGraphView mHeartrateGraphView;
	private DualBarView mDualBarView;
	private TableRow mSkinTableRow;
	private LinearLayout scaleLayout;
	private LinearLayout versionLayout;
	
	/**
	 * When false, setupUI hides the scale and version layouts and updateSkinbarVisibility hides
	 * both skin text views; the flag is read only at those points.
	 */
	private boolean showFull = true;
	/**
	 * True while the storage reports the raw marker value, so the raw-mode toggle fires once on
	 * entering that value and once on leaving it, not on every update.
	 */
	private boolean shortSync = false;
	
	private ImageView heartView;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment HeartrateFragment.
     */
    public static HeartrateFragment newInstance(String param1, String param2) {
        // Arguments go into a Bundle because the framework recreates fragments through the empty
        // constructor and restores only their arguments.
        HeartrateFragment fragment = new HeartrateFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }
    public HeartrateFragment() {
        // Required empty public constructor
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment was built with the constructor rather than
        // newInstance.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching; the framework adds the returned view to the container
        // itself.
        myView = inflater.inflate(R.layout.fragment_heartrate, container, false);
       
		myView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// A tap anywhere on the root view forwards a Uri made by appending id 0 to
				// Uri.EMPTY to the host listener.
				Uri screenUri = ContentUris.withAppendedId( Uri.EMPTY, 0);
				mListener.onHeartrateFragmentInteraction(screenUri);
			}
		});
       
        // Check whether we're recreating a previously destroyed instance
        if (savedInstanceState != null) {
            // Restore value of members from saved state
        	savedZoom = savedInstanceState.getInt("ZOOM", 0);
        }
        // Runs after savedZoom has been restored, so the setZoomfactor call inside setupUI shows
        // the restored window.
        setupUI();
 
        return myView;
    }
    // Invoked before the Activity might be killed.
    // Saving current state
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
        // Pairs with the "ZOOM" read in onCreateView, so the selected time window survives
        // rotation or process recreation.
        savedInstanceState.putInt("ZOOM", savedZoom);
    }
    public void onButtonPressed(Uri uri) {
        // Guarded because onDetach clears the listener.
        if (mListener != null) {
            mListener.onHeartrateFragmentInteraction(uri);
        }
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a HeartrateWatch. This cast sits outside the try, so a wrong host fails
        // here with the default ClassCastException message. The storage is fetched now so it is
        // ready when setupUI hands it to the graph view.
        myHRW = (HeartrateWatch) activity;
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
    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        public void onHeartrateFragmentInteraction(Uri uri);
    }
	      
    @Override
    public void onResume() {
    	super.onResume();
        // Refreshes the widgets from current storage; the update methods do nothing while
        // isVisible is false, so this catches up on values the activity pushed meanwhile.
        displayState();
        updateMode();
        updateSkinbarVisibility();
        updateHeartrate();
        updatePRV();
        // Reapplies the zoom so the scale labels and the graph agree after resuming.
        setZoomfactor(savedZoom);
    }		

	private void setupUI() {
		scaleLayout = (LinearLayout) myView.findViewById(R.id.scalelayout);
		versionLayout = (LinearLayout) myView.findViewById(R.id.versionlayout);
		mMSScaleLayout = (LinearLayout) myView.findViewById(R.id.msscaleLayout);

		// heart animation
		heartView = (ImageView) myView.findViewById(R.id.heartView);
		// Uses the host as context, so onAttach must already have set myHRW.
		heartAnimation = AnimationUtils.loadAnimation(myHRW,  R.anim.heartanimation);
		 
		mDualBarView = (DualBarView)myView.findViewById(R.id.dualbarView);
       	mLedcurrentText = (TextView)myView.findViewById(R.id.currentText);
       	// Placeholder texts shown until the first update call replaces them.
       	mLedcurrentText.setText("0.0 "+ myView.getResources().getText(R.string.current));
       	mDevCurrentText = (TextView)myView.findViewById(R.id.devCurrentText);
       	mDevCurrentText.setText("+ 0.0 mA");
       	mHeartrateGraphView = (HeartrateGraphView)myView.findViewById(R.id.heartrateGraphView);
       	// The graph view draws straight from the shared storage, so invalidate alone is enough to
       	// show new samples.
       	mHeartrateGraphView.setStorage(myDS);
        mHeartrateText = (TextView)myView.findViewById(R.id.poincareHeartrateText);
        mHeartrateText.setText("0 "+getResources().getText(R.string.bpm));
        mLogTimeText = (TextView)myView.findViewById(R.id.logTimer);
        mLogTimeText.setText("");
        mBleHeartrateText = (TextView)myView.findViewById(R.id.BleBPM);
        mBleHeartrateText.setText("0 "+getResources().getText(R.string.bleBPM));
        mQualityText = (TextView)myView.findViewById(R.id.poincareQualityText);
       	mQualityText.setText(getResources().getText(R.string.qualityunknown));
        mHRVText = (TextView)myView.findViewById(R.id.hrvText);
       	mHRVText.setText("0 "+getResources().getText(R.string.ms));
        mADCText = (TextView)myView.findViewById(R.id.rawText);
       	mADCText.setText("0 "+getResources().getText(R.string.raw));
        mDataError = (TextView)myView.findViewById(R.id.poincareDataErrorText);
        
        mButton10s = (Button)myView.findViewById(R.id.button10s);
        // Button order and zoom index differ: 10 s is index 1 and 30 s is index 0, which keeps 0
        // as the default window.
        mButton10s.setOnClickListener(new View.OnClickListener(){
    		@Override
    		public void onClick(View v) {
    			setZoomfactor(1);
    		}
        });
        mButton30s = (Button)myView.findViewById(R.id.button30s);
        mButton30s.setOnClickListener(new View.OnClickListener(){
    		@Override
    		public void onClick(View v) {
    			setZoomfactor(0);
    		}
        });
        mButton1m = (Button)myView.findViewById(R.id.button1m);
        mButton1m.setOnClickListener(new View.OnClickListener(){
    		@Override
    		public void onClick(View v) {
    			setZoomfactor(2);
    		}
        });
        mButton3m = (Button)myView.findViewById(R.id.button3m);
        mButton3m.setOnClickListener(new View.OnClickListener(){
    		@Override
    		public void onClick(View v) {
    			setZoomfactor(3);
    		}
        });
        mButton10m = (Button)myView.findViewById(R.id.button10m);
        mButton10m.setOnClickListener(new View.OnClickListener(){
    		@Override
    		public void onClick(View v) {
    			setZoomfactor(4);
    		}
        });
        
        mScale3 = (LinearLayout)myView.findViewById(R.id.scale3);
        mScale10 = (LinearLayout)myView.findViewById(R.id.scale10);
        
        mScaleOne = (TextView)myView.findViewById(R.id.one);
        mScaleTwo = (TextView)myView.findViewById(R.id.two);
        mScaleThree = (TextView)myView.findViewById(R.id.three);
        mScaleFour = (TextView)myView.findViewById(R.id.four);
        mScaleSix = (TextView)myView.findViewById(R.id.six);
        mScaleEight = (TextView)myView.findViewById(R.id.eight);
        mScaleTen = (TextView)myView.findViewById(R.id.ten);
        mScaleXaxis10 = (TextView)myView.findViewById(R.id.text_xaxis10);
        mScaleXaxis30 = (TextView)myView.findViewById(R.id.text_xaxis30);
        
    	// Applied only now, after every scale label view has been looked up; an earlier call would
    	// touch null fields.
    	setZoomfactor(savedZoom);
    	
    	mModeTextView = (TextView)myView.findViewById(R.id.mode);
    	mModeTextView.setText(getText(R.string.hrm));
    	
    	mSkinTableRow = (TableRow)myView.findViewById(R.id.skinTableRow);
    	mSkinResTextView = (TextView)myView.findViewById(R.id.skinResTextView);
    	mSkinBarView = (SkinBarView)myView.findViewById(R.id.skinBarView);
    	mSkinTempTextView = (TextView)myView.findViewById(R.id.skinTempTextView);
    	
    	mClearButton = (Button)myView.findViewById(R.id.clear_button);
    	mClearButton.setOnClickListener(new View.OnClickListener(){
    		@Override
    		public void onClick(View v) {
    			// In states 2 and 5, clearing sets the log start to -1, which makes
    			// updateHeartrate keep the timer view shown without rewriting its text. Other
    			// states leave the log start unchanged.
    			int localState = myDS.getState();
    			if ((localState == 2) || (localState == 5)) {
    				myHRW.mLogTimeStart = -1;
    			}
    			// After wiping storage, the three custom views are redrawn and the host refreshes
    			// heart rate and HRV, so the widgets show the cleared values.
    			myDS.clearArrays();
    			myDS.clearValues();
    			mDualBarView.invalidate();
    			mHeartrateGraphView.invalidate();
    			mSkinBarView.invalidate();
    			myHRW.updateHeartrate();
    			myHRW.updateHRV();
    		}
    	});
    	
    	mStartButton = (Button)myView.findViewById(R.id.start_button);
    	mStartButton.setOnClickListener(new View.OnClickListener(){
    		@Override
    		public void onClick(View v) {
    			// Clears old samples and sets the log start to 0, which makes updateHeartrate hide
    			// the timer, before sending command 103.
    			myDS.clearArrays();
    			myHRW.mLogTimeStart = 0;
    			myHRW.sendMessageToService(103);		// START
    		}
    	});
    	
    	mStopButton = (Button)myView.findViewById(R.id.stop_button);
    	mStopButton.setOnClickListener(new View.OnClickListener(){
    		@Override
    		public void onClick(View v) {
    			// Sends 106 and turns BLE heart-rate logging off, the same pair the stop-logging
    			// button uses, before 104, so logging ends before measurement stops.
    			myHRW.sendMessageToService(106);
    			myHRW.loggingBleHeartRateData(false);
    			myHRW.sendMessageToService(104);		// STOP
    		}
    	});
    	    	
    	mStartLoggingButton = (Button)myView.findViewById(R.id.startlogging_button);
    	mStartLoggingButton.setOnClickListener(new View.OnClickListener(){
    		@Override
    		public void onClick(View v) {
    			// Both branches send 105 and turn BLE logging on; only states 2 and 5 clear the
    			// stored arrays first.
    			int localState = myDS.getState();
    			if ((localState == 2) || (localState == 5)) {
    				myDS.clearArrays();
    				myHRW.sendMessageToService(105);
    				myHRW.loggingBleHeartRateData(true);
    			} 
    			else {
    				myHRW.sendMessageToService(105);
    				myHRW.loggingBleHeartRateData(true);
    			}
    		}
    	});
    	
    	mStopLoggingButton = (Button)myView.findViewById(R.id.stoplogging_button);
    	mStopLoggingButton.setOnClickListener(new View.OnClickListener(){
    		@Override
    		public void onClick(View v) {
    			myHRW.sendMessageToService(106);
    			myHRW.loggingBleHeartRateData(false);
    		}
    	});
    	
    	mSdkVersion = (TextView)myView.findViewById(R.id.sdk_version);
    	// Initial text only; updateSDKVersion refreshes it later.
    	mSdkVersion.setText(myDS.sdkVersion);
    	mProximity = (TextView)myView.findViewById(R.id.proxText);
    	mDeepSleep = (TextView)myView.findViewById(R.id.dSleepText);	
    	mRawButton = (Button)myView.findViewById(R.id.rawmode_button);
    	// Raw mode responds only to a long press. updateHeartrate also triggers it through
    	// performLongClick. The ADC text visibility follows the new mode and the graph is redrawn.
    	mRawButton.setOnLongClickListener(new View.OnLongClickListener(){
   		@Override
    		public boolean onLongClick(View v) {
    			myDS.setRawmode(!myDS.getRawmode());
    			if (myDS.getRawmode()) {
    				mADCText.setVisibility(View.VISIBLE);
    			}
    			else {
    				mADCText.setVisibility(View.GONE);
    			}
    			mHeartrateGraphView.invalidate();
    			return true;
    		}
    	});
    	// Read once here, so calling showFull after the view is built changes these layouts only
    	// at the next onCreateView.
    	if (showFull) {
			scaleLayout.setVisibility(View.VISIBLE);
			versionLayout.setVisibility(View.VISIBLE);
    	}
    	else {
			scaleLayout.setVisibility(View.GONE);
			versionLayout.setVisibility(View.GONE);
    	}

	}

	@SuppressLint("Wakelock")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void displayState() {
		// States 0 and 1 disable every button and hide stop and stop-logging. States 2 and 5
		// enable start and start-logging. States 3 and 6 swap start for an enabled stop and keep
		// start-logging. States 4 and 7 show only stop and stop-logging. States 2 to 7 also start
		// the heart animation, only 0 and 1 hide the data-error text, and any other value leaves
		// everything as it was.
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
        	mDataError.setVisibility(View.GONE);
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
        	mDataError.setVisibility(View.GONE);
			break;
		case 2: 
		case 5:
			mStartButton.setEnabled(true);
    		mStartButton.setVisibility(View.VISIBLE); 
    		mStopButton.setEnabled(false);
    		mStopButton.setVisibility(View.GONE);
    		mStartLoggingButton.setEnabled(true);
    		mStartLoggingButton.setVisibility(View.VISIBLE);
    		mStopLoggingButton.setEnabled(false);
    		mStopLoggingButton.setVisibility(View.GONE);
    		
    	    heartView.startAnimation(heartAnimation);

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

    	     heartView.startAnimation(heartAnimation);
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

    	     heartView.startAnimation(heartAnimation);
			break;
		default:
			break;
		}
	}
	protected void setZoomfactor(int zoom) {
		// Stored even when out of range; an unknown index leaves the labels untouched but is still
		// passed to the graph view.
		savedZoom = zoom;
	    switch (zoom) {
    	// The 10 s and 10 min windows share the four-label row with labels -4 to -10 and differ
    	// only in the x-axis caption; the other three windows use the three-label row.
    	case 1:		// 10 s
        	mScale3.setVisibility(View.GONE);
        	mScale10.setVisibility(View.VISIBLE);
        	mScaleFour.setText(getResources().getText(R.string.minus4));
        	mScaleSix.setText(getResources().getText(R.string.minus6));
        	mScaleEight.setText(getResources().getText(R.string.minus8));
        	mScaleTen.setText(getResources().getText(R.string.minus10));
			mScaleXaxis10.setText(getResources().getText(R.string.text_xaxis10s));   	 
    		break;
    	case 0:		// 30 s
        	mScale3.setVisibility(View.VISIBLE);
        	mScale10.setVisibility(View.GONE);
        	mScaleOne.setText(getResources().getText(R.string.minus10));
        	mScaleTwo.setText(getResources().getText(R.string.minus20));
        	mScaleThree.setText(getResources().getText(R.string.minus30));
			mScaleXaxis30.setText(getResources().getText(R.string.text_xaxis30s));  
    		break;
    	case 2:		// 1 min
        	mScale3.setVisibility(View.VISIBLE);
        	mScale10.setVisibility(View.GONE);
        	mScaleOne.setText(getResources().getText(R.string.minus20));
        	mScaleTwo.setText(getResources().getText(R.string.minus40));
        	mScaleThree.setText(getResources().getText(R.string.minus60));
			mScaleXaxis30.setText(getResources().getText(R.string.text_xaxis1m)); 
	    	break;
    	case 3:		// 3 min
        	mScale3.setVisibility(View.VISIBLE);
        	mScale10.setVisibility(View.GONE);
        	mScaleOne.setText(getResources().getText(R.string.minus1));
        	mScaleTwo.setText(getResources().getText(R.string.minus2));
        	mScaleThree.setText(getResources().getText(R.string.minus3));
			mScaleXaxis30.setText(getResources().getText(R.string.text_xaxis3m)); 
    		break;
    	case 4:		// 10 min
	       	mScale3.setVisibility(View.GONE);
        	mScale10.setVisibility(View.VISIBLE);
        	mScaleFour.setText(getResources().getText(R.string.minus4));
        	mScaleSix.setText(getResources().getText(R.string.minus6));
        	mScaleEight.setText(getResources().getText(R.string.minus8));
        	mScaleTen.setText(getResources().getText(R.string.minus10));
    		mScaleXaxis10.setText(getResources().getText(R.string.text_xaxis10m)); 
	    	break;
    	default:
    		break;
    	}
    	// The graph receives the index itself and applies its own window for it.
    	mHeartrateGraphView.setZoomfactor(zoom);
    	mHeartrateGraphView.invalidate();
	}
      
	public void animate() {
	    // Restarts only after the previous beat has finished, so a new duration takes effect at
	    // the next beat instead of cutting the current one short, and frequent calls are harmless.
	    if (heartAnimation.hasEnded()) {
	    	heartAnimation.setDuration(heartAnimationDuration);
	    	heartView.startAnimation(heartAnimation);
	    }
	}  
	
	  protected void updateHeartrate() {
		  	
	        // Skipped while hidden; onResume calls it again to catch up.
	        if (isVisible()) {
	        	
	        	if (myDS.hrmdataError || myDS.hrvdataError) {
	        		mDataError.setVisibility(View.VISIBLE);
	        	} else {
	            	mDataError.setVisibility(View.GONE);				
	        	}
	        	
	        	// Elapsed time since the log start, e.g. 3,725,000 ms gives ss = 5, mm = 2, hh =
	        	// 1, shown as "1:02:05"; hours wrap after 24. A negative start keeps the view
	        	// shown with its last text, and zero hides it.
	        	if ( myHRW.mLogTimeStart > 0) {
	        		long currentTime = System.currentTimeMillis();
	        		long timePassed = currentTime - myHRW.mLogTimeStart;

	        		long ss = (timePassed / 1000) % 60 ;
	        		long mm = (timePassed / (60 * 1000)) % 60;
	        		long hh = (timePassed / (60 * 60 * 1000)) % 24;

	        		String time = String.format("%01d:%02d:%02d", hh, mm, ss);
	        		mLogTimeText.setText(time);
		    		mLogTimeText.setVisibility(View.VISIBLE);
	        	}
	        	else if (myHRW.mLogTimeStart < 0) {	        		
		    		mLogTimeText.setVisibility(View.VISIBLE);
	        	} else {
	        		mLogTimeText.setVisibility(View.GONE);	        		
	        	}
	        	
	        	// A negative heart rate shows the no-bpm text instead of a number.
	        	if (myDS.heartrateValue < 0) {
	        		mHeartrateText.setText(getResources().getText(R.string.nobpm));
	        	}
	        	else {
	        		mHeartrateText.setText(Integer.toString(myDS.heartrateValue)+" "+getResources().getText(R.string.bpm));
	        	}
	        		        	
	        	// a raw value of -2468 toggles raw mode on, any other value toggles it back off
	        	if ( myDS.adcValue == -2468) {
	        		// performLongClick runs the raw button's listener, so raw mode and the ADC
	        		// text flip exactly as on a manual long press.
	        		if (shortSync == false) {
	        			mRawButton.performLongClick();
	        		}
	        		shortSync = true;
	        	}
	        	else if (shortSync == true) {
	   				shortSync = false;
    				mRawButton.performLongClick();
	        	}
	        	mADCText.setText(Integer.toString(myDS.adcValue)+" "+getResources().getText(R.string.raw));
	        	
	        	// Quality bands run from best to worst: 0–2, 3–5, 6–8, 9–10 and 11–20, while
	        	// 21–255 shows unknown. Values outside 0–255, such as negatives, leave the
	        	// previous text in place.
	        	if ( (myDS.signalqualityValue >= 0) && (myDS.signalqualityValue <= 2)) {
	        		mQualityText.setText(getResources().getText(R.string.qualityplusplus));
	        	}
	        	else if ( (myDS.signalqualityValue >= 3) && (myDS.signalqualityValue <= 5)) { 
	        		mQualityText.setText(getResources().getText(R.string.qualityplus));
	        	}
	        	else if ( (myDS.signalqualityValue >= 6) && (myDS.signalqualityValue <= 8)) { 
	        		mQualityText.setText(getResources().getText(R.string.qualityzero));
	        	}
	        	else if ( (myDS.signalqualityValue >= 9) && (myDS.signalqualityValue <= 10)) { 
	        		mQualityText.setText(getResources().getText(R.string.qualityminus));
	        	}
	        	else if ( (myDS.signalqualityValue >= 11) && (myDS.signalqualityValue <= 20)) { 
	        		mQualityText.setText(getResources().getText(R.string.qualityminusminus));
	        	}
	        	else if ( (myDS.signalqualityValue >= 21) && (myDS.signalqualityValue <= 255)) { 
	        		mQualityText.setText(getResources().getText(R.string.qualityunknown));
	        	}
	        	mHeartrateGraphView.invalidate();
	        	mLedcurrentText.setText(String.format("%2.3f", myDS.ledcurrentValue)+" "+getResources().getText(R.string.current));
	        	final String devCurrentString;
	        	// Above 1 the current is shown in mA; otherwise it is multiplied by 1000 and shown
	        	// in uA. So 1.5 gives "+1.500 mA", 0.0125 gives "+12.5 uA", and exactly 1 gives
	        	// "+1000.0 uA".
	        	if (myDS.devCurrentValue > 1) {
	        		devCurrentString = "+"+String.format("%2.3f", myDS.devCurrentValue) +" mA";
	        	}
	        	else {
	        		devCurrentString = "+"+String.format("%3.1f", myDS.devCurrentValue*1000)+" uA";
	        	}
	        	mDevCurrentText.setText(devCurrentString);
	        	// The dual bar takes the TIA value and LED current, the skin bar takes resistance
	        	// and temperature, and each is redrawn after receiving its values.
	        	mDualBarView.setValues(myDS.tiaValue, myDS.ledcurrentValue);
	        	mDualBarView.invalidate();
	        	mSkinBarView.setValues(myDS.skinResistanceValue, myDS.skinTemperatureValue);
	        	mSkinBarView.invalidate();
	        }
	    }
	  
	  /**
	   * Updates only the BLE heart-rate text and the error flag; callers choose whether the graph
	   * is redrawn as well.
	   */
	  protected void updateBleHeartrate(boolean updateGraph) {
		  	
	        if (isVisible()) {
	        	
	        	if (myDS.hrmdataError || myDS.hrvdataError) {
	        		mDataError.setVisibility(View.VISIBLE);
	        	} else {
	            	mDataError.setVisibility(View.GONE);				
	        	}
	        		        	
	        	// A zero or negative BLE heart rate hides the text, which still gets the no-bpm
	        	// placeholder.
	        	if (myDS.heartrateBleValue <= 0) {
	        		mBleHeartrateText.setVisibility(View.GONE);
	        		mBleHeartrateText.setText(getResources().getText(R.string.nobpm));	        		
	        	}
	        	else {
	        		mBleHeartrateText.setVisibility(View.VISIBLE);
	        		mBleHeartrateText.setText(Integer.toString(myDS.heartrateBleValue)+" "+getResources().getText(R.string.bleBPM));
	        	}
	        	
	        	if (true == updateGraph) {
	        		mHeartrateGraphView.invalidate();
	        	}
	        	
	        }
	    }
	  
	protected void updateSkinbarVisibility() {
    	// The row is hidden only when both values are -1 or lower; each text view needs its own
    	// value above -1 and showFull set.
    	if ((myDS.skinResistanceValue <= -1) && (myDS.skinTemperatureValue <= -1)) {
    		mSkinTableRow.setVisibility(View.GONE);
    	}
    	else {
    		mSkinTableRow.setVisibility(View.VISIBLE);
    	}
    	if ((myDS.skinResistanceValue > -1) && (showFull == true)) {
    		mSkinResTextView.setVisibility(View.VISIBLE);
    	}
    	else {
    		mSkinResTextView.setVisibility(View.GONE);
    	}
    	if ((myDS.skinTemperatureValue > -1) && (showFull == true)) {
    		mSkinTempTextView.setVisibility(View.VISIBLE);
    	}
    	else {
    		mSkinTempTextView.setVisibility(View.GONE);
    	}
    }

    protected void updateHeartAnimation() {
	    
	    int heartrate = myDS.heartrateValue;

	    // E.g. 60 bpm gives 30000 / 60 = 500 ms and 120 bpm gives 250 ms. At 20 bpm or less,
	    // including 0 and negatives, the fixed 1500 ms avoids dividing by zero.
	    if (heartrate > 20) {	    	
	    	heartAnimationDuration = 30000/heartrate;	    	
	    } else {
	    	heartAnimationDuration = 1500;
	    }
	    animate();	
	}
    
    
    protected void updatePRV() {
        if (isVisible()) {
        	
        	// LED and device current use the same formatting as updateHeartrate; the HRV text
        	// shows the last PPI value in ms.
        	mLedcurrentText.setText(String.format("%2.3f", myDS.ledcurrentValue)+" "+getResources().getText(R.string.current));
        	mHRVText.setText(Integer.toString(myDS.lastPpiValue)+" "+getResources().getText(R.string.ms));
        	
        	final String devCurrentString;
        	if (myDS.devCurrentValue > 1) {
        		devCurrentString = "+"+String.format("%2.3f", myDS.devCurrentValue) +" mA";
        	}
        	else {
        		devCurrentString = "+"+String.format("%3.1f", myDS.devCurrentValue*1000)+" uA";
        	}
        	mDevCurrentText.setText(devCurrentString);
        	
        }
	}
    /**
     * Skipped while hidden; setupUI sets the initial text.
     */
    protected void updateSDKVersion() {
        if (isVisible()) {
        	mSdkVersion.setText(myDS.sdkVersion);
        }
		
	}
    
	protected void updateProximity(Bundle b) {
		// Checks isAdded rather than isVisible, so proximity and deep-sleep views also update
		// while the fragment is hidden but attached.
		if ( (myHRW != null) && (isAdded() == true)) {
			// A PROXIMITY of 1 hides the proximity text; a missing key defaults to 0 and shows it.
			if (b.getInt("PROXIMITY", 0) == 1) {
				mProximity.setVisibility(View.GONE);
			}
			else {
				mProximity.setVisibility(View.VISIBLE);
			}
			// A missing STATUS defaults to -1, which has every bit set, so the bit-3 test passes
			// and the deep-sleep text appears.
			int statusValue = b.getInt("STATUS", -1);
			// status bit 3: deep sleep
			if ((statusValue & 8) == 8) {
				mDeepSleep.setText(getText(R.string.dsleepnset));
				mDeepSleep.setVisibility(View.VISIBLE);
			} 
			else {
				mDeepSleep.setVisibility(View.GONE);
			}
		}
    }
	
	protected void updateMode() {
        if (isVisible()) {
    		// Mode 4 shows the HRV label, the HRV value and the ms scale; any other mode shows the
    		// HRM label and hides both.
    		if (myDS.getMode() == 4) {
        		mModeTextView.setText(getText(R.string.hrv));
        		mHRVText.setVisibility(View.VISIBLE);
        		mMSScaleLayout.setVisibility(View.VISIBLE);
        	}
        	else {
        		mModeTextView.setText(getText(R.string.hrm));
        		mHRVText.setVisibility(View.GONE);
        		mMSScaleLayout.setVisibility(View.GONE);
        	}
        }
	}	
	
	  /**
	   * Loops until interrupted, posting animate to the UI thread roughly every 10 ms. Because
	   * animate restarts only finished beats, this starts each new beat promptly. Failures are
	   * printed and the loop carries on.
	   */
	  private class HeartAnimationThread extends Thread{
		    @Override
		    public void run(){
		     this.setName("HeartAnimationThread");
		      while(!isInterrupted()){
		        try{
		         myHRW.runOnUiThread(new Runnable() {
		          @Override
		          public void run() {
		           animate();
		          }
		         });
		        } catch (Exception e){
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
	  
	    protected void showFull(boolean show) {
	    	// Only stores the flag; it takes effect at the next setupUI or updateSkinbarVisibility
	    	// call.
	    	showFull = show;
	    }

}
