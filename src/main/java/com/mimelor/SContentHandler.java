package com.mimelor;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import com.mimelor.SServiceHandler.ServiceType;
import com.mimelor.exception.NotSignedInException;
import com.mimelor.internal.DbTable;
import com.mimelor.internal.ServiceResponse;
import com.mimelor.internal.Utility;
import com.mimelor.model.SCampaign;
import com.mimelor.model.SCategory;
import com.mimelor.model.SCoupon;
import com.mimelor.model.SEvent;
import com.mimelor.model.SFeaturedCampaign;
import com.mimelor.model.SLocation;
import com.mimelor.model.SMerchant;
import com.mimelor.model.SObject;
import com.mimelor.model.SObjectArray;
import com.mimelor.model.SOutlet;
import com.mimelor.model.SUser;
import com.mimelor.model.SWalletTransaction;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * SContentHandler class provides additional methods above base class methods.
 * including methods to access local data caching for quick access.
 * Note: If local data caching is used, DONOT directly update or change database as this will 
 * cause inconsitent data between caching and actual database. you need to do flush caching, then make your changes to table and finally invoke flush caching again
 * @see  	SDatabaseHandler
 */
class SContentHandler extends SDatabaseHandler{
	final static String TAG="SDatabaseHandler";
	
	private boolean _isSginedIn;
	
	private SUser _user;
	
	/** 
	 * Constructor to create database helper object and initialize the local cache
	 *  
	 * @param	context the application context
	 */
	public SContentHandler(Context context) {
		super(context);
		_objectsCache=new HashMap<DbTable, SparseArray<SObject>>();
		_allObjectsCache=new HashMap<DbTable, SparseArray<SObject>>();
		// Signed-in state is derived once, from whether a stored user exists. After that, only
		// signIn and signOut change it.
		_user=this.getUser();
		if(_user==null)
			_isSginedIn=false;
		else
			_isSginedIn=true;
	}
	
	/** 
	 * Check if a user is currently signed in
	 */
	protected boolean isSignedIn(){
		return _isSginedIn;
	}
	
	/** 
	 * Check if the current user is already linked 
	 */
	protected boolean isMemeber()throws NotSignedInException{
		if(!isSignedIn())
			throw new NotSignedInException();
		// This goes through getUser, which returns the cached _user whenever it is set.
		SUser user=this.getUser();
		if(user!=null){
			SUser.MembershipInfo info=user.getMermbershipInfo();
			if(info!=null)
			return info.isLinked();
			else return false;
		}else return false;
	}
	
	/** 
	 * UnSign the current signed in user 
	 */
	protected void signOut(){
		this.deleteUser();
		//we should deletes all coupons, transactions and configration data related to the current user
		deleteAll(DbTable.COUPON);
		deleteAll(DbTable.WALLET_TRANSACTION);
		// Clearing the stored sync times for coupons and transactions together with their rows
		// keeps the next sync from resuming at a time that no longer matches the emptied tables.
		updateConfigration(ServiceType.GetCoupons.name(), null);
		updateConfigration(ServiceType.GetWalletTransactions.name(), null);
		
		// The cache entries for the deleted tables are removed as well, otherwise cached coupons
		// and transactions would still be returned after sign-out.
		if(_allObjectsCache!=null){
			_allObjectsCache.remove(DbTable.COUPON);
			_allObjectsCache.remove(DbTable.WALLET_TRANSACTION);
		}
		
		if(_objectsCache!=null){
			_objectsCache.remove(DbTable.COUPON);
			_objectsCache.remove(DbTable.WALLET_TRANSACTION);
		}
		
		// With _user null, the next getUser call reads from the database again, where the user has
		// already been deleted.
		_user=null;
		_isSginedIn=false;
	}
	
	final private String GCM_PUSH_TOKEN_ENTITY_KEY="GCM_PUSH_TOKEN_ENTITY_KEY";
	
	private String _pushToken;
	
