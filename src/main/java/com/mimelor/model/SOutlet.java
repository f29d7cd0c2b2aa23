/*
 * Maps an outlet row between a Cursor and ContentValues and answers category membership. The
 * constructor reads columns 0 to 11 by position, decoding address, contacts and tags from JSON and
 * category ids through Utility. getContentValues writes the same fields by column name, the JSON
 * ones through Gson. Merchant and location are held only as integer ids, not as loaded objects.
 */
package com.mimelor.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.Gson;
import com.mimelor.internal.DbTable;
import com.mimelor.internal.Utility;

public class SOutlet extends SObject {
	
	private String name;
	private String code;
	private String operationHours;
	private Integer merchantId;
	private Integer locationId;
    private Integer categoryIds[];
	private SAddress address;
	private SContact contacts[];
	private OutletStatus status;
    private Long mapId;
    private STag[] tags;
	
	/**
	 * Column order is fixed. Location id is read from index 6 and merchant id from index 7, the
	 * reverse of how the fields are declared, so swapping the query's columns silently mixes the
	 * two ids.
	 */
	public SOutlet(Cursor cursor) {
		super(cursor);
		setId(cursor.getInt(0));
		setName(cursor.getString(1));
		setCode(cursor.getString(2));
		setOperationHours(cursor.getString(3));
		setAddress(SAddress.fromJson(cursor.getString(4)));
		setContacts(SContact.fromJsonArray(cursor.getString(5)));
		setLocationId(cursor.getInt(6));
		setMerchantId(cursor.getInt(7));
        setCategoryIds(Utility.getIntegerArray(cursor, 8));
        setStatus(OutletStatus.valueOf(cursor.getString(9)));
        // getLong returns a primitive, which is boxed into the Long field here.
        mapId = cursor.getLong(10);
        tags = STag.fromJsonArray(cursor.getString(11));
	}
	
	@Override
	public ContentValues getContentValues() {
	    // The contacts array goes under the "contact" key. locationId, merchantId and mapId are
	    // put as boxed numbers, and status must be non-null for name().
	    ContentValues values = super.getContentValues();
	    values.put("name", name);
	    values.put("code", code);
	    values.put("operationHours", operationHours);

	    Gson gson = new Gson();
	    // A Gson failure is logged. The puts after the failing one in this block are skipped, but
	    // the columns written after the try are still added.
	    try {
	      values.put("address", gson.toJson(address));
	      values.put("contact", gson.toJson(contacts));
	      values.put("tags", gson.toJson(tags));
	    } catch (Exception e) {
	      e.printStackTrace();
	    }

	    values.put("locationId", locationId);
	    values.put("merchantId", merchantId);
	    values.put("categoryIds", Utility.getJson(categoryIds));
	    values.put("status", status.name());
	    values.put("mapId", mapId);
	    return values;
	}
	
	// ----------------------------------- Getters & Setters ------------------------------------------ //
	
	@Override
	public DbTable getTable() {
		return DbTable.OUTLET;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getOperationHours() {
		return operationHours;
	}

	public void setOperationHours(String operationHours) {
		this.operationHours = operationHours;
	}

	public Integer getMerchantId() {
		return merchantId;
	}

	public void setMerchantId(Integer merchantId) {
		this.merchantId = merchantId;
	}

	public Integer getLocationId() {
		return locationId;
	}

	public void setLocationId(Integer locationId) {
		this.locationId = locationId;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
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

	public OutletStatus getStatus() {
		return status;
	}

	public void setStatus(OutletStatus status) {
		this.status = status;
	}
	
	public enum OutletStatus {
		ACTIVE, INACTIVE
	}

    public Integer[] getCategoryIds() {
        return categoryIds;
    }

    public void setCategoryIds(Integer[] categoryIds) {
        this.categoryIds = categoryIds;
    }

    public Long getMapId() {
      return mapId;
    }

    public STag[] getTags() {
        return tags;
    }

    /**
     * Returns true only when category matches one of categoryIds by int value: with {2, 9}, a
     * category of 9 gives true. A null category or a null categoryIds gives false, the latter
     * through the caught exception.
     */
    public boolean belongsToCategory(Integer category) {
        if (category != null) {
            try {
                for (int integer : categoryIds) {
                    if (integer == category) {
                        return true;
                    }
                }
            } catch (Exception e) {
            }
        }

        return false;
    }

}
