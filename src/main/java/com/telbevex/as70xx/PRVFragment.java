/*
 * Shows the pulse-interval screen: a PRVGraphView plus text labels for the median scale, heart
 * rate, last PPI, peak and signal quality. Values come from the DataStorage of the hosting
 * HeartrateWatch activity, which onAttach fetches before onCreateView runs setupUI. setupUI binds
 * the views and applies the compact or full layout according to showFull. onResume, and any
 * outside caller, use updatePRV to refresh the text and redraw the graph while the fragment is
 * visible. A tap on the root view passes a URI to the activity through
 * OnFragmentInteractionListener.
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

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link PRVFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link PRVFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PRVFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;;
    private HeartrateWatch myHRW;
    private DataStorage myDS;
    private PRVGraphView mHRVGraphView;
    private LinearLayout mScaleXLayout;
    private TextView mHeartrateText;
    private TextView mPPIText;
    private TextView mPeakText;
    private TextView mQualityText;
    private TextView mDataError;

    private TextView mMedianValue;
    private TextView mMedianPlus50;
    private TextView mMedianPlus100;
    private TextView mMedianMinus50;
    private TextView mMedianMinus100;

    /**
     * Selects the full or compact layout. setupUI reads it when the view is built, and updatePRV
     * reads it for the data-error label.
     */
    private boolean showFull = false;

    private View myView;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment PRVFragment.
     */
    public static PRVFragment newInstance(String param1, String param2) {
        // The two strings travel in the arguments bundle and are read back in onCreate, so they
        // survive the fragment being recreated.
        PRVFragment fragment = new PRVFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public PRVFragment() {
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

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        myView = inflater.inflate(R.layout.fragment_prv, container, false);
        myView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // ContentUris.withAppendedId adds the id 1 as the last path segment of an empty
                // URI, which identifies this screen to the listener.
                Uri screenUri = ContentUris.withAppendedId(Uri.EMPTY, 1);
                mListener.onHRVFragmentInteraction(screenUri);
            }
        });

        setupUI();

        return myView;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onHRVFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host must be a HeartrateWatch. If it is not, this cast throws a plain
        // ClassCastException before the listener check further down can add its message.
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
        // Clearing the listener makes onButtonPressed do nothing after the fragment is detached.
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the labels each time the fragment returns to the foreground.
        displayState();
        updatePRV();
    }

    protected void displayState() {

        switch (myDS.getState()) {
            default:
                break;
        }
    }

    private void setupUI() {

        mScaleXLayout = (LinearLayout) myView.findViewById(R.id.poincareScaleX);

        mHRVGraphView = (PRVGraphView) myView.findViewById(R.id.hrvGraphView);
        // The graph reads the same storage object as the labels, so both show the same data.
        mHRVGraphView.setStorage(myDS);

        mHeartrateText = (TextView) myView.findViewById(R.id.poincareHeartrateText);
        mHeartrateText.setText(getResources().getText(R.string.bpm));

        mQualityText = (TextView) myView.findViewById(R.id.poincareQualityText);
        mQualityText.setText(getResources().getText(R.string.qualityunknown));

        mPPIText = (TextView) myView.findViewById(R.id.poincarePpiText);
        mPPIText.setText("0 " + getResources().getText(R.string.ms));

        mPeakText = (TextView) myView.findViewById(R.id.poincarePeakText);
        mPeakText.setText(getResources().getText(R.string.peak) + " 0");

        mDataError = (TextView) myView.findViewById(R.id.poincareDataErrorText);

        mMedianValue = (TextView) myView.findViewById(R.id.medianvalue);
        mMedianPlus50 = (TextView) myView.findViewById(R.id.medianplus50);
        mMedianPlus100 = (TextView) myView.findViewById(R.id.medianplus100);
        mMedianMinus50 = (TextView) myView.findViewById(R.id.medianminus50);
        mMedianMinus100 = (TextView) myView.findViewById(R.id.medianminus100);

        // Only the x-scale row, heart rate, PPI and ±50 labels are toggled here; the median and
        // ±100 labels keep the visibility set in the layout.
        if (showFull) {

            mScaleXLayout.setVisibility(View.VISIBLE);
            mHeartrateText.setVisibility(View.VISIBLE);
            mPPIText.setVisibility(View.VISIBLE);

            // The data-error label appears only in full mode, and only when either error flag is
            // set.
            if (myDS.hrmdataError || myDS.hrvdataError) {
                mDataError.setVisibility(View.VISIBLE);
            } else {
                mDataError.setVisibility(View.GONE);
            }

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
     * Only stores the flag. Visibility set in setupUI changes when the view is next created, while
     * the error label follows the flag on the next updatePRV.
     */
    protected void showFull(boolean show) {
        showFull = show;
    }

    protected void updatePRV() {

        // isVisible is false before the view is added or while it is hidden, so the label fields
        // are not touched then.
        if (isVisible()) {

            mMedianValue.setText(Integer.toString(myDS.getMedian()));
            // The scale labels sit at fixed ±50 ms and ±100 ms steps around the median. With a
            // median of 800 they read 700, 750, 800, 850 and 900.
            mMedianPlus50.setText(Integer.toString(myDS.getMedian() + 50));
            mMedianMinus50.setText(Integer.toString(myDS.getMedian() - 50));
            mMedianMinus100.setText(Integer.toString(myDS.getMedian() - 100));
            mMedianPlus100.setText(Integer.toString(myDS.getMedian() + 100));

            if ((myDS.hrmdataError || myDS.hrvdataError) && showFull) {
                mDataError.setVisibility(View.VISIBLE);
            } else {
                mDataError.setVisibility(View.GONE);
            }

            // Float.toString keeps the decimal part, so 812 is shown as "812.0 ms".
            mPPIText.setText(Float.toString(myDS.lastPpiValue) + " " + getResources().getText(R.string.ms));

            // A negative heart rate shows the no-reading text instead of a number.
            if (myDS.heartrateValue < 0) {
                mHeartrateText.setText(getResources().getText(R.string.nobpm));
            } else {
                mHeartrateText.setText(Integer.toString(myDS.heartrateValue) + " "
                        + getResources().getText(R.string.bpm));
            }

            mPeakText.setText(getResources().getText(R.string.peak) + " "
                    + Integer.toString(myDS.peakValue));

            // Quality values map to bands: 0 to 2, 3 to 5, 6 to 8, 9 to 10, 11 to 20 and 21 to
            // 255. Example: a value of 4 selects qualityplus. A negative value or one above 255
            // leaves the previous text in place.
            if (myDS.signalqualityValue >= 0 && myDS.signalqualityValue <= 2) {
                mQualityText.setText(getResources().getText(R.string.qualityplusplus));
            } else if (myDS.signalqualityValue >= 3 && myDS.signalqualityValue <= 5) {
                mQualityText.setText(getResources().getText(R.string.qualityplus));
            } else if (myDS.signalqualityValue >= 6 && myDS.signalqualityValue <= 8) {
                mQualityText.setText(getResources().getText(R.string.qualityzero));
            } else if (myDS.signalqualityValue >= 9 && myDS.signalqualityValue <= 10) {
                mQualityText.setText(getResources().getText(R.string.qualityminus));
            } else if (myDS.signalqualityValue >= 11 && myDS.signalqualityValue <= 20) {
                mQualityText.setText(getResources().getText(R.string.qualityminusminus));
            } else if (myDS.signalqualityValue >= 21 && myDS.signalqualityValue <= 255) {
                mQualityText.setText(getResources().getText(R.string.qualityunknown));
            }

            // Asks the graph to redraw with the same storage the labels were just read from.
            mHRVGraphView.invalidate();
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives the URI built when the fragment's view is tapped, or the one passed to
         * onButtonPressed.
         */
        public void onHRVFragmentInteraction(Uri uri);
    }

}
