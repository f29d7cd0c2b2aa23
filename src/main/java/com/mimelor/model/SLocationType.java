/*
 * Wraps a database cursor row through the SObject constructor and reports DbTable.LOCATION_TYPE as
 * its table.
 */
package com.mimelor.model;

import android.database.Cursor;

import com.mimelor.internal.DbTable;

public class SLocationType extends SObject {

	protected SLocationType(Cursor cursor) {
		super(cursor);
	}

	@Override
	public DbTable getTable() {
		return DbTable.LOCATION_TYPE;
	}
}
