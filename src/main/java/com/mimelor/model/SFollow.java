/*
 * Pairs a followed object's id with its Type and a FOLLOW or UNFOLLOW Status. Gson maps the enums
 * by constant name, so renaming a constant breaks stored JSON. The copy constructor copies each
 * field by hand, so any new field must be added there too.
 */
package com.mimelor.model;

/**
 * One follow entry of the user. Filled by Gson by field name (objectId, type, status).
 */
public class SFollow {

	public static enum Type {
		OUTLET, MERCHANT, LOCATION, ORGANISER, VENUE, EVENT_CAMPAIGN
	}

	public static enum Status {
		FOLLOW, UNFOLLOW
	}

	private Integer objectId;
	private Type type;
	private Status status;

	public SFollow() {
	}

	public SFollow(SFollow other) {
		this.objectId = other.objectId;
		this.type = other.type;
		this.status = other.status;
	}

	public Integer getObjectId() {
		return objectId;
	}

	public void setObjectId(Integer objectId) {
		this.objectId = objectId;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}
}