	/** 
	 * Local caching of all objects 
	 */
	private HashMap<DbTable, SparseArray<SObject>> _objectsCache;
	
	/** 
	 * Local caching of complete table 
	 */
	private HashMap<DbTable, SparseArray<SObject>> _allObjectsCache;
	
	/** 
	 * SignIn the user by adding its information to the database 
	 *  
	 * @param  user The user to be signed-in
	 */
	protected void signIn(SUser user){
		// A user that fails verification is treated as a sign-out, clearing that user's coupons
		// and transactions.
		if(!SUser.verifyUser(user)) {
			signOut();
			return;
		} 
		// The previous user record is deleted before the new one is written.
		deleteUser();
		updateUser(user);
		_user=user;
		_isSginedIn=true;
		
	}
	
	/** 
	 * Provides access to a cached object by its id and table
	 *  
	 * @param	table
	 * 			DB table to retrieve object from it 
	 * @param	id
	 * 			id for that object
	 * @return	object that matches id, if not exists, it will return null
	 */
	private SObject getObjectFromCache(DbTable table, Integer id){
		SObject object;
		
		// If the table has no cache entry yet, get(table) returns null and the call throws. That
		// exception is caught, so an uncached table reads as a miss (null).
		try {object = _objectsCache.get(table).get(id);
			if(object==null)object = _allObjectsCache.get(table).get(id);
		}catch(Exception e)
		{object= null;}
		
		return object;
	}

	/** 
	 * Cache object for later use
	 *  
	 * @param	object	
	 * 			object to be cached locally 
	 */
	private void cacheObject(SObject object){
		try{
			
			SparseArray<SObject> objects;
		    if(_objectsCache.containsKey(object.getTable())){
				objects=_objectsCache.get(object.getTable());
			} else{
				objects=new SparseArray<SObject>();
				try{
					_objectsCache.put(object.getTable(), objects);
				}catch(Exception e){return;}
			}
		    objects.put(object.getId(), object);
		    
		    if(_allObjectsCache.containsKey(object.getTable())){
				objects=_allObjectsCache.get(object.getTable());
				// The full-table entry is a complete snapshot, so it may only be updated in place.
				// An id it does not already hold means the snapshot is incomplete, so the whole
				// table entry is dropped and the next getAll reloads it from the database.
				if(objects.get(object.getId())!=null)
					objects.put(object.getId(), object);
				else _allObjectsCache.remove(object.getTable());
			}
		    
		}catch(Exception e){}
	}
	
	/** 
	 * Get all objects inside specific table 
	 *  
	 * @param	table	
	 * 			table to get the cached objects of 
	 * @return	array of objects from chosen table
	 */
	private SparseArray<SObject> getAllObjectsFromCache(DbTable table){
		SparseArray<SObject> objects=null;
		try {objects= _allObjectsCache.get(table);}catch(Exception e){}

		return objects;
	}
	
	/** 
	 * Cache all objects for specific table  
	 *  
	 * @param	table
	 * 			table to which objects belongs
	 * @param	objects 
	 * 			all objects need to be cached locally 
	 */
	@SuppressWarnings("unchecked")
	private void cacheAllObjects(DbTable table, SparseArray<? extends SObject> objects){
		// A null table or array is ignored, and any existing cache entry is left as it is.
		if(objects==null || table==null)return;
		
		 _allObjectsCache.put(table, (SparseArray<SObject>) objects);
	}
	
	/** 
	 * Cache array of objects for later use
	 *  
	 * @param	objects	
	 * 			objects to be cached locally 
	 */
	private void cacheObjects(SObject[] objects){
		if(objects==null)return;
		for (SObject object: objects)
			 cacheObject(object);
	}
	
	/** 
	 * Cache array of objects for later use
	 *  
	 * @param	objects	
	 * 			objects to be cached locally 
	 */
	private void cacheObjects(ArrayList<? extends SObject> objects){
		if(objects==null)return;
		for (SObject object: objects)
			 cacheObject(object);
	}
	
