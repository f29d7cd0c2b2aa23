/*
 * Holds one country row read from a cursor by position (id, name, code) and adds name and code to
 * the base ContentValues for the COUNTRY table, so the query's column order must match.
 */
package com.mimelor.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.mimelor.internal.DbTable;

public class SCountry extends SObject {

	private String name;
	private String code;

	
	public SCountry(Cursor cursor) {
		super(cursor);
		id = cursor.getInt(0);
		name = cursor.getString(1);
		code = cursor.getString(2);
	}
	
	@Override
	public ContentValues getContentValues() {
		ContentValues values = super.getContentValues();
		values.put("name", name);
		values.put("code", code);
		return values;
	}
	
	@Override
	public DbTable getTable() {
		return DbTable.COUNTRY;
	}

	public String getName() {
		return name;
	}

	public String getCode() {
		return code;
	}
	
}
