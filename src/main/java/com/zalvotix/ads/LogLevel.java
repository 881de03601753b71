/*
 * Reordering the constants changes which messages pass the ordinal comparison.
 */
package com.zalvotix.ads;

/**
 * Log levels from the most to the least verbose; AdLog compares their ordinals.
 */
public enum LogLevel {
	VERBOSE, DEBUG, INFO, WARNING, ERROR;
}
