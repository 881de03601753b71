package com.zalvotix.ads;

import android.content.Context;
import android.widget.VideoView;

/**
 * The platform's VideoView, under the name the video banner uses.
 */
class VideoView18 extends VideoView {
	VideoView18(Context context) {
		super(context);
	}
}
