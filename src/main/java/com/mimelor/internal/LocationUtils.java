package com.mimelor.internal;

// Simple container for constant values in location services
public final class LocationUtils {

	// Milliseconds per second
	public static final int MILLISECONDS_PER_SECOND = 1000;

	// The update interval
	public static final int UPDATE_INTERVAL_IN_SECONDS = 20;
	/**
	 * Used below: 1000 * 6 gives a 6000 ms fastest interval, against 1000 * 20 = 20000 ms for
	 * regular updates.
	 */
	public static final int FAST_CEILING_IN_SECONDS = 6;

	// Update interval in milliseconds
	public static final long UPDATE_INTERVAL_IN_MILLISECONDS = MILLISECONDS_PER_SECOND
			* UPDATE_INTERVAL_IN_SECONDS;

	// A fast ceiling of update intervals
	public static final long FAST_INTERVAL_CEILING_IN_MILLISECONDS = MILLISECONDS_PER_SECOND
			* FAST_CEILING_IN_SECONDS;

	// Request code for resolving a connection failure
	public static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

	public static final String EMPTY_STRING = new String();
}
