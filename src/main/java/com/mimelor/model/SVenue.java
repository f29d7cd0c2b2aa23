/*
 * Converts a venue between a database cursor row and ContentValues: the constructor reads columns
 * by fixed position, and getContentValues adds name, description, status and JSON-encoded address
 * and images to the values built by the parent class.
 */
package com.mimelor.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.Gson;
import com.mimelor.internal.DbTable;
import com.mimelor.internal.Utility;

public class SVenue extends SObject{
	public enum VenueStatus {
		ACTIVE, SUSPENDED, DELETED;
	}
	private String name;
	private SAddress address;
	private VenueStatus status;
	private String description;
	private String[] images;
	
	@Override
	public DbTable getTable() {
		return DbTable.VENUE;
	}
	
	/**
	 * Expects the columns in the order id, name, description, images, status, address. The status
	 * text must exactly match a VenueStatus constant, or valueOf throws.
	 */
	public SVenue(Cursor c) 
	{
		super(c);
		setId(c.getInt(0));
		setName(c.getString(1));
		setDescription(c.getString(2));
		setImages(Utility.getStringArray(c, 3));
		setStatus(VenueStatus.valueOf(c.getString(4)));
		setAddress(SAddress.fromJson(c.getString(5)));
	}
	
    @Override
    public ContentValues getContentValues() {
    	ContentValues cv = super.getContentValues();
    	cv.put("name", name);
    	cv.put("description", description);
    	// A failure while encoding the address or images is only printed, so the values are still
    	// returned, possibly without those keys.
    	try {
    		Gson gson = new Gson();
    		cv.put("address", gson.toJson(address));
    		cv.put("images", Utility.getJson(images));
		} catch (Exception e) {
			e.printStackTrace();
		}
    	// status must be set before this call; a null status throws here.
    	cv.put("status", status.name());
    	return cv;
    }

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

	public VenueStatus getStatus() {
		return status;
	}

	public void setStatus(VenueStatus status) {
		this.status = status;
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