	/** 
	 * Remove array of objects from cache  
	 *  
	 * @param	table
	 * 			DB table to which objects belongs 
	 * @param	objects	
	 * 			ids of the objects to be removed from cache
	 */
	private void removeObjectsFromCache(DbTable table, Integer[] objects){
		if(objects==null)return;
		for (Integer object: objects)
			 removeObjectFromCache(table, object);
	}
	
	/** 
	 * Remove array of objects from cache  
	 *  
	 * @param	table
	 * 			DB table to get object from 
	 * @param	objects	
	 * 			ids of the objects to be removed from cache
	 */
	private void removeObjectsFromCache(DbTable table, ArrayList<Integer> objects){
		if(objects==null)return;
		for (Integer object: objects)
			 removeObjectFromCache(table, object);
	}
	
	/** 
	 * Remove an object from cache  
	 *  
	 * @param	table
	 * 			DB table to get object from 
	 * @param	id	
	 * 			objects id to be removed from cache
	 */
	private void removeObjectFromCache(DbTable table, Integer id){	
		try{
			SparseArray<SObject> objects;
			if(_objectsCache.containsKey(table)){
				objects=_objectsCache.get(table);
				 objects.remove(id);
			}
		    if(_allObjectsCache.containsKey(table)){
				 objects=_allObjectsCache.get(table);
				// Removing one id from a complete snapshot would leave it wrong, so the whole
				// table entry is dropped. If the id was never in the snapshot, the entry is kept.
				if(objects.get(id)!=null)
					_allObjectsCache.remove(table);
			}
		   
		}catch(Exception e){}
	}
	
	/** 
	 * Flush all old caching and start out with new cache  
	 */
	public void flushCache(){
		// Only the in-memory maps are replaced. Nothing in the database changes.
		_objectsCache=null;
		_allObjectsCache=null;
		_objectsCache=new HashMap<DbTable, SparseArray<SObject>>();
		_allObjectsCache=new HashMap<DbTable, SparseArray<SObject>>();
	}

	@Override
	protected SObjectArray<SCampaign> getAllCampaigns(SCampaign.Type type){
		return super.getAllCampaigns(type);
	}
	@SuppressWarnings("unchecked")
	protected ArrayList<? extends SObject> getAll(DbTable table) {
		SparseArray<? extends SObject> objs=getAllObjectsFromCache(table);
		if(objs==null){
			SObjectArray<? extends SObject> result;
			switch(table){				
			case CAMPAIGN: result=super.getAllCampaigns(); break;
			case COUPON: result=super.getAllCoupons(); break;
			case LOCATION: result=super.getAllLocations(); break;
			case MERCHANT: result=super.getAllMerchants(); break;
			case OUTLET: result=super.getAllOutlets(); break;
			case EVENT: result=super.getAllEvents(); break;
			case FEATURED_CAMPAIGN: result=super.getAllFeaturedCampaigns(); break;
			case CATEGORY:result=super.getAllCategories(); break;
			case COUNTRY:
			case STATE:
			case PROVINCE:
			case CITY: result=(SObjectArray<? extends SObject>) super.getAllObjects(table, null); break;
			case WALLET_TRANSACTION: result=(SObjectArray<? extends SObject>) super.getAllObjects(table, null); break;
			default:result=(SObjectArray<? extends SObject>) super.getAllObjects(table, null);Log.wtf(TAG, "missing getAll for DbTable."+table.name());break;
			}
			
			// The array passed here is stored by reference. Later cacheObject calls that replace
			// existing ids write straight into it. If result.list is null, nothing is cached and
			// every call goes to the database.
			cacheAllObjects(table, result.list);
			return result.arrayList;
		}else{
			ArrayList<SObject> objects=new ArrayList<SObject>(objs.size());
			// Results from the cache come back in ascending id order, because that is how the
			// SparseArray orders its keys. A fresh database read may return them in another order.
			for(int i=0; i<objs.size(); i++){
				int key=objs.keyAt(i);
				SObject obj=objs.get(key);
				objects.add(obj);
			}
			return objects;
		}
	}
	
