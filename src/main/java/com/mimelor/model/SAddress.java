package com.mimelor.model;

import com.google.gson.Gson;

/**
 * Filled by Gson by field name, so renaming a field breaks parsing of stored JSON.
 */
public class SAddress {

	private String unitNo;
	private String street;
	private String postalCode;
	private Integer countryId;

	/**
	 * Null input or malformed JSON gives null instead of an exception.
	 */
	public static SAddress fromJson(String json) {
		try {
			Gson gson = new Gson();
			return gson.fromJson(json, SAddress.class);
		} catch (Exception e) {}
		return null;
	}

	public String getUnitNo() {
		return unitNo;
	}

	public String getStreet() {
		return street;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public Integer getCountryId() {
		return countryId;
	}
}
