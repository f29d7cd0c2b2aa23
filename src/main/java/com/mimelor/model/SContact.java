package com.mimelor.model;

import com.google.gson.Gson;

/**
 * Filled by Gson by field name, so renaming a field breaks parsing of stored JSON.
 */
public class SContact {

	private String phone;

	/**
	 * Null input or malformed JSON gives null instead of an exception.
	 */
	public static SContact[] fromJsonArray(String json) {
		try {
			Gson gson = new Gson();
			return gson.fromJson(json, SContact[].class);
		} catch (Exception e) {}
		return null;
	}

	public String getPhone() {
		return phone;
	}
}