	@Override
	protected SObjectArray<SOutlet> getAllOutlets(){
		return super.getAllOutlets();
	}
	
	@Override
	protected SObjectArray<SMerchant> getAllMerchants(){
		return super.getAllMerchants();
	}
	
	@Override
	protected SObjectArray<SFeaturedCampaign> getAllFeaturedCampaigns(){
		return super.getAllFeaturedCampaigns();
	}
	
	@Override
	protected SObjectArray<SCampaign> getAllCampaigns(){
		return super.getAllCampaigns();
	}
	
	@Override
	protected SObjectArray<SCategory> getAllCategories(){
		return super.getAllCategories();
	}
	
	@Override
	protected SObjectArray<SCoupon> getAllCoupons(){
		return super.getAllCoupons();
	}
	
	@Override
	protected SObjectArray<SEvent> getAllEvents(){
		return super.getAllEvents();
	}
	
	@Override
	protected SObjectArray<SLocation> getAllLocations(){
		return super.getAllLocations();
	}
	
	protected ArrayList<SCoupon> getAllNewCoupons(Context c){

		// The list holds coupons only because getAll is called with DbTable.COUPON.
		ArrayList<SCoupon> allCoupons=(ArrayList<SCoupon>)this.getAll(DbTable.COUPON);
		ArrayList<SCoupon> result =new ArrayList<SCoupon>();
		
		for(SCoupon coupon:allCoupons){
			// New and used coupons split the same list on isCouponExpired, so each coupon appears
			// in exactly one of the two.
			if(!coupon.isCouponExpired())
				result.add(coupon);
		}
		
		return result;
	
	}
	
	protected ArrayList<SCoupon> getAllUsedCoupons(Context c){
		ArrayList<SCoupon> allCoupons=(ArrayList<SCoupon>)this.getAll(DbTable.COUPON);
		ArrayList<SCoupon> result =new ArrayList<SCoupon>();
		
		for(SCoupon coupon:allCoupons){
			if(coupon.isCouponExpired())
				result.add(coupon);
		}
		
		return result;
	}

	protected ArrayList<SCoupon> getAllOfflineRedeemedCoupons(){
		// This reads the database directly with a status filter and never touches the cache.
		String filter="WHERE status = '"+SCoupon.CouponStatus.REDEEMED_OFFLINE.name()+"'";
		SObjectArray<SCoupon> result=(SObjectArray<SCoupon>)getAllObjects(DbTable.COUPON, filter);
		
		return result.arrayList;
	}

	protected ArrayList<SCampaign> getAllLiveCampaigns(SCampaign.Type type){
		ArrayList<SCampaign> all = getAllCampaigns(type).arrayList;
		ArrayList<SCampaign> result =new ArrayList<SCampaign>();
		
		for(SCampaign obj:all){
			// A campaign is live only when it is ACTIVE and also not expired by isExpired.
			if(obj.getStatus()==SCampaign.CampaignStatus.ACTIVE 
					&& !obj.isExpired())
				result.add(obj);
		}

		return result;
	}
	
	@Override
	protected SObject getObjectById(DbTable table, Integer id) {
		if(id==null)return null;
		SObject object=getObjectFromCache(table, id);
		if(object==null)
		{
			object=super.getObjectById(table, id);
			// When the database has no such row, object is null. cacheObject then throws inside
			// its own catch, so a missing row is never cached and is looked up again next time.
			cacheObject(object);
		}
		return object;
	}

