package com.mimelor.ibeacon.client;

/**
 * A failure to get a beacon's data from its server.
 */
public class DataProviderException extends Exception {
	private static final long serialVersionUID = 1L;
}
