/*
 * Stand-in for the Tencent banner SDK's AdView (com.qq.e.ads), which no registry serves: an empty
 * view that never has an ad, so it takes no room.
 */
package com.qq.e.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {

	private AdListener mListener;

	public AdView(Activity activity, AdSize size, String appId, String posId) {
		super(activity);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(0, 0);
	}

	public void setAdListener(AdListener listener) {
		mListener = listener;
	}

	public void fetchAd(AdRequest request) {
		if (mListener != null) {
			// Called inside fetchAd itself, whereas the SDK reports only after a network request.
			mListener.onNoAd();
		}
	}
}
