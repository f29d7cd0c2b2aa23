/*
 * Maps an organiser row between a Cursor and ContentValues. The constructor reads columns 0 to 5
 * by position, and getContentValues writes them back by name, with the address as Gson JSON, the
 * images through Utility and the status by enum name.
 */
package com.mimelor.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.Gson;
import com.mimelor.internal.DbTable;
import com.mimelor.internal.Utility;

public class SOrganiser extends SObject {
	
	private String name;
	private String description;
	private String images[];
	private SAddress address;
	private OrganiserStatus status;

	@Override
	public DbTable getTable() {
		return DbTable.ORGANISER;
	}

	public SOrganiser(Cursor cursor) {
		super(cursor);
		setId(cursor.getInt(0));
		setName(cursor.getString(1));
		setDescription(cursor.getString(2));
		setImages(Utility.getStringArray(cursor, 3));
		// valueOf accepts exactly ACTIVE, SUSPENDED or DELETED; anything else, or null, throws and
		// the row is not built.
		setStatus(OrganiserStatus.valueOf(cursor.getString(4)));
		setAddress(SAddress.fromJson(cursor.getString(5)));
	}
	
	@Override
	public ContentValues getContentValues() {
		ContentValues values = super.getContentValues();
		values.put("name", name);
	    values.put("description", description);
	    
	    Gson gson = new Gson();
	    // Images are written inside the try, so a failure on the address also drops them. Status
	    // is written outside the try and throws if it is null.
	    try {
	      values.put("address", gson.toJson(address));
	      values.put("images", Utility.getJson(images));
	    } catch (Exception e) {
	      e.printStackTrace();
	    }
	    
	    values.put("status", status.name());
		return values;
	}
	
	// ----------------------------------- Getters & Setters ------------------------------------------ //

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public SAddress getAddress() {
		return address;
	}

	public void setAddress(SAddress address) {
		this.address = address;
	}

	public OrganiserStatus getStatus() {
		return status;
	}

	public void setStatus(OrganiserStatus status) {
		this.status = status;
	}
	
	public enum OrganiserStatus {
		ACTIVE, SUSPENDED, DELETED
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String[] getImages() {
		return images;
	}

	public void setImages(String[] images) {
		this.images = images;
	}

}
