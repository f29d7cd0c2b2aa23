/*
 * Holds one coupon row. The constructor reads nine cursor columns by position, turning the status
 * and type names into enums and reading dates through Utility, and getContentValues writes the
 * same fields back. Every status but NEW counts as expired, and a missing or unknown type reads
 * back as CAMPAIGN.
 */
package com.mimelor.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.mimelor.internal.DbTable;
import com.mimelor.internal.Utility;

import java.util.Date;

public class SCoupon extends SObject {

	/* -- internal enums -- */
	public enum CouponStatus {
		NEW, REDEEMED, REDEEMED_OFFLINE, EXPIRED, REFUNDED, PENDING, ABANDONED
	}

	private Integer campaignId;
	private Date time;
	private CouponStatus status;
	private String offlineInfo;
	private SCampaign.Type type;

	private Date downloadedTime;
	private Date couponExpirationTime;
	private Date couponStartTime;

	public SCoupon(Cursor cursor) {
		super(cursor);
		setId(cursor.getInt(0));
		setCampaignId(cursor.getInt(1));
		setTime(Utility.getDate(cursor, 2));
		// valueOf throws for a null or unknown status name, so that row fails to load.
		setStatus(CouponStatus.valueOf(cursor.getString(3)));
		setOfflineInfo(cursor.getString(4));

		// Unknown or missing type values are left unset
		try {
			type = SCampaign.Type.valueOf(cursor.getString(5));
		} catch (Exception e) {

		}

		downloadedTime = Utility.getDate(cursor, 6);
		couponExpirationTime = Utility.getDate(cursor, 7);
		couponStartTime = Utility.getDate(cursor, 8);
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues values = super.getContentValues();
		values.put("campaignId", campaignId);
		Utility.setDate(values, "time", time);
		// status must be non-null here, or name() throws.
		values.put("status", status.name());
		values.put("offlineInfo", offlineInfo);
		// An unset type is left out rather than written as null.
		if (type != null) {
			values.put("type", type.name());
		}

		Utility.setDate(values, "downloadedTime", downloadedTime);
		Utility.setDate(values, "couponExpirationTime", couponExpirationTime);
		Utility.setDate(values, "couponStartTime", couponStartTime);
		return values;
	}

	@Override
	public DbTable getTable() {
		return DbTable.COUPON;
	}

	public boolean isCouponExpired() {
		if (status == CouponStatus.NEW) {
			try {
				Date currentDate = new Date();
				// Expired once the expiration time is at or before now: expiring at 5000 ms with
				// now at 5000 ms gives 0, so the result is true.
				if ((getCouponExpirationTime().getTime() - currentDate.getTime()) <= 0) {
					return true;
				}

			} catch (Exception e) {

			}

			// Also reached when the expiration time is null, since getTime() throws into the empty
			// catch, so such a NEW coupon never expires.
			return false;
		}

		// Any status other than NEW, such as PENDING, reports expired.
		return true;
	}

	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	public CouponStatus getStatus() {
		return status;
	}

	public void setStatus(CouponStatus status) {
		this.status = status;
	}

	public Integer getCampaignId() {
		return campaignId;
	}

	public void setCampaignId(Integer campaignId) {
		this.campaignId = campaignId;
	}

	public String getOfflineInfo() {
		return offlineInfo;
	}

	public void setOfflineInfo(String offlineInfo) {
		this.offlineInfo = offlineInfo;
	}

	public SCampaign.Type getType() {
		if (type == null) {
			return SCampaign.Type.CAMPAIGN;
		}
		return type;
	}

	public Date getDownloadedTime() {
		return downloadedTime;
	}

	public Date getCouponExpirationTime() {
		return couponExpirationTime;
	}

	public Date getCouponStartTime() {
		return couponStartTime;
	}

}
