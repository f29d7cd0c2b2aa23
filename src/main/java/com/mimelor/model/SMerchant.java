/*
 * Converts a merchant row between a database Cursor and ContentValues. Scalar columns are copied
 * as they are, and array columns go through Utility helpers. Brand type and status are stored by
 * enum name. Contacts, address and tags are held as JSON text, decoded by their model classes and
 * re-encoded with Gson. belongsToCategory lets callers filter merchants by the category ids loaded
 * from the row.
 */
package com.mimelor.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.Gson;
import com.mimelor.internal.DbTable;
import com.mimelor.internal.Utility;

public class SMerchant extends SObject {

  private String name;
  private String code;
  private String website;
  private String description;
  private String images[];
  private Integer categoryIds[];
  private String lifestyleImages[];
  private MerchantStatus status;
    private String shareLink;
  private SAddress address;
  private SContact contacts[];
  private String email;
  private BrandType brandType;
    private STag tags[];

  /**
   * Reads columns 0 to 14 by position, so the selected columns must come in exactly the order used
   * here. An unknown or null brandType or status text makes valueOf throw, and the whole row
   * fails.
   */
  public SMerchant(Cursor cursor) {
    super(cursor);
    
    setId(cursor.getInt(0));
    setName(cursor.getString(1));
    setCode(cursor.getString(2));
    setEmail(cursor.getString(3));
    setWebsite(cursor.getString(4));
    setDescription(cursor.getString(5));
    setImages(Utility.getStringArray(cursor, 6));
    setLifestyleImages(Utility.getStringArray(cursor, 7));
    setCategoryIds(Utility.getIntegerArray(cursor, 8));
    setBrandType(BrandType.valueOf(cursor.getString(9)));
    setStatus(MerchantStatus.valueOf(cursor.getString(10)));
    // setContact, singular, is this class's setter for the contacts array.
    setContact(SContact.fromJsonArray(cursor.getString(11)));
    setAddress(SAddress.fromJson(cursor.getString(12)));
    // tags and shareLink are assigned directly because the class has no setters for them.
    tags = STag.fromJsonArray(cursor.getString(13));
      shareLink = cursor.getString(14);
  }

  @Override
  public ContentValues getContentValues() {
    // Keys are column names, and contacts go under "contacts". brandType and status must both be
    // non-null, or name() throws.
    ContentValues values = super.getContentValues();
    values.put("name", name);
    values.put("code", code);
    values.put("email", email);
    values.put("website", website);
    values.put("description", description);
    values.put("images", Utility.getJson(images));
    values.put("lifestyleImages", Utility.getJson(lifestyleImages));
    values.put("categoryIds", Utility.getJson(categoryIds));
    values.put("brandType", brandType.name());
    values.put("status", status.name());
      values.put("shareLink", shareLink);

    Gson gson = new Gson();
    // A Gson failure is logged. The remaining JSON columns in this block are then left out of the
    // result, and the write is not aborted.
    try {
      values.put("address", gson.toJson(address));
      values.put("contacts", gson.toJson(contacts));
      values.put("tags", gson.toJson(tags));
    } catch (Exception e) {
      e.printStackTrace();
    }

    return values;
  }

  /**
   * Returns true when category equals one of categoryIds, compared as int values: with ids {3, 7},
   * 7 gives true and 5 gives false. A null category gives false. A null categoryIds also gives
   * false, because the loop's exception is caught.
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
  // ----------------------------------- Getters & Setters ------------------------------------------ //

  @Override
  public DbTable getTable() {
    return DbTable.MERCHANT;
  }
  
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public String[] getLifestyleImages() {
    return lifestyleImages;
  }

  public void setLifestyleImages(String[] lifestyleImages) {
    this.lifestyleImages = lifestyleImages;
  }

  public String getCode() {
    return code;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public MerchantStatus getStatus() {
    return status;
  }

  public void setStatus(MerchantStatus status) {
    this.status = status;
  }

  public BrandType getBrandType() {
    return brandType;
  }

  public void setBrandType(BrandType brandType) {
    this.brandType = brandType;
  }

  public String[] getImages() {
    return images;
  }

  public void setImages(String[] images) {
    this.images = images;
  }

  public Integer[] getCategoryIds() {
    return categoryIds;
  }

  public void setCategoryIds(Integer[] categoryIds) {
    this.categoryIds = categoryIds;
  }

  public SContact[] getContacts() {
    return contacts;
  }

  public void setContact(SContact[] contacts) {
    this.contacts = contacts;
  }

  public SAddress getAddress() {
    return address;
  }

  public void setAddress(SAddress address) {
    this.address = address;
  }

  /**
   * Stored with name() and parsed with valueOf, so the table holds the constant names, not the
   * numbers passed to the constructor.
   */
  public enum BrandType {
    LUXURY(1), NORMAL(2);

    BrandType(int btype) {
    }
  }

  /**
   * Same storage rule as BrandType: the database holds ACTIVE or SUSPENDED as text.
   */
  public enum MerchantStatus {
    ACTIVE(1), SUSPENDED(2);

    MerchantStatus(int status) {
    }
  }

  public String getWebsite() {
    return website;
  }

  public void setWebsite(String website) {
    this.website = website;
  }

    public String getShareLink() {
        return shareLink;
    }

    public STag[] getTags() {
        return tags;
    }
}
