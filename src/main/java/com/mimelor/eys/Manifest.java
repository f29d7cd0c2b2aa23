/*
 * Holds the cloud-to-device message permission suffix as a constant.
 */
package com.mimelor.eys;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE=".permission.C2D_MESSAGE";
	}
}
