package com.mimelor.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.mimelor.internal.DbTable;

/**
 * Base of every stored row. Subclasses need a public constructor taking a Cursor, which the
 * database handler finds by reflection. Column 0 is always the id.
 */
public abstract class SObject {

	protected int id;

	protected SObject(Cursor cursor) {
		id = cursor.getInt(0);
	}

	/**
	 * Always holds the id, so values with one entry or none mean nothing else to write.
	 */
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		values.put("id", id);
		return values;
	}

	public abstract DbTable getTable();

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
}
