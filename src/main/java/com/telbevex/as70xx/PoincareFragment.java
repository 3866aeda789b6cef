/*
 * Shows a Poincaré plot and text readouts (heart rate, interval, peak, signal quality) from the
 * DataStorage owned by the host activity. onAttach fetches that storage from the activity, which
 * must be both a HeartrateWatch and an OnFragmentInteractionListener. onCreateView then inflates
 * the layout, and setupUI binds the widgets and hands the storage to the graph. The showFull flag
 * decides in setupUI which extra widgets are visible, so it must be set before the view is created
 * to take effect. onResume and outside callers of updatePRV refresh the text from storage and
 * redraw the graph, and a tap anywhere on the root view reports a Uri to the listener.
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
 * {@link PoincareFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link PoincareFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class PoincareFragment extends Fragment {
	// the fragment initialization parameters
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";

	private String mParam1;
	private String mParam2;

	private OnFragmentInteractionListener mListener;

	/**
	 * Full mode shows the axis labels, x scale, heart rate, interval and error text; compact mode
	 * hides them.
	 */
	private boolean showFull = false;

	private HeartrateWatch myHRW;
	private DataStorage myDS;

	private View myView;

	private PoincareGraphView mPoincareGraphView;
	private LinearLayout poincareLinearLayout;
	private LinearLayout mScaleXLayout;
	private TextView poincareXmaxText;
	private TextView mHeartrateText;
	private TextView mQualityText;
	private TextView mPPIText;
	private TextView mPeakText;
	private TextView mDataError;
	private TextView my800;
	private TextView my700;
	private TextView leftspace;

	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @param param1 Parameter 1.
	 * @param param2 Parameter 2.
	 * @return A new instance of fragment PoincareFragment.
	 */
	public static PoincareFragment newInstance(String param1, String param2) {
		// The parameters travel in the arguments Bundle, which the framework keeps when it
		// recreates the fragment; onCreate reads them back.
		PoincareFragment fragment = new PoincareFragment();
		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, param1);
		args.putString(ARG_PARAM2, param2);
		fragment.setArguments(args);
		return fragment;
	}

	public PoincareFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments are null when the fragment was built with the plain constructor.
		if (getArguments() != null) {
			mParam1 = getArguments().getString(ARG_PARAM1);
			mParam2 = getArguments().getString(ARG_PARAM2);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		myView = inflater.inflate(R.layout.fragment_poincare, container, false);
		myView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap sends Uri.EMPTY with id 2 appended; the listener gets no other data
				// from this click.
				Uri uri = ContentUris.withAppendedId(Uri.EMPTY, 2);
				mListener.onPoincareFragmentInteraction(uri);
			}
		});
		setupUI();
		return myView;
	}

	public void onButtonPressed(Uri uri) {
		if (mListener != null) {
			mListener.onPoincareFragmentInteraction(uri);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This cast sits outside the try, so a host that is not a HeartrateWatch fails with the
		// plain ClassCastException rather than the message below.
		myHRW = (HeartrateWatch)activity;
		// The storage is fetched here because onAttach runs before onCreateView, where setupUI
		// passes it to the graph.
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
		// After detaching, onButtonPressed does nothing.
		mListener = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		displayState();
		updatePRV();
	}

	private void setupUI(){

		poincareLinearLayout = (LinearLayout) myView.findViewById(R.id.poincareLinearLayout);
		mScaleXLayout = (LinearLayout) myView.findViewById(R.id.poincareScaleX);
		mPoincareGraphView = (PoincareGraphView) myView.findViewById(R.id.poincareGraphView);
		mPoincareGraphView.setStorage(myDS);
		poincareXmaxText = (TextView) myView.findViewById(R.id.poincareXmaxText);
		// Posting defers the read until the UI thread handles later messages, by which time the
		// graph may have been sized; before its onSizeChanged runs, getMaxX still returns 1000.
		poincareLinearLayout.post(
				new Runnable() {
					@Override
					public void run() {
						poincareXmaxText.setText(Integer.toString(mPoincareGraphView.getMaxX()));
					}
				});
		mHeartrateText = (TextView) myView.findViewById(R.id.poincareHeartrateText);
		mHeartrateText.setText(getResources().getText(R.string.bpm));
		mQualityText = (TextView) myView.findViewById(R.id.poincareQualityText);
		mQualityText.setText(getResources().getText(R.string.qualityunknown));
		mPPIText = (TextView) myView.findViewById(R.id.poincarePpiText);
		// Placeholder readouts until the first updatePRV.
		mPPIText.setText(Integer.toString(0) + " " + getResources().getText(R.string.ms));
		mPeakText = (TextView) myView.findViewById(R.id.poincarePeakText);
		mPeakText.setText(getResources().getText(R.string.peak) + " " + Integer.toString(0));
		mDataError = (TextView) myView.findViewById(R.id.poincareDataErrorText);
		my700 = (TextView) myView.findViewById(R.id.y700);
		my800 = (TextView) myView.findViewById(R.id.y800);
		leftspace = (TextView) myView.findViewById(R.id.leftspace);

		// Visibility is fixed here from showFull. Calling showFull later changes only the error
		// text, through updatePRV, until the view is rebuilt.
		if (showFull) {
			my700.setVisibility(View.VISIBLE);
			my800.setVisibility(View.VISIBLE);
			leftspace.setVisibility(View.INVISIBLE);
			mScaleXLayout.setVisibility(View.VISIBLE);
			mHeartrateText.setVisibility(View.VISIBLE);
			mPPIText.setVisibility(View.VISIBLE);
			// The non-short-circuit | evaluates both flags but gives the same result as ||.
			if (myDS.hrmdataError|myDS.hrvdataError) mDataError.setVisibility(View.VISIBLE);
			else mDataError.setVisibility(View.GONE);
		} else {
			my700.setVisibility(View.GONE);
			my800.setVisibility(View.GONE);
			leftspace.setVisibility(View.GONE);
			mScaleXLayout.setVisibility(View.GONE);
			mHeartrateText.setVisibility(View.GONE);
			mPPIText.setVisibility(View.GONE);
			mDataError.setVisibility(View.GONE);
		}

	}

	protected void showFull(boolean showFull) {
		this.showFull = showFull;
	}

	protected void updatePRV() {
		// isVisible is false while the fragment has no view or is hidden, so updates arriving then
		// are dropped and the bound widgets are not touched.
		if (isVisible()) {
			if ((myDS.hrmdataError|myDS.hrvdataError) && showFull) mDataError.setVisibility(View.VISIBLE);
			else mDataError.setVisibility(View.GONE);
			// Float.toString keeps the fraction, so 812 ms shows as "812.0 ms".
			mPPIText.setText(Float.toString(myDS.lastPpiValue) + " " + getResources().getText(R.string.ms));
			// A negative heart rate means no reading and shows the no-bpm text.
			if (myDS.heartrateValue<0) mHeartrateText.setText(getResources().getText(R.string.nobpm));
			else mHeartrateText.setText(Integer.toString(myDS.heartrateValue) + " " + getResources().getText(R.string.bpm));
			mPeakText.setText(getResources().getText(R.string.peak) + " " + Integer.toString(myDS.peakValue));
			// The bands 0-2, 3-5, 6-8, 9-10 and 11-20 map in order to qualityplusplus,
			// qualityplus, qualityzero, qualityminus and qualityminusminus. 21-255 shows
			// qualityunknown, and a value outside 0-255 leaves the previous text. For example, 7
			// shows qualityzero.
			if (myDS.signalqualityValue>=0 && myDS.signalqualityValue<=2)
				mQualityText.setText(getResources().getText(R.string.qualityplusplus));
			else if (myDS.signalqualityValue>=3 && myDS.signalqualityValue<=5)
				mQualityText.setText(getResources().getText(R.string.qualityplus));
			else if (myDS.signalqualityValue>=6 && myDS.signalqualityValue<=8)
				mQualityText.setText(getResources().getText(R.string.qualityzero));
			else if (myDS.signalqualityValue>=9 && myDS.signalqualityValue<=10)
				mQualityText.setText(getResources().getText(R.string.qualityminus));
			else if (myDS.signalqualityValue>=11 && myDS.signalqualityValue<=20)
				mQualityText.setText(getResources().getText(R.string.qualityminusminus));
			else if (myDS.signalqualityValue>=21 && myDS.signalqualityValue<=255)
				mQualityText.setText(getResources().getText(R.string.qualityunknown));

			// Redraws the graph, which reads the newest values from the shared storage in its
			// onDraw.
			mPoincareGraphView.invalidate();
		}
	}

	protected void displayState(){
		switch (myDS.getState()){
			default: {
			}
		};
	}

	/**
	 * This interface must be implemented by activities that contain this
	 * fragment to allow an interaction in this fragment to be communicated
	 * to the activity and potentially other fragments contained in that
	 * activity.
	 * <p/>
	 * See the Android Training lesson <a href=
	 * "http://developer.android.com/training/basics/fragments/communicating.html"
	 * >Communicating with Other Fragments</a> for more information.
	 */
	public interface OnFragmentInteractionListener {
		/**
		 * Receives the Uri sent when the user taps the fragment's view.
		 */
		public void onPoincareFragmentInteraction(Uri uri);
	}

}
