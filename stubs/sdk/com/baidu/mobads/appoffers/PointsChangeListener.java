/* Stand-in for the Baidu offer-wall SDK's points listener, which no registry serves. */
package com.baidu.mobads.appoffers;

public interface PointsChangeListener {
	public void onPointsChanged(int points);
}
