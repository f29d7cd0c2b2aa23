package com.mimelor.internal;

/**
 * 
 * DbTable enum
 * 
 * Enum for the Database table names
 * 
 */
public enum DbTable {
	/**
	 * Each constant is the value a model's getTable() returns, e.g. CAMPAIGN for SCampaign.
	 */
	FEATURED_CAMPAIGN, 
	CAMPAIGN, 
	EVENT,
	OUTLET, 
	LOCATION, 
	MERCHANT, 
	CATEGORY, 
	COUPON,
	LOCATION_TYPE,
	PROVINCE,
	CITY,
	ORGANISER,
	VENUE,
	STATE,
	COUNTRY,
	WALLET_TRANSACTION;
}
