/*
 * Shows an offers panel. onCreateView inflates a RelativeLayout with a light grey background, and
 * AddOfferView later adds a single OffersView into it. AddOfferView depends on onCreateView having
 * run first, because the layout and the context both come from it.
 */
package com.qualevik.torrentsearcher.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.baidu.mobads.appoffers.OffersView;
import com.qualevik.torrentsearcher.MainActivity;
import com.qualevik.torrentsearcher.R;

public class AppFragment extends Fragment {
	private Context mContext;
	private MainActivity mActivity;
	private OffersView mOv;
	private RelativeLayout mMain;

	public AppFragment() {
	}

	public AppFragment(MainActivity activity) {
		this.mActivity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mMain = (RelativeLayout) inflater.inflate(R.layout.layout_app, null);
		mMain.setBackgroundColor(Color.parseColor("#DDDDDD"));
		mContext = inflater.getContext();
		return mMain;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// When the fragment was built without the activity, it is taken from getActivity, which
		// must be a MainActivity or the cast throws.
		if (mActivity == null)
			mActivity = (MainActivity) getActivity();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public void AddOfferView() {
		if (mMain == null)
			Log.e("AddOfferView", "mMain is null");
		else
			if (mOv == null) {
				mOv = new OffersView(mContext, false);
				mMain.addView(mOv);
			}
	}
}
