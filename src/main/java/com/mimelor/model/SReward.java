/*
 * A campaign subtype built from the same cursor and stored in SCampaign's table.
 */
package com.mimelor.model;

import android.database.Cursor;

import com.mimelor.internal.DbTable;

class SReward extends SCampaign {
	
	public SReward(Cursor cursor) {
		super(cursor);
	}
	
	@Override
	public DbTable getTable() {
		return super.getTable();
	}

}
