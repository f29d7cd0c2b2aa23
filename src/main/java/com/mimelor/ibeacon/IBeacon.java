package com.mimelor.ibeacon;

/**
 * A beacon reported by a scan.
 */
public class IBeacon {
}
