/*
 * Shows autoregression results for heart-rate data in a fragment. The host activity supplies a
 * shared DataStorage in onAttach; setupUI hands that storage to an ARGraphView and also reads it
 * for the text labels. The layout is inflated and labelled once in onCreateView, and the full-view
 * flag decides at that point which labels are visible, so showFull must be set before the view is
 * created. On each resume, and whenever the host calls updatePRV, the labels are refilled from the
 * storage fields and the graph is redrawn, but only while the fragment is visible. A click
 * anywhere on the view is passed to the activity through the listener interface.
 */
package com.telbevex.as70xx;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentUris;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ARFragment extends Fragment {
    /**
     * Host activity, cast when the fragment is attached; it is the source of myDS.
     */
    private HeartrateWatch myHRW;
    /**
     * Storage shared with the host. updatePRV reads it, and it is passed to the graph view, so the
     * labels and the curve show the same data.
     */
    private DataStorage myDS;
    
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    /**
     * Full-view flag, read by setupUI when the view is built and by updatePRV for the data error
     * label. While it is false, the scale, heart rate, interval, error and ±50 labels stay hidden.
     */
    private boolean showFull = false;

    private View myView;
    private LinearLayout mScaleXLayout;
    private ARGraphView mARGraphView;
    
    private TextView mHeartrateText;
    private TextView mQualityText;
    private TextView mDataError;
    private TextView mPPIText;
    private TextView mPeakText;
    private TextView mMedianValue;
    private TextView mMedianMinus50;
    private TextView mMedianMinus100;
    private TextView mMedianPlus50;
    private TextView mMedianPlus100;
    /**
     * @return A new instance of fragment ARFragment.
     */
    public static ARFragment newInstance(String param1, String param2) {
        // The parameters travel in the arguments Bundle, so onCreate can read them back when the
        // system recreates the fragment.
        ARFragment fragment = new ARFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }
    public ARFragment() {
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
        // inflate fragment layout
        myView = inflater.inflate(R.layout.fragment_autoregression, container, false);
        // take click on view to enable full view
        myView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Share the URI with the parent activity
                // The activity receives the empty URI with id 3 appended as its only path segment.
                Uri uri = ContentUris.withAppendedId(Uri.EMPTY, 3L);
                mListener.onAutoregressionFragmentInteraction(uri);
            }
        });
        
        // setup UI elements and translate texts
        setupUI();
        
        // return inflated layout to caller
        return myView;
    }

    // Communicate with parent activity 
    public void onButtonPressed(Uri uri) {
        // onDetach clears the listener, so calls made after detachment are dropped.
        if (mListener != null) {
        	mListener.onAutoregressionFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a HeartrateWatch; any other activity fails here with a plain
        // ClassCastException, before the listener check below. This runs before onCreateView, so
        // myDS is already set when setupUI hands it to the graph.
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
        // Dropping the reference makes onButtonPressed a no-op until the fragment is attached
        // again.
        mListener = null;
    }

    @Override
    public void onResume () {
    	super.onResume();
        // Refreshing on every resume makes the labels show data that arrived while the fragment
        // was paused.
        displayState();
        updatePRV();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        public void onAutoregressionFragmentInteraction(Uri uri);
    }

    /**
     * setup UI elements and translate texts
     */
    private void setupUI () {
        mScaleXLayout = (LinearLayout) myView.findViewById(R.id.poincareScaleX);
        mARGraphView = (ARGraphView) myView.findViewById(R.id.arGraphView);
        // The graph reads its curve straight from this shared storage in onDraw, so it needs no
        // copy of the data.
        mARGraphView.setStorage(myDS);

        // These are placeholder texts, shown until the first updatePRV call fills in real values.
        mHeartrateText = (TextView) myView.findViewById(R.id.poincareHeartrateText);
        mHeartrateText.setText(getResources().getText(R.string.bpm));
        mQualityText = (TextView) myView.findViewById(R.id.poincareQualityText);
        mQualityText.setText(getResources().getText(R.string.qualityunknown));
        mPPIText = (TextView) myView.findViewById(R.id.poincarePpiText);
        mPPIText.setText("0 " + getResources().getText(R.string.ms));
        mPeakText = (TextView) myView.findViewById(R.id.poincarePeakText);
        mPeakText.setText(getResources().getText(R.string.peak) + " 0");
        mDataError = (TextView) myView.findViewById(R.id.poincareDataErrorText);
        mMedianValue = (TextView)myView.findViewById(R.id.medianvalue);
        mMedianPlus50 = (TextView)myView.findViewById(R.id.medianplus50);
        mMedianPlus100 = (TextView)myView.findViewById(R.id.medianplus100);
        mMedianMinus50 = (TextView)myView.findViewById(R.id.medianminus50);
        mMedianMinus100 = (TextView)myView.findViewById(R.id.medianminus100);

        // is this fragment displayed in a fullview or together with other fragments - adept visibility
        if (showFull) {
            mScaleXLayout.setVisibility(View.VISIBLE);
            mHeartrateText.setVisibility(View.VISIBLE);
            mPPIText.setVisibility(View.VISIBLE);
            // In full view the error label appears when either the heart-rate data or the interval
            // data is flagged as faulty.
            if (myDS.hrmdataError || myDS.hrvdataError) {
                mDataError.setVisibility(View.VISIBLE);
            }
            else {
                mDataError.setVisibility(View.GONE);
            }
            mMedianPlus50.setVisibility(View.VISIBLE);
            mMedianMinus50.setVisibility(View.VISIBLE);            
        }
        else {
            mScaleXLayout.setVisibility(View.GONE);
            mHeartrateText.setVisibility(View.GONE);
            mPPIText.setVisibility(View.GONE);
            mDataError.setVisibility(View.GONE);
            mMedianPlus50.setVisibility(View.GONE);
            mMedianMinus50.setVisibility(View.GONE);
        }
    }

    /**
     *  set display option
     *  @param show - show in fullscreen mode
     */
    protected void showFull (boolean show) {
        // The value is only stored here. It changes the layout at the next setupUI, that is when
        // the view is next created, and it affects the error label at the next updatePRV.
        showFull = show;
    }

    /**
     * update DataStorage data
     */
    protected void updatePRV () {
    	// isVisible stays false until the view has been created and shown, so the label fields
    	// assigned in setupUI are set whenever this block runs.
    	if (isVisible()) {
    	    // These are fixed axis labels from 0 to 2.0 in 0.5 steps. They match the graph view's
    	    // default range of 0 to 2 and its horizontal grid lines at 0.5, 1.0 and 1.5.
    	    mMedianValue.setText("1.0");
    	    mMedianPlus50.setText("1.5");
    	    mMedianMinus50.setText("0.5");
    	    mMedianMinus100.setText("0");
    	    mMedianPlus100.setText("2.0");
    	    
    	    // The label shows only in full view, so a data error during a shared layout does not
    	    // make it reappear.
    	    if (((myDS.hrmdataError) || (myDS.hrvdataError)) && (showFull == true)) {
    	        mDataError.setVisibility(View.VISIBLE);
            }
            else {
                mDataError.setVisibility(View.GONE);
            }
            mPPIText.setText(Float.toString(myDS.lastPpiValue) + " " + getResources().getText(R.string.ms));
            // A negative heart rate shows the no-bpm text; for example, -1 never appears as "-1
            // bpm".
            if ( myDS.heartrateValue < 0 ) {
                mHeartrateText.setText(getResources().getText(R.string.nobpm));
            }
            else {
                mHeartrateText.setText(Integer.toString(myDS.heartrateValue) + " " + getResources().getText(R.string.bpm));
            }
            mPeakText.setText(getResources().getText(R.string.peak) + " " + Integer.toString(myDS.peakValue));

            // Signal quality is sorted into six texts by range: 0–2, 3–5, 6–8, 9–10, 11–20 and
            // 21–255. For example, 7 gives qualityzero. A value below 0 or above 255 matches no
            // branch and leaves the previous text in place.
            if (( myDS.signalqualityValue >= 0 ) && ( myDS.signalqualityValue <= 2 )) {
                mQualityText.setText(getResources().getText(R.string.qualityplusplus));
            }
            else if (( myDS.signalqualityValue >= 3 ) && ( myDS.signalqualityValue <= 5 )) {
                mQualityText.setText(getResources().getText(R.string.qualityplus));
            }
            else if (( myDS.signalqualityValue >= 6 ) && ( myDS.signalqualityValue <= 8 )) {
                mQualityText.setText(getResources().getText(R.string.qualityzero));
            }
            else if (( myDS.signalqualityValue >= 9 ) && ( myDS.signalqualityValue <= 10 )) {
                mQualityText.setText(getResources().getText(R.string.qualityminus));
            }
            else if (( myDS.signalqualityValue >= 11 ) && ( myDS.signalqualityValue <= 20 )) {
                mQualityText.setText(getResources().getText(R.string.qualityminusminus));
            }
            else if (( myDS.signalqualityValue >= 21 ) && ( myDS.signalqualityValue <= 255 )) {
                mQualityText.setText(getResources().getText(R.string.qualityunknown));
            }
            
            // Invalidating forces a redraw, so the graph picks up the current frequency response
            // from the shared storage.
            mARGraphView.invalidate();
        }
    }

    /**
     * show current sensor state
     */
    protected void displayState () {
    	switch (myDS.getState()) {


		default:
			break;
    	}
    }
    
}
