/*
 * Holds one wallet transaction row: the constructor reads eight cursor columns by position,
 * converting dates through Utility.getDate, and getContentValues writes them back by column name
 * for the WALLET_TRANSACTION table. lastSyncTime is the only field that can change after
 * construction, through its setter, so the next getContentValues call writes the new value.
 */
package com.mimelor.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.mimelor.internal.DbTable;
import com.mimelor.internal.Utility;

import java.util.Date;

public class SWalletTransaction extends SObject {
	private Date dateCreated;
	private double amount;
	private String description;
	private double balance;
	private String currency;
	private int currencyId;
	private Date lastSyncTime;
	
	public SWalletTransaction(Cursor cursor) {
		super(cursor);
		// The column order must be id, dateCreated, amount, description, balance, currency,
		// currencyId, lastSyncTime.
		this.id = cursor.getInt(0);
		this.dateCreated = Utility.getDate(cursor, 1);
		this.amount = cursor.getDouble(2);
		this.description = cursor.getString(3);
		this.balance = cursor.getDouble(4);
		this.currency = cursor.getString(5);
		this.currencyId = cursor.getInt(6);
		this.lastSyncTime = Utility.getDate(cursor, 7);
	}
	
	@Override
	public ContentValues getContentValues() {
		ContentValues values = super.getContentValues();
		// id is put after the base values, so this value wins if they already hold the same key.
		values.put("id", id);
		Utility.setDate(values, "dateCreated", dateCreated);
		values.put("amount", amount);
		values.put("description", description);
		values.put("balance", balance);
		values.put("currency", currency);
		values.put("currencyId", currencyId);
		Utility.setDate(values, "lastSyncTime", lastSyncTime);
		return values;
	}
	
	public Date getDateCreated() {
		return dateCreated;
	}
	
	public double getAmount() {
		return amount;
	}
	
	public String getDescription() {
		return description;
	}
	
	public double getBalance() {
		return balance;
	}
	
	public String getCurrency() {
		return currency;
	}
	
	public int getCurrencyId() {
		return currencyId;
	}
	
	public Date getLastSyncTime() {
		return lastSyncTime;
	}
	
	public void setLastSyncTime(Date otherLastSyncTime) {
		lastSyncTime = otherLastSyncTime;
	}
	
	@Override
	public DbTable getTable() {
		return DbTable.WALLET_TRANSACTION;
	}
}
