/*
 * Kept in one place so every SDK view shows the same text.
 */
package com.zalvotix.ads;

/**
 * Texts the SDK shows on its own views.
 */
class Strings {
	static final String CAN_SKIP_AFTER = "Skip in";
}