	protected ArrayList<SOutlet> getOutletsBy (Integer locationId, Integer merchantId){
		ArrayList<SOutlet> all = (ArrayList<SOutlet>) getAll(DbTable.OUTLET);
		// With no filter, every outlet is returned, including inactive ones. With any filter, only
		// ACTIVE outlets whose ids match are kept. For example, locationId 5 with merchantId null
		// keeps active outlets at location 5 from any merchant.
		if(locationId!=null || merchantId!= null){
			ArrayList<SOutlet> result =new ArrayList<SOutlet>();
			for(SOutlet obj:all){
				if(obj.getStatus()==SOutlet.OutletStatus.ACTIVE &&
						(locationId==null || (obj.getLocationId()!=null && obj.getLocationId().equals(locationId))) &&
						(merchantId==null || (obj.getMerchantId()!=null && obj.getMerchantId().equals(merchantId))))
						result.add(obj);
			}
			return result;
		}else
			return all;
	}
	
	@Override
	protected SUser getUser(){
		if(_user==null)
			_user= super.getUser();
		return _user;
	}
	
	@Override
	protected boolean updateConfigration(String entity, String value){
		return super.updateConfigration(entity, value);
	}
	
	@Override
	protected String getConfigration(String entity){
		return super.getConfigration(entity);
	}
	
	protected String getGCMPushToken(){		
		// Null means not loaded yet. The configuration is read on first use and kept in memory.
		if(_pushToken==null)
			_pushToken= getConfigration(GCM_PUSH_TOKEN_ENTITY_KEY);
		return _pushToken;
	}
	
	protected boolean registerGCM(String pushToken){ 
		_pushToken=pushToken;
		return  updateConfigration(GCM_PUSH_TOKEN_ENTITY_KEY, pushToken);
	}
	
	protected boolean unRegisterGCM(){ 
		 // An empty string rather than null is stored, so getGCMPushToken returns it directly and
		 // does not reread the configuration.
		 _pushToken="";
		 return updateConfigration(GCM_PUSH_TOKEN_ENTITY_KEY, "");
	}
	
	@Override
	protected long updateObject(SObject object){
		// The cache is updated before the database write and does not depend on its result.
		cacheObject(object);
		return super.updateObject(object);
	}
	
	@Override
	protected boolean insertOrReplaceObject(ArrayList<? extends SObject> objects){
		cacheObjects(objects);	
		return super.insertOrReplaceObject(objects);
	}
	
	@Override
	protected boolean insertOrReplaceObject(SObject[] objects){
		cacheObjects(objects);	
		return super.insertOrReplaceObject(objects);
	}
	
	@Override
	protected long insertOrReplaceObject(SObject object){
		cacheObject(object);
		return super.insertOrReplaceObject(object);
	}
	
	@Override
	protected void setExpired(DbTable table, Integer[] expiredIds){
		if(expiredIds==null || expiredIds.length==0)return;
		// Ids are dropped from the cache before the table is marked. Null or empty arrays do
		// nothing at all.
		removeObjectsFromCache(table, expiredIds);
		super.setExpired(table, expiredIds);
	}
	
	protected boolean updateContent(DbTable table, ServiceResponse.GData<? extends SObject> data, ServiceType serviceType) {
		boolean updated = false;
		boolean shouldUpdateLastSyncTime = false;
		boolean failed = false;
		
		if (data != null && data.list != null) {
			// Exceptions are swallowed, so a failed insert still lets the expiry step below run.
			// In that case updated stays false unless another step succeeds, and the sync time is
			// kept, so the next sync asks for the objects again.
			try {
				insertOrReplaceObject(data.list);
				updated = true;
				if (data.list.size() > 0)
					shouldUpdateLastSyncTime = true;
			} catch (Exception e) {
				failed = true;
			}
		}
		
		if (data != null && data.expiredIds != null) {
			try {
				setExpired(table, data.expiredIds);
				updated = true;
				if (data.expiredIds.length > 0)
					shouldUpdateLastSyncTime = true;
			} catch (Exception e) {
				failed = true;
			}
		}
		
		// data is non-null here, because shouldUpdateLastSyncTime is only set inside the data !=
		// null blocks. The sync time only moves forward when at least one object was inserted or
		// expired and no step failed. An empty response leaves it unchanged.
		if (shouldUpdateLastSyncTime && !failed && data.lastSyncTime != null) {
			updateConfigration(serviceType.name(), data.lastSyncTime);
		}

		return updated;
	}

