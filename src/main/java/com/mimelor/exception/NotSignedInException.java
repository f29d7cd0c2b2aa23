package com.mimelor.exception;

/**
 * Throws when user is not signed in to the system, but is required.
 */
public class NotSignedInException extends Exception {

	/**
	 * Fixed serial version keeps serialized instances readable across builds of this class.
	 */
	private static final long serialVersionUID = -8864655560251475511L;
}
