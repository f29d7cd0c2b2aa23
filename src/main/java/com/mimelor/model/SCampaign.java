/*
 * Represents a campaign or reward that is stored in the local database. It is rebuilt from a
 * cursor by column position and written back by column name. The constructor's index order must
 * therefore match the table's column order, while getContentValues uses names. Helpers answer
 * whether the campaign has expired, format the discount text, test membership in a category,
 * location or outlet, and look up tags.
 */
package com.mimelor.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.Gson;
import com.mimelor.internal.DbTable;
import com.mimelor.internal.Utility;

import java.text.DecimalFormat;
import java.util.Date;

public class SCampaign extends SIncident {
	public static enum CampaignStatus {
		ACTIVE, PUBLISHED, ENDED, DRAFT
	};
	public static enum Type {
		CAMPAIGN,
		REWARD
	};
	public static enum SubType {
		TRANSACTIONAL,
		NON_TRANSACTIONAL,
		BUY_ZERO_DOLLAR,
		OPEN,
		POINT,
		STAMP
	};
	public static enum PaymentMethod {
		CC, //Credit Card
		PP //Pay Pal
	}
	public static enum PaypalAccount{
		SANDBOX,LIVE,sandbox,live
	}
	
	private String promoCode;
	private String merchantRedemptionCode;
	private String tAndC;
	private String barCodeImage;
	@Deprecated
	private Date couponExpirationTime;
	@Deprecated
	private Date couponStartTime;
	private float retailValue;
	private float campaignValue;
	private Integer merchantId;
	private Integer[] outletIds;
	private Integer[] locationIds;
	private Integer[] categoryIds;
	private CampaignStatus status;
	private String shareLink;
	private STag[] tags;
	private Type type;
	private SubType subType;
	private Integer couponsAvailable;
	private String currency;
	private int currencyId;
	private Integer weight;
	/**
	 * Reads columns 6 through 27 by position after super(cursor); column 18 is not read here.
	 */
	public SCampaign(Cursor cursor) {
		super(cursor);
		this.promoCode = cursor.getString(6);
		this.merchantRedemptionCode = cursor.getString(7);
		this.tAndC = cursor.getString(8);
		this.barCodeImage = cursor.getString(9);
		this.couponExpirationTime = Utility.getDate(cursor, 10);
		this.couponStartTime = Utility.getDate(cursor, 11);
		this.retailValue = cursor.getFloat(12);
		this.campaignValue = cursor.getFloat(13);
		this.setMerchantId(cursor.getInt(14));
		this.outletIds = Utility.getIntegerArray(cursor, 15);
		this.categoryIds = Utility.getIntegerArray(cursor, 16);
		this.locationIds = Utility.getIntegerArray(cursor, 17);
		// status is parsed without a catch, so a null or unknown status string throws out of the
		// constructor, unlike type and subType below.
		this.setStatus(CampaignStatus.valueOf(cursor.getString(19)));
		this.shareLink = cursor.getString(20);
		this.tags =  STag.fromJsonArray(cursor.getString(21));
		// A null or unrecognised type or subType leaves the field null instead of failing
		// construction; getType then reports CAMPAIGN.
		try {
			this.type = Type.valueOf(cursor.getString(22));
		}
		catch (Exception ignored){

		}
		try {
			this.subType = SubType.valueOf(cursor.getString(23));
		}
		catch (Exception ignored){

		}
		this.couponsAvailable = cursor.getInt(24);
		this.currency = cursor.getString(25);
		this.currencyId = cursor.getInt(26);
		this.weight = cursor.getInt(27);
	}

	@Override
	public ContentValues getContentValues() {
		// The superclass columns are put first; the keys below are added to the same
		// ContentValues.
		ContentValues out = super.getContentValues();
		out.put("promoCode", this.promoCode);
		out.put("merchantRedemptionCode", this.merchantRedemptionCode);
		out.put("tAndC", this.tAndC);
		out.put("barCodeImage", this.barCodeImage);
		Utility.setDate(out, "couponExpirationTime", this.couponExpirationTime);
		Utility.setDate(out, "couponStartTime", this.couponStartTime);
		out.put("retailValue", this.retailValue);
		out.put("campaignValue", this.campaignValue);
		out.put("merchantId", this.merchantId);
		out.put("outletIds", Utility.getJson(this.outletIds));
		out.put("categoryIds", Utility.getJson(this.categoryIds));
		out.put("locationIds", Utility.getJson(this.locationIds));
		// status must be non-null here; name() is called on it directly.
		out.put("status", this.status.name());
		out.put("shareLink", this.shareLink);
		out.put("couponsAvailable",this.couponsAvailable);
		out.put("currency",this.currency);
		// If tags serialization fails, the trace is printed and the tags key is left out of the
		// row.
		Gson gson = new Gson();
		try {
			out.put("tags", gson.toJson(this.tags));
		}catch (Exception e){
			e.printStackTrace();
		}
		// A null type or subType is omitted from the row rather than written as null.
		if(this.type != null)
		{
			out.put("type",this.type.name());
		}
		if(this.subType != null)
		{
			out.put("subType",this.subType.name());
		}
		out.put("currencyId",this.currencyId);
		out.put("weight",this.weight);
		return out;
	}
	
	@Override
	public DbTable getTable() {
		return DbTable.CAMPAIGN;
	}

	/**
	 * check whether the campaign has ended or its end time has passed.
	 */
	public boolean isExpired()
	{
		try {
			Date currentDate = new Date();
			// True when status is ENDED or the end time is at or before now; end 10:00 and now
			// 10:00 gives a difference of 0, which counts as expired. An ENDED status
			// short-circuits before getEndTime is read. Otherwise, any exception, such as a null
			// end time, makes the method return false.
			return ( status == CampaignStatus.ENDED ||getEndTime().getTime() - currentDate.getTime() <= 0);
		} catch (Exception e) {}
		return false;
	}
	