	protected boolean updateCoupons(ServiceResponse.GGetCoupons data) {
		
		boolean updated = false;
		boolean shouldUpdateLastSyncTime = false;
		boolean failed = false;
		
		ServiceType serviceType = ServiceType.GetCoupons;
		DbTable table = DbTable.COUPON;
		
		if (data != null && data.list != null) {
			try {
				insertOrReplaceObject(data.list);
				updated = true;
				if (data.list.size() > 0)
					shouldUpdateLastSyncTime = true;
			} catch (Exception e) {
				failed = true;
			}
		}
		
		if (data!=null && data.expiredIds != null) {
			try {
				setExpired(table, data.expiredIds);
				updated = true;
				if (data.expiredIds.length > 0)
					shouldUpdateLastSyncTime = true;
			} catch (Exception e) {
				failed = true;
			}
		}

		if (data!=null && data.expiredCampaigns != null) {
			try {
				insertOrReplaceObject(data.expiredCampaigns);
				updated = true;
				if (data.expiredCampaigns.size() > 0)
					shouldUpdateLastSyncTime = true;
			} catch (Exception e) {
				failed = true;
			}
		}

		
		if (shouldUpdateLastSyncTime && !failed && data.lastSyncTime != null) {
			updateConfigration(serviceType.name(), data.lastSyncTime);
		}

		return updated;
	}

