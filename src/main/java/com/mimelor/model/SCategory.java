package com.mimelor.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.mimelor.internal.DbTable;

/**
 * Category row. Columns 0 to 4 are id, name, image, subTitle and status.
 */
public class SCategory extends SObject {

	public static enum CategoryStatus {
		ACTIVE, INACTIVE
	}

	private String name;
	private String image;
	private String subTitle;
	private CategoryStatus status;

	/**
	 * An unknown or null status (the table default is '0') is swallowed and leaves it null.
	 */
	public SCategory(Cursor cursor) {
		super(cursor);
		name = cursor.getString(1);
		image = cursor.getString(2);
		subTitle = cursor.getString(3);
		try {
			status = CategoryStatus.valueOf(cursor.getString(4));
		} catch (Exception ignored) {

		}
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues values = super.getContentValues();
		values.put("name", name);
		values.put("image", image);
		values.put("subTitle", subTitle);
		if (status != null) {
			values.put("status", status.name());
		}
		return values;
	}

	@Override
	public DbTable getTable() {
		return DbTable.CATEGORY;
	}

	public String getName() {
		return name;
	}
}
