/*
 * Both directions round to the nearest whole number: at density 1.5, toPX(50) is 75 and toDP(100)
 * is 67.
 */
package com.zalvotix.ads;

import android.content.res.Resources;

/**
 * Converts between dp and pixels with the screen's density.
 */
class DIP {
	static int toPX(int dp) {
		return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
	}

	static int toDP(int px) {
		return Math.round(px / Resources.getSystem().getDisplayMetrics().density);
	}
}
