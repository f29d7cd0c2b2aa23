/*
 * Represents an event stored in the local database. It is rebuilt from cursor columns 6 through 17
 * by position and written back by column name. The organiser and the venue are each stored as an
 * id column plus a type column, and are rebuilt as inner objects. Every enum column is parsed with
 * valueOf without a catch, so a null or unknown value throws out of the constructor.
 * getContentValues likewise needs all of those enums to be non-null.
 */
package com.mimelor.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.Gson;
import com.mimelor.internal.DbTable;
import com.mimelor.internal.Utility;

import java.util.Date;

public class SEvent extends SIncident {
	
	public static enum OrganiserType {
		OUTLET, MERCHANT, LOCATION,ORGANISER
	}

	public static enum VenueType {
		OUTLET, LOCATION, ORGANISER,VENUE,MERCHANT
	}

	public static enum RepeatType {
		WEEKLY_ON_DAY, WEEKLY_ON_FRI_SAT, MONTHLY_ON_DAY, YEARLY_ON_DAY, DAILY, NONE
	}

	public static enum EventStatus {
		DRAFT, PUBLISHED, LIVE, ENDED
	}

	public static enum EventType {
		ONGOING, ONE_TIME, ONE_OFF
	}

	/**
	 * Non-static inner class, so an instance is tied to an SEvent and, from outside, must be
	 * created through an event instance.
	 */
	public class Organiser {
		private Integer id;
		private OrganiserType type;

		public Integer getId() {
			return id;
		}

		public void setId(Integer id) {
			this.id = id;
		}

		public OrganiserType getType() {
			return type;
		}

		public void setType(OrganiserType type) {
			this.type = type;
		}

	}

	public class Venue {
		private Integer id;
		private VenueType type;

		public Integer getId() {
			return id;
		}

		public void setId(Integer id) {
			this.id = id;
		}

		public VenueType getType() {
			return type;
		}

		public void setType(VenueType type) {
			this.type = type;
		}

	}
	private Date campaignStartTime;
	private Date campaignEndTime;
	private String repeatDay;
	private Organiser organiser;
	private Venue venue;
	private RepeatType repeatType;
	private EventType type;
	private EventStatus status;
	private String shareLink;
	private STag[] tags;

	public SEvent(Cursor cursor) {
		super(cursor);
		this.setCampaignStartTime(Utility.getDate(cursor, 6));
		this.setCampaignEndTime(Utility.getDate(cursor, 7));
		this.setRepeatType(RepeatType.valueOf(cursor.getString(8)));
		this.setRepeatDay(cursor.getString(9));
		// The constructor creates both the organiser and the venue, which getContentValues reads
		// without null checks; replacing either with null through its setter would make that
		// method throw.
		this.organiser = new Organiser();
		this.organiser.setId(cursor.getInt(10));
		this.organiser.setType(OrganiserType.valueOf(cursor.getString(11)));
		this.venue = new Venue();
		this.venue.setId(cursor.getInt(12));
		this.venue.setType(VenueType.valueOf(cursor.getString(13)));
		this.setType(EventType.valueOf(cursor.getString(14)));
		this.setStatus(EventStatus.valueOf(cursor.getString(15)));
		this.shareLink = cursor.getString(16);
		this.tags = STag.fromJsonArray(cursor.getString(17));
	}
	
	@Override
	public ContentValues getContentValues() {
		ContentValues out = super.getContentValues();
		Utility.setDate(out, "campaignStartTime", this.campaignStartTime);
		Utility.setDate(out, "campaignEndTime", this.campaignEndTime);
		// repeatType, the organiser and venue types, type and status must all be non-null, because
		// name() is called on each one.
		out.put("repeatType", this.repeatType.name());
		out.put("repeatDay", this.repeatDay);
		out.put("organiserId", this.organiser.getId());
		out.put("organiserType", this.organiser.getType().name());
		out.put("venueId", this.venue.getId());
		out.put("venueType", this.venue.getType().name());
		out.put("type", this.type.name());
		out.put("status", this.status.name());
		out.put("shareLink", this.shareLink);
		// If tags serialization fails, the trace is printed and the tags key is left out of the
		// row.
		Gson gson = new Gson();
		try {
			out.put("tags", gson.toJson(this.tags));
		}catch (Exception e){
			e.printStackTrace();
		}
		return out;
	}

	@Override
	public DbTable getTable() {
		return DbTable.EVENT;
	}

	public Date getCampaignStartTime() {
		return campaignStartTime;
	}

	public void setCampaignStartTime(Date campaignStartTime) {
		this.campaignStartTime = campaignStartTime;
	}

	public Date getCampaignEndTime() {
		return campaignEndTime;
	}

	public void setCampaignEndTime(Date campaignEndTime) {
		this.campaignEndTime = campaignEndTime;
	}

	public String getRepeatDay() {
		return repeatDay;
	}

	public void setRepeatDay(String repeatDay) {
		this.repeatDay = repeatDay;
	}

	public Organiser getOrganiser() {
		return organiser;
	}

	public void setOrganiser(Organiser organiser) {
		this.organiser = organiser;
	}

	public Venue getVenue() {
		return venue;
	}

	public void setVenue(Venue venue) {
		this.venue = venue;
	}

	public RepeatType getRepeatType() {
		return repeatType;
	}

	public void setRepeatType(RepeatType repeatType) {
		this.repeatType = repeatType;
	}

	public EventType getType() {
		return type;
	}

	public void setType(EventType type) {
		this.type = type;
	}

	public EventStatus getStatus() {
		return status;
	}

	public void setStatus(EventStatus status) {
		this.status = status;
	}
	public String getShareLink()
	{
		return this.shareLink;
	}

	public STag[] getTags()
	{
		return this.tags;
	}
	/**
	 * Returns the first tag of the given type in array order, or null when there are none. With
	 * checkValidity set, only a tag whose isValidFor(new Date()) returns true qualifies.
	 */
	private STag getTagOfType(STag.TagType tagType,boolean checkValidity)
	{
		if(this.tags!= null)
		{
            for (STag tag : this.tags) {
                if (tag.getTagType() == tagType && (!checkValidity || tag.isValidFor(new Date()))) {
                    return tag;
                }
            }
		}
		return null;
	}

	/**
	 * NEW tags must be valid at the current moment to be returned.
	 */
	public STag getNewTag()
	{
		return this.getTagOfType(STag.TagType.NEW,true);
	}
}
