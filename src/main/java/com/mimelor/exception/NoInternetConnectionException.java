package com.mimelor.exception;

/**
 * Signals that there is no Internet connectivity
 */
public class NoInternetConnectionException extends Exception {
	/**
	 * Fixed serial version keeps serialized instances readable across builds of this class.
	 */
	private static final long serialVersionUID = -7022602143257991383L;

}
