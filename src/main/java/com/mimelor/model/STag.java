package com.mimelor.model;

import com.google.gson.Gson;

import java.util.Date;

public class STag {
	public static enum TagType {
		NEW,
		SOLD_OUT,
		NONE,
		ZONE,
		GENERAL
	}
	private String name;
	private Date startDate;
	private Date endDate;
	private TagType usage;
	
	public STag(String name) {
		this.name = name;
	}
	
	/**
	 * Converts json to a tag
	 * @param json json of a single tag
	 * @return the tag, or null if it cannot be parsed
	 */
	public static STag fromJson(String json) {
		try {
			Gson gson = new Gson();
			return gson.fromJson(json, STag.class);
		} catch (Exception e) {}
		return null;
	}
	
	/**
	 * Converts json to an array of tags
	 * @param json json array of tags
	 * @return the tags, or null if they cannot be parsed
	 */
	public static STag[] fromJsonArray(String json) {
		try {
			Gson gson = new Gson();
			return gson.fromJson(json, STag[].class);
		} catch (Exception e) {}
		return null;
	}
	
	public String getName() {
		return name;
	}
	
	/**
	 * Both ends are inclusive, so a tag whose start or end equals the date is valid. A missing
	 * date on either side makes it invalid.
	 */
	public boolean isValidFor(Date date) {
		if (date == null || startDate == null || endDate == null)
			return false;
		return endDate.compareTo(date) >= 0 && startDate.compareTo(date) <= 0;
	}
	
	/**
	 * A tag without a usage reports NONE, never null.
	 */
	public TagType getTagType() {
		if (usage == null)
			return TagType.NONE;
		return usage;
	}
}
