/*
 * Holds the fields shared by campaigns and events, which subclasses pass on through the Cursor
 * constructor and getContentValues. Through Utility, images are stored as a JSON array string and
 * times as epoch milliseconds. A NULL or malformed images column therefore reads as null, and a
 * null time is written as SQL NULL.
 */
package com.mimelor.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.mimelor.internal.Utility;

import java.util.Date;

/**
 * Common part of campaigns and events. Reads columns 0-5: id, name, description, images,
 * startTime and endTime.
 */
public abstract class SIncident extends SObject {

	private String name;
	private String description;
	private String[] images;
	private Date startTime;
	private Date endTime;

	protected SIncident(Cursor cursor) {
		super(cursor);
		name = cursor.getString(1);
		description = cursor.getString(2);
		images = Utility.getStringArray(cursor, 3);
		startTime = Utility.getDate(cursor, 4);
		endTime = Utility.getDate(cursor, 5);
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues values = super.getContentValues();
		values.put("name", name);
		values.put("description", description);
		values.put("images", Utility.getJson(images));
		Utility.setDate(values, "startTime", startTime);
		Utility.setDate(values, "endTime", endTime);
		return values;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String[] getImages() {
		// Returns the array itself, so a caller's edits change what getContentValues writes.
		return images;
	}

	public Date getStartTime() {
		return startTime;
	}

	public Date getEndTime() {
		return endTime;
	}
}
