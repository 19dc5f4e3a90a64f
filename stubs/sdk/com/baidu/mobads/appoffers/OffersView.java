/* Stand-in for the Baidu offer-wall SDK's offers view, which no registry serves: an empty view. */
package com.baidu.mobads.appoffers;

import android.content.Context;
import android.view.View;

public class OffersView extends View {
	public OffersView(Context context, boolean flag) {
		super(context);
	}
}
