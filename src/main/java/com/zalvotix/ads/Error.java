/*
 * Inside this package the name hides java.lang.Error; printed by constant name.
 */
package com.zalvotix.ads;

/**
 * Reasons an ad failed, passed to the listeners.
 */
public enum Error {
	SERVER_ERROR, NO_FILL, INVALID_AD_SIZE;
}
