/*
 * Stand-in for the Baidu offer-wall SDK (com.baidu.mobads.appoffers), which no registry serves:
 * no offers here, only the points ledger, kept in the app's preferences and starting at 0.
 */
package com.baidu.mobads.appoffers;

import android.content.Context;

public class OffersManager {

	private static PointsChangeListener sListener;

	public static int getPoints(Context context) {
		return context.getSharedPreferences("offers", Context.MODE_PRIVATE).getInt("points", 0);
	}

	public static void addPoints(Context context, int points) {
		setPoints(context, getPoints(context) + points);
	}

	public static void subPoints(Context context, int points) {
		setPoints(context, getPoints(context) - points);
	}

	private static void setPoints(Context context, int points) {
		context.getSharedPreferences("offers", Context.MODE_PRIVATE).edit()
				.putInt("points", points).commit();
		if (sListener != null) {
			sListener.onPointsChanged(points);
		}
	}

	public static String getCurrencyName(Context context) {
		return "积分";
	}

	public static void setPointsChangeListener(PointsChangeListener listener) {
		sListener = listener;
	}

	/** There is no offer wall here: nothing opens. */
	public static void showOffers(Context context) {
	}
}
