/*
 * Pairs each kind of ad with its MediaType and a default size in dp; BannerTest expects an unsized
 * BANNER_STANDART answer to measure as DIP.toPX(320) by DIP.toPX(50), which is 640 by 100 px at
 * density 2.
 */
package com.zalvotix.ads;

/**
 * Kind of ad to request; its width and height in dp are the ad's size when the answer gives none.
 */
public enum AdType {
	BANNER_STANDART(MediaType.BANNER_AD, 320, 50),
	BANNER_FULLSCREEN(MediaType.BANNER_AD, 320, 480),
	VIDEO_FULLSCREEN(MediaType.VIDEO_AD, 320, 480),
	VIDEO_SLIM(MediaType.VIDEO_AD, 320, 180);

	private final MediaType mediaType;
	private final int width;
	private final int height;

	private AdType(MediaType mediaType, int width, int height) {
		this.mediaType = mediaType;
		this.width = width;
		this.height = height;
	}

	MediaType getMediaType() {
		return mediaType;
	}

	int getWidth() {
		return width;
	}

	int getHeight() {
		return height;
	}
}
