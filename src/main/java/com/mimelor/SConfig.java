/*
 * Abstract configuration base whose subclasses must supply an application identifier string.
 */
package com.mimelor;

public abstract class SConfig {
	public abstract String getAppId();
}
