/*
 * Maps one location row between a database Cursor and ContentValues. The constructor reads the
 * Cursor by fixed column position and turns JSON text columns into address, contacts, coordinates,
 * tags and two lists of string maps. getContentValues starts from the values SObject returns and
 * adds this class's columns by name, writing nested values back as JSON through Gson. getTable
 * names the table that both directions use.
 */
package com.mimelor.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mimelor.internal.DbTable;
import com.mimelor.internal.Utility;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SLocation extends SObject {
	
	private String name;
	private String description;
	private String images[];
	private LocationStatus status;
	private String logo;
	private String shareLink;
	private SAddress address;
	private SContact contacts[];
	private SGeoLocation coordinates;
	private ArrayList<HashMap<String, String>> additionalInfo;
	private ArrayList<HashMap<String, String>> socialMedia;
	private STag tags[];
	
	/**
	 * Column indices are fixed. The query behind the cursor must select its columns in exactly the
	 * order read here, 0 to 12, or fields get the wrong data or a parse throws.
	 */
	public SLocation(Cursor cursor) {
		super(cursor);
		setId(cursor.getInt(0));
		setName(cursor.getString(1));
		setDescription(cursor.getString(2));
		setImages(Utility.getStringArray(cursor, 3));
		// valueOf is exact and case-sensitive: "ACTIVE" gives LocationStatus.ACTIVE, while
		// "active", any other text or a null column throws and aborts construction.
		setStatus(LocationStatus.valueOf(cursor.getString(4)));
		setAddress(SAddress.fromJson(cursor.getString(5)));
		setContacts(SContact.fromJsonArray(cursor.getString(6)));
		setCoordinates(SGeoLocation.fromJson(cursor.getString(7)));
		// A null column leaves additionalInfo null. Malformed JSON is swallowed by the empty catch
		// and also leaves it null, instead of failing the whole row. The TypeToken keeps the
		// generic type, so Gson builds an ArrayList of string HashMaps, and the cast below relies
		// on that.
		try {
			String additionalInfoString = cursor.getString(8);
			if (additionalInfoString != null) {
				Gson gson = new Gson();
				Type listType = new TypeToken<ArrayList<HashMap<String, String>>>(){}.getType();
				
				List<HashMap<String, String>> aInfo = gson.fromJson(additionalInfoString, listType);
				additionalInfo = (ArrayList<HashMap<String, String>>) aInfo;
			}
		} catch (Exception e) {}
		
		// Same null and failure handling as additionalInfo, applied to the socialMedia column at
		// index 9.
		try {
			String socialString = cursor.getString(9);
			if (socialString != null) {
				Gson gson = new Gson();
				Type listType = new TypeToken<ArrayList<HashMap<String, String>>>(){}.getType();
				
				List<HashMap<String, String>> sMedia = gson.fromJson(socialString, listType);
				socialMedia = (ArrayList<HashMap<String, String>>) sMedia;
			}
		} catch (Exception e) {}
		
		setLogo(cursor.getString(10));
		tags = STag.fromJsonArray(cursor.getString(11));
		shareLink = cursor.getString(12);
	}
	
	@Override
	public ContentValues getContentValues() {
		// Keys are column names, so the order of the put calls does not matter; note that the
		// contacts array is written under the key "contact".
		ContentValues values = super.getContentValues();
		values.put("name", name);
		values.put("description", description);
		values.put("images", Utility.getJson(images));
		// status must be set: a null status throws here, before anything is returned.
		values.put("status", status.name());
		values.put("logo", logo);
		values.put("shareLink", shareLink);
		
		Gson gson = new Gson();
	    // A Gson failure is only logged, so the JSON columns from the failing put onward are
	    // missing from the returned values.
	    try {
	      values.put("address", gson.toJson(address));
	      values.put("contact", gson.toJson(contacts));
	      values.put("coordinates", gson.toJson(coordinates));
	      values.put("additionalInfo", gson.toJson(additionalInfo));
	      values.put("socialMedia", gson.toJson(socialMedia));
	      values.put("tags", gson.toJson(tags));
	    } catch (Exception e) {
	      e.printStackTrace();
	    }
	    
		return values;
	}

	// ----------------------------------- Getters & Setters ------------------------------------------ //
	
	@Override
	public DbTable getTable() {
		return DbTable.LOCATION;
	}
	
	public SAddress getAddress() {
		return address;
	}

	public void setAddress(SAddress address) {
		this.address = address;
	}

	public SContact[] getContacts() {
		return contacts;
	}

	public void setContacts(SContact[] contacts) {
		this.contacts = contacts;
	}

	public SGeoLocation getCoordinates() {
		return coordinates;
	}

	public void setCoordinates(SGeoLocation coordinates) {
		this.coordinates = coordinates;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String[] getImages() {
		return images;
	}

	public void setImages(String[] images) {
		this.images = images;
	}

	public LocationStatus getStatus() {
		return status;
	}

	public void setStatus(LocationStatus status) {
		this.status = status;
	}
	
	/**
	 * Stored with name() and read back with valueOf, so renaming a constant breaks rows already
	 * saved.
	 */
	public enum LocationStatus {
		ACTIVE, INACTIVE
	}

	@Override
	public String toString() {
		String toString;
		try {
			// Falls back to SObject's string if building this one throws.
			toString = "<SLocation> name = " + name + " id = " + getId();
		}  catch (Exception e) {
			toString = super.toString();
		}
		return toString;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public ArrayList<HashMap<String, String>> getAdditionalInfo() {
		return additionalInfo;
	}

	public ArrayList<HashMap<String, String>> getSocialMedia() {
		return socialMedia;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public STag[] getTags() {
		return tags;
	}

	public String getShareLink() {
		return shareLink;
	}

}
