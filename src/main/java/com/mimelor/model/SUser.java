/*
 * Holds a user profile as a Gson-mapped object rather than a database row. userFromJson and
 * getJsonString convert it to and from JSON, and a parsed user is accepted only when email and
 * password are present. getFollow looks up or creates a follow record, and updateFollows merges
 * changes and drops unfollowed entries. The preference helpers treat a list of maps as one lookup
 * that defaults to DISABLE. Nested Wallet and MembershipInfo types carry account data filled from
 * JSON.
 */
package com.mimelor.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class SUser {

  private String givenName;
  private String familyName;
  private String email;
  private String phoneNo;
  private Integer id;
  private String membershipId;
  private AccountType accountType;
  private String password;
  private String dob;
  private Gender gender;
  /**
   * Lookups scan these maps in list order and stop at the first one that contains the key.
   */
  private ArrayList<HashMap<Preference, PreferenceStatus>> preferences;
  private ArrayList<Wallet> wallets;
  private ArrayList<MembershipInfo> membership;
  private ArrayList<SFollow> followList;
  
  /**
   * Always ANDROID, and written into the JSON by getJsonString along with the other fields.
   */
  public final DeviceType deviceType = DeviceType.ANDROID;

  /**
   * Maps this field to the JSON key "image" for both parsing and serialization.
   */
  @SerializedName("image")
  private String profileImageUrl;
  
  /**
   * Only checks that email and password are present, not their content or format.
   */
  public static boolean verifyUser(SUser user) {
    return user != null && user.email != null && user.password != null;
  }
  
  /**
   * Returns null for malformed JSON, an empty result, or a user missing email or password. For
   * example, {"id":5} parses but yields null because email and password are absent.
   */
  public static SUser userFromJson(String json) {
    SUser user = null;

    try {
      Gson gson = new Gson();
      user = gson.fromJson(json, SUser.class);

      if (verifyUser(user)) {
    	  return user;
      }
    } catch (Exception e) {
    }
    
    return null;
  }
  
  /**
   * Returns null instead of throwing if Gson cannot serialize the object.
   */
  public String getJsonString() {
    String json = null;
    
    try {
      Gson gson = new Gson();
      json = gson.toJson(this);
    } catch (Exception e) {
        }
        return json;
  }

  /**
   * A record matches only if its object id is non-null, non-zero and equal to objectId, and its
   * type equals followType. The first match is returned as the live list element, so changing it
   * changes the list. With no match, the result is a new UNFOLLOW record that is not added to
   * followList.
   */
  public SFollow getFollow(Integer objectId, SFollow.Type followType) {
    SFollow followMatch = null;
    if (followList != null) {
      for (SFollow temp : followList) {
        if (temp.getObjectId() != null && temp.getType() != null
            && temp.getObjectId() != 0
            && temp.getObjectId().equals(objectId)
            && temp.getType() == followType) {
          followMatch = temp;
          break;
        }
      }
    }

    if (followMatch == null) {
      followMatch = new SFollow();
      followMatch.setObjectId(objectId);
      followMatch.setType(followType);
      followMatch.setStatus(SFollow.Status.UNFOLLOW);
    }

    return followMatch;
  }

  /**
   * Uses the same match rule as getFollow, but updates every matching entry instead of stopping at
   * the first. When nothing matches, a new SFollow built from follow is appended, so an update
   * whose object id is 0 or null is always appended and never merged.
   */
  private void updateFollow(SFollow follow) {
    if (follow != null) {
      if (followList == null) {
        followList = new ArrayList<SFollow>();
      }

      boolean isUpdated = false;
      for (SFollow uf : followList) {
        if (uf.getObjectId() != null && uf.getType() != null
            && uf.getObjectId() != 0
            && uf.getObjectId().equals(follow.getObjectId())
            && uf.getType() == follow.getType()) {
          uf.setStatus(follow.getStatus());
          isUpdated = true;
        }
      }

      if (!isUpdated) {
        followList.add(new SFollow(follow));
      }
    }
  }

  /**
   * Applies each update, then deletes every entry now marked UNFOLLOW, so after this runs the list
   * keeps only entries with another status. For example, an UNFOLLOW update for an existing follow
   * first flips its status, then removes it, while an UNFOLLOW for an unknown object is appended
   * and removed in the same call. A null argument changes nothing.
   */
  public void updateFollows(ArrayList<SFollow> followUpdates) {
    if (followUpdates != null) {
      for (SFollow f : followUpdates) {
        updateFollow(f);
      }

      // followList is still null here when the update list was empty or held only nulls.
      if (followList == null) {
        return;
      }
      
      // remove following lists those with Status.UNFOLLOW
      ArrayList<SFollow> unfollows = new ArrayList<SFollow>();
      for (SFollow f : followList) {
    	  if (f.getStatus() == SFollow.Status.UNFOLLOW) {
    		  unfollows.add(f);
    	  } 
      }
      
      // Entries are gathered first and removed afterwards, because removing inside the for-each
      // would throw ConcurrentModificationException.
      followList.removeAll(unfollows);
    }
  }
  
  // ------------------------------- getters & setters --------------------------------- //
  
  public String getPassword() {
    return password;
  }
  
  public void setPassword(String password) {
    this.password = password;
  }
  
  public String getGivenName() {
    return givenName;
  }

  public void setGivenName(String givenName) {
    this.givenName = givenName;
  }

  public String getFamilyName() {
    return familyName;
  }

  public void setFamilyName(String familyName) {
    this.familyName = familyName;
  }

  public Gender getGender() {
    return gender;
  }

  public void setGender(Gender gender) {
    this.gender = gender;
  }

  public String getDob() {
    return dob;
  }

  public void setDob(String dob) {
    this.dob = dob;
  }

  public ArrayList<SFollow> getFollowList() {
    return followList;
  }

  public void setFollowList(ArrayList<SFollow> followList) {
    this.followList = followList;
  }

  public Integer getId() {
    return id;
  }

  public void setId(Integer id) {
    this.id = id;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public String getPhoneNo() {
    return phoneNo;
  }

  public void setPhoneNo(String phoneNo) {
    this.phoneNo = phoneNo;
  }

  public AccountType getAccountType() {
    return accountType;
  }

  public void setAccountType(AccountType accountType) {
    this.accountType = accountType;
  }

  /**
   * A null pref gives null, and a pref found in no map gives DISABLE, so absent and disabled read
   * the same. For example, with preferences [{GENERAL_ALERT: ENABLE}], GENERAL_ALERT returns
   * ENABLE and COUPON_EXPIRY returns DISABLE.
   */
  public PreferenceStatus getPreferenceStatus(Preference pref) {
    if (pref == null) {
      return null; 
    } 
    
    if (preferences != null) {
      for (HashMap<Preference, PreferenceStatus> prefHashMap : preferences) {
        if (prefHashMap.containsKey(pref)) {
          return prefHashMap.get(pref);
        }
      }
    } 
    
    return PreferenceStatus.DISABLE;
  }

  /**
   * Does nothing if either argument is null. Overwrites the value in the first map that holds the
   * key; otherwise it appends a new one-entry map, so setting the same pref again never adds a
   * duplicate.
   */
  public void setPreferenceStatus(Preference pref, PreferenceStatus prefStatus) {
    if (prefStatus != null && pref != null) {
      if (preferences == null) {
        preferences = new ArrayList<HashMap<Preference, PreferenceStatus>>();
      }

      for (HashMap<Preference, PreferenceStatus> p : preferences) {
        if (p.containsKey(pref)) {
          p.put(pref, prefStatus);
          return;
        }
      }
      
      HashMap<Preference, PreferenceStatus> prefHashMap = new HashMap<Preference, PreferenceStatus>();
      prefHashMap.put(pref, prefStatus);
      preferences.add(prefHashMap);
    }
  }

  public void setPreferences(ArrayList<HashMap<Preference, PreferenceStatus>> preferences) {
    this.preferences = preferences;
  }

  public String getMembershipId() {
    return membershipId;
  }

  public void setMembershipId(String membershipId) {
    this.membershipId = membershipId;
  }

  public ArrayList<Wallet> getWallets() {
    return wallets;
  }

  public void setWallets(ArrayList<Wallet> wallets) {
    this.wallets = wallets;
  }

  /**
   * Only the first membership entry is exposed; a null or empty list gives null.
   */
  public MembershipInfo getMermbershipInfo() {
    return membership != null && membership.size() > 0 ? membership.get(0) : null;
  }

  /**
   * Replaces whatever the list held with this single entry, so getMermbershipInfo returns it.
   * Passing null leaves a list holding null, which then reads back as null.
   */
  public void updateMembershipInfo(MembershipInfo membership) {
    if (this.membership == null) {
      this.membership = new ArrayList<SUser.MembershipInfo>();
    } 
    
    this.membership.clear();
    this.membership.add(membership);
  }
  
  public String getProfileImage() {
    return profileImageUrl;
  }
  
  public void setProfileImageUrl(String profileImageUrl) {
    this.profileImageUrl = profileImageUrl;
  }

  // --------------------------------------------- Dependencies ------------------------------------------------------------------ //
  
  public class Wallet {
    /**
     * Has no setters or constructor arguments; its values arrive through reflection such as Gson
     * parsing.
     */
    private int id;
    private double balance;
    private int currencyId;
    private String name;
    private String code;
    private Date lastSyncTime;
    
    public int getId() {
      return id;
    }
    
    public double getBalance() {
      return balance;
    }
    
    public int getCurrencyId() {
      return currencyId;
    }
    
    public String getName() {
      return name;
    }
    
    public String getCode() {
      return code;
    }
    
    public Date getLastSyncTime() {
      return lastSyncTime;
    }
  }
  
  /**
   * Static, so it can be created on its own through the constructor below as well as parsed by
   * Gson.
   */
  public static class MembershipInfo {
    private int id;
    private String access;
    private String barcodeImage;
    private double nextrewardpoints;
    /**
     * Read from and written to the JSON key "pointstocf".
     */
    @SerializedName("pointstocf")
    private double pointsToCarriedForward;
    private String expirydate;
    private String pointsexpiringdate;
    private double pointsexpiring;
    private double requiredforrenewal;
    String image;
    private boolean linked;
    Integer memberGroupId;
    String password;

    /**
     * A null memberGroupId leaves the field at its default null; access and password are stored as
     * given.
     */
    public MembershipInfo(Integer memberGroupId, String access, String password) {
      if (memberGroupId != null) {
        this.memberGroupId = memberGroupId;
      }

      this.access = access;
      this.password = password;
    }
    
    public int getId() {
      return id;
    }
    
    public String getAccess() {
      return access;
    }
    
    public String getBarcodeImage() {
      return barcodeImage;
    }
    
    /**
     * Boxes a primitive, so this and the other Double getters never return null, and a value
     * missing from the JSON reads as 0.0.
     */
    public Double getNextRewardPoints() {
      return nextrewardpoints;
    }
    
    public String getExpiryDate() {
      return expirydate;
    }
    
    public String getPointsExpiringDate() {
      return pointsexpiringdate;
    }
    
    public Double getPointsExpiring() {
      return pointsexpiring;
    }
    
    public Double getRequiredForRenewal() {
      return requiredforrenewal;
    }

    public String getImage() {
      return image;
    }

    public void setImage(String image) {
      this.image = image;
    }
    
    public boolean isLinked() {
      return linked;
    }
    
    public Double getPointsToCarriedForward() {
      return pointsToCarriedForward;
    }
  }

  // -------------------------------- enums --------------------------------------- //
  
  public enum PreferenceStatus {
    /**
     * The value stored for each Preference; getPreferenceStatus falls back to DISABLE when none is
     * stored.
     */
    ENABLE, DISABLE, EMAIL
  }
  
  public enum Preference {
    GENERAL_ALERT,
    FEATURED_ALERT,
    COUPON_EXPIRY,
    NOTIFICATIONS,
    FOLLOW_ALERT,
    CLIENT_NOTIFICATION;
  }
  
  public enum Gender {
    MALE, FEMALE, UNDEFINED;
    
    /**
     * UNDEFINED maps to an empty string rather than a label.
     */
    public String getString() {
      if (this == MALE) {
        return "Male";
      } else if (this == FEMALE) {
        return "Female";
      } else {
        return "";
      }
    }
  }
  
  public enum AccountType {
    EMAIL, FB, THIRD_PARTY
  }
  
  public enum DeviceType {
    ANDROID, IOS
  }
}
