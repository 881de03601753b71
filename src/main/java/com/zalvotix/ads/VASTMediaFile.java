/*
 * One media file URL, kept serializable so a parcelled Request carries it.
 */
package com.zalvotix.ads;

import java.io.Serializable;

class VASTMediaFile implements Serializable {
	private static final long serialVersionUID = 1L;

	private String url;

	VASTMediaFile(String url) {
		this.url = url;
	}

	String getUrl() {
		return url;
	}
}
