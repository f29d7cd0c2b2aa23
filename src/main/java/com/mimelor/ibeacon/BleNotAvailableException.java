package com.mimelor.ibeacon;

/**
 * Thrown when Bluetooth LE is not available on this device
 */
public class BleNotAvailableException extends RuntimeException {
	/**
	 * Unchecked, so callers need not declare or catch it when BLE is missing.
	 */
	private static final long serialVersionUID = 2242747823097637729L;

	public BleNotAvailableException(String message) {
	    super(message);
	}

}