	/**
	 * check whether the campaign has ended or its end time is at or before the given date
	 */
	public boolean isExpiredAt(Date date)
	{
		try {
			// Same rule as isExpired but measured against the given date; a null date with a
			// non-ENDED status throws inside the try and returns false.
			return status == CampaignStatus.ENDED ||getEndTime().getTime() - date.getTime() <= 0;
		} catch (Exception e) {}
		return false;
	}
	public boolean isBuyNowZeroDollerCoupon()
	{
		// Compares the raw type field, so a null type never matches here, even though getType
		// would report CAMPAIGN.
		return (type == Type.CAMPAIGN && subType == SubType.BUY_ZERO_DOLLAR);
	}

	/**
	 * get string for discount percentage
	 */
 
	public String getDiscountString()
	{
		String discount = "";
		try {
			// Float division: retail 50 and campaign 40 give (1 - 0.8) * 100, about 20, which the
			// "#" pattern rounds to "20". Campaign 0 gives 100. Both values 0 give 0/0, which is
			// NaN.
			double percentage = (1 - (getCampaignValue() / getRetailValue())) * 100;
			DecimalFormat df = new DecimalFormat("#");;
			String discountPercentage = String.valueOf(df.format(percentage));
			// A percentage that formats as the text "NaN", as in the 0/0 case, is shown as 100.
			if(discountPercentage.equals("NaN"))
			{
				discountPercentage = "100";
			}
			// Appends the percent sign, so 20 becomes "20%"; if anything throws, the empty string
			// is returned.
			discount = String.format("%s", discountPercentage + '%');
		} catch (Exception e) {}
		return discount;
	}
	
	/**
	 * Returns false when either argument is null. Each array element is unboxed to int and
	 * compared by value with id, not by reference. A null element throws, which is caught, so the
	 * method returns false even if a later element would have matched.
	 */
	private static boolean belongsTo(Integer id, Integer[] parentIds)
	{
		if(id != null && parentIds != null)
		{
			try
			{
				for (int anIntegerId : parentIds) {
					if(anIntegerId == id)
					{
						return true;
					}
				}
			}
			catch(Exception e){}
		}
		return false;
	}
	
	public boolean belongsToCategory(Integer categoryId)
	{
		return belongsTo(categoryId, this.categoryIds);
	}
	
	public boolean belongsToLocation(Integer locationId)
	{
		return belongsTo(locationId, this.locationIds);
	}
	
	public boolean belongsToOutlet(Integer outletId)
	{
		return belongsTo(outletId, this.outletIds);
	}
	
	//Getters and Setters
	/**
	 * @return the promoCode
	 */
	public String getPromoCode() {
		return promoCode;
	}
	/**
	 * Uses the raw field, so a null type is neither reward nor campaign here, while getType
	 * returns CAMPAIGN.
	 */
	public boolean isRewardType()
	{
		return this.type == Type.REWARD;
	}
	public boolean isCampaignType()
	{
		return this.type == Type.CAMPAIGN;
	}
	/**
	 * @return the merchantRedemptionCode
	 */
	public String getMerchantRedemptionCode() {
		return merchantRedemptionCode;
	}
	/**
	 * @return the tAndC
	 */
	public String gettAndC() {
		return tAndC;
	}
	/**
	 * @return the barCodeImage
	 */
	public String getBarCodeImage() {
		return barCodeImage;
	}	
	/**
	 * @return the retailValue
	 */
	public float getRetailValue() {
		return retailValue;
	}
	/**
	 * @return the campaignValue
	 */
	public float getCampaignValue() {
		return campaignValue;
	}

	public Integer getMerchantId() {
		return merchantId;
	}
	public void setMerchantId(Integer merchantId) {
		this.merchantId = merchantId;
	}
	
	/**
	 * @return the outletIds
	 */
	public Integer[] getOutletIds() {
		return outletIds;
	}

	/**
	 * @return the categoryIds
	 */
	public Integer[] getCategoryIds() {
		return categoryIds;
	}

	public CampaignStatus getStatus() {
		return status;
	}

	public void setStatus(CampaignStatus status) {
		this.status = status;
	}
	public int getCurrencyId() {
		return currencyId;
	}
	public Integer[] getLocationIds() {
		return locationIds;
	}
	public String getShareLink() {
		return shareLink;
	}

	public STag[] getTags()
	{
		return this.tags;
	}
	public Type getType()
	{
		// A null type, which happens when the stored value could not be parsed, is reported as
		// CAMPAIGN.
		return this.type == null?Type.CAMPAIGN : this.type;
	}
	public SubType getSubType(){
		return this.subType;
	}
	public Integer getCouponsAvailable(){
		return this.couponsAvailable;
	}
	public String getCurrency()
	{
		return this.currency;
	}

	public int getWeight() {
		return weight;
	}

	/**
	 * Returns the first tag of the requested type in array order, or null if there are none or
	 * tags is null. When checkValidity is true, only a tag whose isValidFor(new Date()) returns
	 * true can be chosen.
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
	 * NEW tags must be valid at the current moment, while SOLD_OUT below is returned whatever its
	 * validity.
	 */
	public STag getNewTag()
	{
		return this.getTagOfType(STag.TagType.NEW,true);
	}
	public STag getSoldOutTag()
	{
		return this.getTagOfType(STag.TagType.SOLD_OUT,false);
	}
}
