/*
 * Maps a province row read from a cursor to an object and back into ContentValues for the PROVINCE
 * table, on top of the base fields from SObject.
 */
package com.mimelor.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.mimelor.internal.DbTable;

public class SProvince extends SObject {
	private String name;
	private Integer parentId;
	private Integer countryId;
	
	public SProvince(Cursor cursor) {
		super(cursor);
		// Columns are read by position, so the query must select id, name, parentId and countryId
		// in that order.
		this.id = cursor.getInt(0);
		this.name = cursor.getString(1);
		this.parentId = cursor.getInt(2);
		this.countryId = cursor.getInt(3);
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
		return DbTable.PROVINCE;
	}
	
	public String getName() {
		return this.name;
	}
	
	public Integer getParentId() {
		return parentId;
	}
	
	public Integer getCountryId() {
		return countryId;
	}
}