	protected boolean updateWalletTransactions(ServiceResponse.GGetWalletTransactions data) {
		boolean updated = false;
		boolean shouldUpdateLastSyncTime = false;
		
		ServiceType serviceType=ServiceType.GetWalletTransactions;
		
		// The time is parsed before the insert so that each transaction is written with it. If
		// parsing yields null, transactions are stored without a sync time.
		Date lastSyncTime = data != null ? Utility.getDate(data.lastSyncTime) : null;
	
		//Stash the lastSyncTime on each transaction
		if (lastSyncTime != null && data.transactions != null)
			for (SWalletTransaction transactions : data.transactions) {
				transactions.setLastSyncTime(lastSyncTime);
			}
			
		
		if (data != null && data.transactions != null) {
			try {
				// Unlike the other update methods, updated reflects the database result rather
				// than "no exception thrown". The sync time is saved only when that insert reports
				// success.
				updated = insertOrReplaceObject(data.transactions);				
				if (updated && data.transactions.size() > 0)
					shouldUpdateLastSyncTime = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (shouldUpdateLastSyncTime && data.lastSyncTime != null) {
			updateConfigration(serviceType.name(), data.lastSyncTime);
		}

		return updated;
	}

	protected boolean updateAddressMatadata(ServiceResponse.GGetAddressMetaData data) {
		boolean shouldUpdateLastSyncTime = false;
		int dataCount=0, metadataCount=4;
		
		ServiceType serviceType = ServiceType.GetAddressMetaData;
	
		if (data != null && data.cities != null) {
			try {
				insertOrReplaceObject(data.cities);
				dataCount++;
				if (data.cities.size() > 0)
					shouldUpdateLastSyncTime = true;
			} catch (Exception e) {
			}
		}
		
		if (data != null && data.provinces != null) {
			try {
				insertOrReplaceObject(data.provinces);
				dataCount++;
				if (data.provinces.size() > 0)
					shouldUpdateLastSyncTime = true;
			} catch (Exception e) {
			}
		}
		
		if (data != null && data.states != null) {
			try {
				insertOrReplaceObject(data.states);
				dataCount++;
				if (data.states.size() > 0)
					shouldUpdateLastSyncTime = true;
			} catch (Exception e) {
			}
		}
		
		if (data != null && data.countries != null) {
			try {
				insertOrReplaceObject(data.countries);
				dataCount++;
				if (data.countries.size() > 0)
					shouldUpdateLastSyncTime = true;
			} catch (Exception e) {
			}
		}

		// metadataCount is the number of lists handled above: cities, provinces, states and
		// countries. The "updated" marker is written only if all four were inserted without an
		// exception and at least one of them was non-empty. Otherwise this returns false, even if
		// some lists were stored.
		if (shouldUpdateLastSyncTime && dataCount == metadataCount)
		{
			updateConfigration(serviceType.name(), "updated");
			return true;
		} else return false;
	}
	
	protected boolean updateLocationsAndOutlets(ServiceResponse.GDataLocationOutlet data) {
		boolean updated = false;
		boolean shouldUpdateLastSyncTime = false;
		boolean failed = false;
		
		if (data != null && data.locationList != null) {
			try {
				insertOrReplaceObject(data.locationList);
				updated = true;
				if (data.locationList.size() > 0)
					shouldUpdateLastSyncTime = true;
			} catch (Exception e) {
				failed = true;
			}
		}
		
		if (data!=null && data.expiredLocationIds != null) {
			try {
				setExpired(DbTable.LOCATION, data.expiredLocationIds);
				updated = true;
				if (data.expiredLocationIds.length > 0)
					shouldUpdateLastSyncTime = true;
			} catch (Exception e) {
				failed = true;
			}
		}

		if (data != null && data.outletList != null) {
			try {
				insertOrReplaceObject(data.outletList);
				updated = true;
				if (data.outletList.size() > 0)
					shouldUpdateLastSyncTime = true;
			} catch (Exception e) {
				failed = true;
			}
		}
		
		if (data!=null && data.expiredOutletIds != null) {
			try {
				setExpired(DbTable.OUTLET, data.expiredOutletIds);
				updated = true;
				if (data.expiredOutletIds.length > 0)
					shouldUpdateLastSyncTime = true;
			} catch (Exception e) {
				failed = true;
			}
		}
		if (shouldUpdateLastSyncTime && !failed && data!=null && data.lastSyncTime != null) {
			// Locations and outlets share one sync-time key, GetLocations.
			updateConfigration(ServiceType.GetLocations.name(), data.lastSyncTime);
		}
		return updated;
	}

	protected boolean updateEventCampaigns(ServiceResponse.GGetEventCampaigns data) {
		boolean updated = false;
		boolean shouldUpdateLastSyncTime = false;
		boolean failed = false;
		
		if (data != null && data.list != null) {
			try {
				insertOrReplaceObject(data.list);
				updated = true;
				if (data.list.size() > 0)
					shouldUpdateLastSyncTime = true;
			} catch (Exception e) {
				failed = true;
			}
		}
		
		if (data!=null && data.expiredIds != null) {
			try {
				setExpired(DbTable.EVENT, data.expiredIds);
				updated = true;
				if (data.expiredIds.length > 0)
					shouldUpdateLastSyncTime = true;
			} catch (Exception e) {
				failed = true;
			}
		}

		if (data != null && data.venues != null) {
			try {
				insertOrReplaceObject(data.venues);
				updated = true;
				if (data.venues.size() > 0)
					shouldUpdateLastSyncTime = true;
			} catch (Exception e) {
				failed = true;
			}
		}
		
		if (data!=null && data.organisers != null) {
			try {
				insertOrReplaceObject(data.organisers);
				updated = true;
				if (data.organisers.size() > 0)
					shouldUpdateLastSyncTime = true;
			} catch (Exception e) {
				failed = true;
			}
		}
		if (shouldUpdateLastSyncTime && !failed && data.lastSyncTime != null) {
			// Events, venues and organisers share the GetActiveEventCampaigns sync-time key.
			updateConfigration(ServiceType.GetActiveEventCampaigns.name(), data.lastSyncTime);
		}
		return updated;
	}
	


}
