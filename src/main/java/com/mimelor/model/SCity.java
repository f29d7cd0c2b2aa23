/*
 * Holds one city row loaded from a cursor and writes its fields back as ContentValues for the CITY
 * table. The constructor reads columns by position: id, name, parentId, countryId.
 */
package com.mimelor.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.mimelor.internal.DbTable;

public class SCity extends SObject {

	private String name;
	private Integer parentId;
	private Integer countryId;

	
	public SCity(Cursor cursor) {
		super(cursor);
		id = cursor.getInt(0);
		name = cursor.getString(1);
		// Autoboxed from int, so parentId is never null here.
		parentId = cursor.getInt(2);
		countryId = cursor.getInt(3);
	}
	
	@Override
	public ContentValues getContentValues() {
		ContentValues values = super.getContentValues();
		values.put("name", name);
		values.put("parentId", parentId);
		values.put("countryId", countryId);
		return values;
	}
	
	@Override
	public DbTable getTable() {
		return DbTable.CITY;
	}

	public String getName() {
		return name;
	}

	public Integer getParentId() {
		return parentId;
	}

	public Integer getCountryId() {
		return countryId;
	}
	
}
