/*
 * Represents a schedule row that marks a campaign as featured during a time window at a set of
 * outlets. It is read from cursor columns 0 to 6 by position and written back by name after the
 * superclass values. The window checks exclude both endpoints.
 */
package com.mimelor.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.mimelor.internal.DbTable;
import com.mimelor.internal.Utility;

import java.util.Date;

public class SFeaturedCampaign extends SObject {
	public static enum FeaturedStatus
	{
		PUBLISHED, ACTIVE, EXPIRED
	}
	private Date startTime;
	private Date endTime;
	private Integer campaignId;
	private Integer[] outletIds;
	private FeaturedStatus status;
	private SCampaign.Type type;
	public SFeaturedCampaign(Cursor cursor) {
		super(cursor);
		// The id is set again from column 0 after super(cursor) has run.
		setId(cursor.getInt(0));
		setCampaignId(cursor.getInt(1));
		setStartTime(Utility.getDate(cursor, 2));
		setEndTime(Utility.getDate(cursor, 3));
		setOutletIds(Utility.getIntegerArray(cursor, 4));
		// An unknown or null status throws out of the constructor, whereas an unparseable type
		// only leaves type null, which getType turns into CAMPAIGN.
		setStatus(FeaturedStatus.valueOf(cursor.getString(5)));
		try {
			this.type = SCampaign.Type.valueOf(cursor.getString(6));
		}
		catch (Exception ignored){

		}
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues out = super.getContentValues();
		out.put("campaignId", this.campaignId);
		Utility.setDate(out, "startTime", this.startTime);
		Utility.setDate(out, "endTime", this.endTime);
		out.put("outletIds", Utility.getJson(this.outletIds));
		// status must be non-null here; a null type is left out of the row.
		out.put("status", this.status.name());
		if(this.type != null) {
			out.put("type", this.type.name());
		}
		return out;
	}

	@Override
	public DbTable getTable() {
		return DbTable.FEATURED_CAMPAIGN;
	}
	
	public boolean isFeaturedAtCurrentMoment()
	{
		try {
			Date currentTime = new Date();
			// Both bounds are strict: with a window from 09:00 to 17:00, exactly 09:00 returns
			// false and 09:00:01 returns true. A null start or end time throws inside the try and
			// returns false.
			if(currentTime.compareTo(getStartTime()) > 0 && currentTime.compareTo(getEndTime()) < 0)
			{
				return true;
			}	
		} catch (Exception e) {}
		return false;
	}
	
	public boolean isFeaturedAtDate(Date date)
	{
		try {
			// Uses the same strict window test against the given date; a null date throws inside
			// the try and returns false.
			if(date.compareTo(getStartTime()) > 0 && date.compareTo(getEndTime()) < 0)
			{
				return true;
			}	
		} catch (Exception e) {}
		return false;
	}
	
	//Getters and setters.
	public Date getStartTime() {
		return startTime;
	}
	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}
	public Date getEndTime() {
		return endTime;
	}
	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}
	public Integer getCampaignId() {
		return campaignId;
	}
	public void setCampaignId(Integer campaignId) {
		this.campaignId = campaignId;
	}
	public Integer[] getOutletIds() {
		return outletIds;
	}
	public void setOutletIds(Integer[] outletIds) {
		this.outletIds = outletIds;
	}
	public FeaturedStatus getStatus() {
		return status;
	}
	public void setStatus(FeaturedStatus status) {
		this.status = status;
	}
	public SCampaign.Type getType()
	{
		return this.type == null ?SCampaign.Type.CAMPAIGN : this.type;
	}

}
