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

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link FlickerFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class FlickerFragment extends Fragment {
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    // TODO: Rename and change types of parameters
    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    private View myView;
    private DataStorage myDS;
    private HeartrateWatch myHRW;
    private boolean showFull = false;

    private PRVGraphView mHRVGraphView;
    private LinearLayout mScaleXLayout;
    private TextView mHeartrateText; /**< Text showing the current heart rate. */
    private TextView mQualityText; /**< Text showing the signal quality. */
    private TextView mPPIText; /**< Text showing the current ppi value. */
    private TextView mPeakText; /**< Text showing the current peak value. */
    private TextView mDataError; /**< Text showing data error. */
    private TextView mMedianValue; /**< Text showing the current median PPI value. */
    private TextView mMedianPlus50; /**< Text showing the median + 50ms PPI value. */
    private TextView mMedianPlus100; /**< Text showing the median + 100ms PPI value. */
    private TextView mMedianMinus50; /**< Text showing the median - 50ms PPI value. */
    private TextView mMedianMinus100; /**< Text showing the median - 100ms PPI value. */

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment FlickerFragment.
     */
    // TODO: Rename and change types and number of parameters
    public static FlickerFragment newInstance(String param1, String param2) {
        // The parameters go into the arguments Bundle because the framework recreates fragments
        // through the empty constructor and restores only the arguments.
        FlickerFragment fragment = new FlickerFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public FlickerFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment is built with the constructor directly, and then
        // both parameters stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        myView = inflater.inflate(R.layout.fragment_prv, container, false);
        myView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A click anywhere on the fragment sends the host a URI with id 1 appended to the
                // empty URI.
                Uri screenUri = ContentUris.withAppendedId(Uri.EMPTY, 1);
                mListener.onHRVFragmentInteraction(screenUri);
            }
        });
        setupUI();
        return myView;
    }

    // TODO: Rename method, update argument and hook method into UI event
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onHRVFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The activity must be a HeartrateWatch as well as a listener. This cast runs first and
        // fails without the message below. myDS is taken here because onAttach runs before
        // onCreateView, so setupUI can pass it to the graph view.
        myHRW = (HeartrateWatch)activity;
        myDS = myHRW.getStorage();

        try {
            // The cast is rethrown with a message that names the host activity.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // This is cleared so onButtonPressed stops forwarding once the fragment has left its
        // activity.
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        displayState();
        updatePRV();
    }

    /**
     * Initializes the components of the user interface.
     */
    private void setupUI() {
        mScaleXLayout = (LinearLayout) myView.findViewById(R.id.poincareScaleX);

        mHRVGraphView = (PRVGraphView)myView.findViewById(R.id.hrvGraphView);
        mHRVGraphView.setStorage(myDS);

        mHeartrateText = (TextView)myView.findViewById(R.id.poincareHeartrateText);
        mHeartrateText.setText(getResources().getText(R.string.bpm));

        mQualityText = (TextView)myView.findViewById(R.id.poincareQualityText);
        mQualityText.setText(getResources().getText(R.string.qualityunknown));

        mPPIText = (TextView)myView.findViewById(R.id.poincarePpiText);
        // These are placeholder texts that stay until the first updatePRV.
        mPPIText.setText("0 " + getResources().getText(R.string.ms));

        mPeakText = (TextView)myView.findViewById(R.id.poincarePeakText);
        mPeakText.setText(getResources().getText(R.string.peak) + " " + "0");

        mDataError = (TextView)myView.findViewById(R.id.poincareDataErrorText);

        mMedianValue = (TextView)myView.findViewById(R.id.medianvalue);
        mMedianPlus50 = (TextView)myView.findViewById(R.id.medianplus50);
        mMedianPlus100 = (TextView)myView.findViewById(R.id.medianplus100);
        mMedianMinus50 = (TextView)myView.findViewById(R.id.medianminus50);
        mMedianMinus100 = (TextView)myView.findViewById(R.id.medianminus100);

        // showFull is read only here, when the view is built. A later showFull() call leaves these
        // views as they are until the view is created again. The one exception is mDataError,
        // which updatePRV checks again.
        if(showFull) {
            mScaleXLayout.setVisibility(View.VISIBLE);
            mHeartrateText.setVisibility(View.VISIBLE);
            mPPIText.setVisibility(View.VISIBLE);
            if(myDS.hrmdataError || myDS.hrvdataError)
                mDataError.setVisibility(View.VISIBLE);
            else
                mDataError.setVisibility(View.GONE);
            mMedianPlus50.setVisibility(View.VISIBLE);
            mMedianMinus50.setVisibility(View.VISIBLE);
        } else {
            mScaleXLayout.setVisibility(View.GONE);
            mHeartrateText.setVisibility(View.GONE);
            mPPIText.setVisibility(View.GONE);
            mDataError.setVisibility(View.GONE);
            mMedianPlus50.setVisibility(View.GONE);
            mMedianMinus50.setVisibility(View.GONE);
        }
    }

    /**
     * This takes effect at the next view creation, so it must be called before onCreateView.
     */
    protected void showFull(boolean showF) {
        showFull = showF;
    }

    protected void updatePRV() {
        // Nothing is updated unless the fragment is visible, so calls made while it is hidden or
        // detached have no effect.
        if(isVisible()) {
            // Labels are offsets from the median in ms. A median of 800 gives 700 and 750 on the
            // minus labels and 850 and 900 on the plus labels.
            mMedianValue.setText(Integer.toString(myDS.getMedian()));
            mMedianPlus50.setText(Integer.toString(myDS.getMedian() + 50));
            mMedianMinus50.setText(Integer.toString(myDS.getMedian() - 50));
            mMedianMinus100.setText(Integer.toString(myDS.getMedian() - 100));
            mMedianPlus100.setText(Integer.toString(myDS.getMedian() + 100));

            // The error label appears only in full mode, even when an error flag is set.
            if((myDS.hrmdataError || myDS.hrvdataError) && showFull)
                mDataError.setVisibility(View.VISIBLE);
            else
                mDataError.setVisibility(View.GONE);

            mPPIText.setText(Float.toString(myDS.lastPpiValue) + " " + getResources().getText(R.string.ms));

            // A negative heart rate means no value is available, so the no-bpm text is shown.
            if(myDS.heartrateValue < 0)
                mHeartrateText.setText(getResources().getText(R.string.nobpm));
            else
                mHeartrateText.setText(Integer.toString(myDS.heartrateValue) + " " + getResources().getText(R.string.bpm));
            mPeakText.setText(getResources().getText(R.string.peak) + " " + Integer.toString(myDS.peakValue));

            // Signal quality is split into bands: 0-2, 3-5, 6-8, 9-10, 11-20 and 21-255. A value
            // below 0 or above 255 matches no band and keeps the previous text.
            if(myDS.signalqualityValue >= 0 && myDS.signalqualityValue <= 2)
                mQualityText.setText(getResources().getText(R.string.qualityplusplus));
            else if(myDS.signalqualityValue >= 3 && myDS.signalqualityValue <= 5)
                mQualityText.setText(getResources().getText(R.string.qualityplus));
            else if(myDS.signalqualityValue >= 6 && myDS.signalqualityValue <= 8)
                mQualityText.setText(getResources().getText(R.string.qualityzero));
            else if(myDS.signalqualityValue >= 9 && myDS.signalqualityValue <= 10)
                mQualityText.setText(getResources().getText(R.string.qualityminus));
            else if(myDS.signalqualityValue >= 11 && myDS.signalqualityValue <= 20)
                mQualityText.setText(getResources().getText(R.string.qualityminusminus));
            else if(myDS.signalqualityValue >= 21 && myDS.signalqualityValue <= 255)
                mQualityText.setText(getResources().getText(R.string.qualityunknown));

            // Forces the graph to redraw from the shared storage.
            mHRVGraphView.invalidate();
        }
    }

    protected void displayState() {
        switch(myDS.getState())
        {

        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        // TODO: Update argument type and name
        public void onHRVFragmentInteraction(Uri uri);
    }

}
