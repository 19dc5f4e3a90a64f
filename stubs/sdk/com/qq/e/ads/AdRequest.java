/* Stand-in for the Tencent banner SDK's ad request, which no registry serves: settings only. */
package com.qq.e.ads;

public class AdRequest {
	public void setRefresh(int seconds) {
	}

	public void setShowCloseBtn(boolean show) {
	}
}
