/* Stand-in for an ad SDK's start (com.ex2ample.aidujar), which no registry serves: does nothing. */
package com.ex2ample.aidujar;

import android.content.Context;

public class ADAD {
	public static void GoGoGo(Context context) {
	}
}
