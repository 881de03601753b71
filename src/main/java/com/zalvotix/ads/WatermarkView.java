/*
 * A plain coloured view at least 12 dp square, converted to pixels with the screen density when it
 * is built.
 */
package com.zalvotix.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

/**
 * The mark in the corner of an AdView: a small grey square placeholder.
 */
class WatermarkView extends View {
	WatermarkView(Context context) {
		super(context);
		setBackgroundColor(Color.parseColor("#99808080"));
		setMinimumWidth(DIP.toPX(12));
		setMinimumHeight(DIP.toPX(12));
	}
}
