/*
 * Tells whether an AdType is served as banner or video.
 */
package com.zalvotix.ads;

enum MediaType {
	BANNER_AD, VIDEO_AD;
}
