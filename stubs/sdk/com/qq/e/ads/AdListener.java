/* Stand-in for the Tencent banner SDK's ad listener, which no registry serves. */
package com.qq.e.ads;

public interface AdListener {
	public void onNoAd();

	public void onAdReceiv();

	public void onBannerClosed();

	public void onAdExposure();

	public void onAdClicked();
}
