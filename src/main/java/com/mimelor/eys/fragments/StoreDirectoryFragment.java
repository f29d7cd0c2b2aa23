/*
 * Shows a searchable, alphabetically indexed list of outlets that can be narrowed by category,
 * merchant and zone, each chosen in its own selector screen. Each filter button opens a selector
 * for a result, and onActivityResult stores the choice in a field. updateContentsFor then queries
 * outlets for the current category and merchant, narrows them by zone tag and passes them to
 * updateAdapter. updateAdapter sorts by name, can put the nearest outlet first, and builds a
 * StoreDiectoryAdapter whose section tables drive the row headers and fast scrolling. The search
 * box filters the last loaded mMerchants by name, street or postal code and leaves the filter
 * fields unchanged.
 */
package com.mimelor.eys.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;

import com.fedorvlasov.lazylist.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.mimelor.eys.R;
import com.mimelor.eys.MimelorFragmentActivity;
import com.mimelor.eys.MimelorHomeActivity;
import com.mimelor.eys.MimelorViewFactory.DirectoryListingRow;
import com.mimelor.model.SAddress;
import com.mimelor.model.SCampaign;
import com.mimelor.model.SCategory;
import com.mimelor.model.SLocation;
import com.mimelor.model.SMerchant;
import com.mimelor.model.SObject;
import com.mimelor.model.SOutlet;
import com.mimelor.model.STag;
import com.mimelor.model.STag.TagType;
import com.mimelor.utils.IndexableListView;
import com.mimelor.utils.TrackingUtils;
import com.mimelor.utils.Utils;
import com.mimelor.utils.ViewUtils;
import com.mimelor.utils.ViewUtils.ListHearderType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StoreDirectoryFragment extends MimelorFragment
    implements OnItemSelectedListener, OnClickListener
{
    /**
     * Bundle flag key, set to true in the extras when the merchant selector is opened from this
     * screen.
     */
    public  static final String SHOW_STORE_DIRECTORY_MERCHANT_SELECT = "StoreDirectoryFragment:ShowMerchantSelect";
    /**
     * Bundle flag key, set to true in the extras when the zone selector is opened from this
     * screen.
     */
    public  static final String SHOW_STORE_DIRECTORY_ZONE_SELECT_PARAMS = "StoreDirectoryFragment:ShowZoneSelect";

    private Logger   LOG = LoggerFactory.getLogger( getClass() );
    private EditText mInputSearch;
    private int      mInitialMerchantIndex;
    private ImageLoader imageLoader;

    private int         mInitialCategoryIndex;
    /**
     * Cached nearest location, fetched from the data manager the first time updateAdapter needs it
     * and reused after that.
     */
    SLocation           mNearestLocation;
    /**
     * Outlet matched to mNearestLocation. Once it is found it stays set, and later calls to
     * updateAdapter reuse it without searching again.
     */
    SOutlet             mNearestOutlet;
    /**
     * True only while the current adapter's first row is the extra nearest-outlet row. The adapter
     * constructor and getView read it to give that row the " " section and the "Near me" header.
     */
    private boolean     mNearestOutletAtStart;
    private LinearLayout mListHeader;
    
    private Button mBtnMerchantFilter;
    private Button mBtnCategoryFilter;
    private Button mBtnZoneFilter;
    
    private ImageButton mStoreLocatorBtn;

    /**
     * List the adapter currently shows, after sorting and after any nearest-outlet row is added.
     * The item click handler indexes into it, so it must match the adapter's contents.
     */
    private ArrayList<SOutlet> mFilteredMerchants;
    /**
     * Base list that the search box filters. It holds the outlets from the latest load, filter
     * change or campaign query, and is never itself narrowed by the search text.
     */
    private ArrayList<SOutlet> mMerchants;
    
    private IndexableListView   mListView;
    private StoreDiectoryAdapter mAdapter;

    HashMap<String, ArrayList<SCampaign>> mCampaignsFilter;

    /**
     * The current filter choices, which are null when that filter is off. Each one is set from a
     * selector result and read by updateContentsFor and by the extras sent to the other selectors.
     */
    private SCategory mSelectedFilterCategory;
    private SMerchant mSelectedFilterMerchant;
    private String mSelectedFilterZone;
    
    public StoreDirectoryFragment()
    {
        super(R.layout.store_directory);
    }

    @Override
    protected void onChangeLocation()
    {
        
    }
    @Override
    protected void initializeView()
    {
        setTitle("Booth Directory");        
        try
        {
            // A failure here only skips the background colour. The catch logs it so that view
            // setup still goes on.
            getView().getRootView().setBackgroundColor( getResources().getColor( R.color.general_bg ) );
        }
        catch( Exception e )
        {
            Utils.printException( e, LOG );
        }

        MerchantSelectFragment.setOpenFirstTime();
        CategorySelectFragment.setOpenFirstTime();
        
        imageLoader=new ImageLoader(getActivity().getApplicationContext());

        mListView = (IndexableListView) getView().findViewById(R.id.directoryListingListView);
        mListView.setFastScrollEnabled(true);
        
        // The header added here sits above the outlets in the list, so click positions are offset
        // by the header count.
        mListHeader = ViewUtils.addImageToListViewHeader( getActivity(), mListView, ListHearderType.Brands );
        
        if ( mListHeader != null )
        {
            // Sliding is disabled only when a header image was actually added.
            MimelorHomeActivity.mSliding.setSlidingEnabled( false );
        }
        
        mBtnCategoryFilter = (Button)getView().findViewById( R.id.btnDirectoryCategoryFilter);
        mBtnCategoryFilter.setOnClickListener( this );
        mBtnCategoryFilter.setText( getString( R.string.category_filter_text ) );
        
        mBtnMerchantFilter = (Button)getView().findViewById( R.id.btnDirectoryMerchantFilter);
        mBtnMerchantFilter.setOnClickListener( this );
        mBtnMerchantFilter.setText( getString( R.string.retailers_filter_text ) );
        
        mBtnZoneFilter = (Button)getView().findViewById( R.id.btnDirectoryZoneFilter);
        mBtnZoneFilter.setOnClickListener( this );
        mBtnZoneFilter.setText( getString( R.string.zone_filter_text ) );
        
        mInputSearch=(EditText)getView().findViewById(R.id.edStoreDirectorySearch);
        mInputSearch.setVisibility(View.VISIBLE);

        mStoreLocatorBtn = (ImageButton)getView().findViewById( R.id.storeLocatorBtn );
        mStoreLocatorBtn.setOnClickListener( new OnClickListener()
        {

            @Override
            public void onClick( View v )
            {
                MimelorFragmentActivity.fireFragmentIntent( getActivity(), ViewOnMapFragment.class, null );
            }

        } );
        
        mListView.setOnItemClickListener( new OnItemClickListener() {

            @Override
            public void onItemClick( AdapterView<?> parent, View view, int position, long id )
            {       
                // Item positions include header views, so the header count is subtracted to get an
                // index into mFilteredMerchants. For example, with one header, a tap on position 3
                // opens the outlet at index 2.
                position = position - mListView.getHeaderViewsCount();
                SObject obj = mFilteredMerchants.get( position );
                
                // An exact class check. Only items whose class is exactly SOutlet open the store
                // finder; anything else does nothing.
                if ( obj.getClass() == SOutlet.class )
                {
                    Bundle b = new Bundle(1);
                    b.putInt( "OUTLET_ID", ((SOutlet)obj).getId() );

                    MimelorFragmentActivity.fireFragmentIntent( getActivity(), StoreFinderFragment.class, b );
                }
            }

        });
        
        mInputSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {                
                // When user changed the Text
                if ( cs.toString().equals("") )
                {
                    // The header image is shown only while the search text is empty and is hidden
                    // while a search is active.
                    ViewUtils.showListHeader( mListHeader );
                }
                else
                {
                    ViewUtils.hideListHeader( mListHeader );
                }
                
                // The old adapter is detached before filtering. When no outlet matches,
                // updateAdapter is never called, so the list stays empty instead of keeping stale
                // rows.
                mListView.setAdapter( null );
                mAdapter = null;
                // Lower-casing both the query and each compared field makes the match
                // case-insensitive.
                String prefix = cs.toString().toLowerCase(Locale.getDefault());
                ArrayList<SOutlet> values = new ArrayList<SOutlet>();
                
                if ( prefix!=null && prefix.length()==0 )
                {
                    if ( mMerchants != null )
                    {
                        // An empty query restores a copy of the whole base list. The copy lets the
                        // sort in updateAdapter reorder it without touching mMerchants.
                        ArrayList<SOutlet> list = new ArrayList<SOutlet>( mMerchants );
                        values = list;
                    }
                }
                else
                {
                    ArrayList<SOutlet> list = mMerchants != null ? new ArrayList<SOutlet>( mMerchants ) : new ArrayList<SOutlet>();
                    ArrayList<SOutlet> nlist = new ArrayList<SOutlet>();
                    
                    int size = list.size();
                    for (int i = 0; i < size; i++) {
                        // Fields are checked in order: name, then street, then postal code. The
                        // first match adds the outlet and the continue statements skip the rest,
                        // so each outlet is added at most once. For example, "12" matches an
                        // outlet whose postal code contains "12" even when its name does not.
                        SOutlet pkmn = list.get(i);
                        String value = getName( pkmn ).toLowerCase(Locale.getDefault());
                        if (value.contains(prefix)) {
                            nlist.add(pkmn);
                        }
                        else {
                            if ( pkmn.getAddress()!=null )
                            {
                                SAddress add = pkmn.getAddress();
                                if ( add != null )
                                {
                                    if ( add.getStreet() != null )
                                    {
                                        String street = add.getStreet().toLowerCase( Locale.getDefault() );                                            
                                        if ( street.contains( prefix ) )
                                        {
                                            nlist.add( pkmn );
                                            continue;
                                        }
                                    }
                                    
                                    if ( add.getPostalCode() != null )
                                    {
                                        String postalCode = add.getPostalCode().toLowerCase( Locale.getDefault() );
                                        if ( postalCode.contains( prefix ) )
                                        {
                                            nlist.add( pkmn );
                                            continue;
                                        }
                                    }
                                }
                                
                            }
                        }
                    }
                    
                    values = nlist;
                }
                if( values != null && values.size() != 0 )
                {
                    // Search results never get the nearest-outlet row, because false is passed
                    // here.
                    updateAdapter( values, false );
                }
            }
               
            @Override
            public void beforeTextChanged(CharSequence cs, int start,
                                          int count, int after) {
            }
               
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        
    }

    @Override
    public void onClick( View view )
    {
        if ( view == mBtnMerchantFilter )
        {
            // Each selector is opened for a result, so its choice comes back through
            // onActivityResult under the matching request code.
            Bundle b = new Bundle( 1 );
            b.putBoolean( "INTENT_PARAM_CLOSE_AFTER_RESULT", true );
            b.putBoolean( "INTENT_PARAM_SHOW_TITLE", true );      
            b.putBoolean( StoreDirectoryFragment.SHOW_STORE_DIRECTORY_MERCHANT_SELECT, true );
            MimelorFragmentActivity.fireFragmentIntentForResult( this, MerchantSelectFragment.class, b, MerchantSelectFragment.MERCHANT_SELECT_REQUEST_CODE );
        }
        else if ( view == mBtnCategoryFilter )
        {
            Bundle bundle = new Bundle(1);
            bundle.putBoolean( "INTENT_PARAM_CLOSE_AFTER_RESULT", true );
            bundle.putBoolean( "INTENT_PARAM_SHOW_TITLE", true );
            // The current category and merchant are passed along, when set, so the category
            // selector receives both existing filters.
            bundle.putBoolean( "INTENT_PARAM_ACTIVE_CATEGORIES", false);

            if( mSelectedFilterCategory != null )
            {
                int filterCategoryId = mSelectedFilterCategory.getId();
                bundle.putInt( "CATEGORY_ID", filterCategoryId );
            }
            
            if( mSelectedFilterMerchant != null )
            {
                int filterMerchantId = mSelectedFilterMerchant.getId();
                bundle.putInt( "MERCHANT_ID", filterMerchantId );
            }
            MimelorFragmentActivity.fireFragmentIntentForResult( this, CategorySelectFragment.class, bundle,
                CategorySelectFragment.CATEGORY_SELECT_REQUEST_CODE );
        }
        else if ( view == mBtnZoneFilter )
        {
            Bundle bundle = new Bundle( 1 );
            bundle.putBoolean( "INTENT_PARAM_CLOSE_AFTER_RESULT", true );
            bundle.putBoolean( "INTENT_PARAM_SHOW_TITLE", true );
            // The zone selector receives the category and merchant filters that are set, through
            // the same CATEGORY_ID and MERCHANT_ID keys.
            bundle.putBoolean( StoreDirectoryFragment.SHOW_STORE_DIRECTORY_ZONE_SELECT_PARAMS, true );
            
            if ( mSelectedFilterCategory != null )
            {
                bundle.putInt( "CATEGORY_ID", mSelectedFilterCategory.getId() );
            }
            
            if ( mSelectedFilterMerchant != null )
            {
                bundle.putInt( "MERCHANT_ID", mSelectedFilterMerchant.getId() );
            }
            
            MimelorFragmentActivity.fireFragmentIntentForResult( this, ZoneSelectFragment.class, bundle,
                ZoneSelectFragment.ZONE_SELECT_REQUEST_CODE );
        }
    }
    
    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        if ( requestCode == CategorySelectFragment.CATEGORY_SELECT_REQUEST_CODE && resultCode == Activity.RESULT_OK )
        {
            try 
            {
                // A missing extra falls back to 0. Whatever category that lookup returns, a null
                // result clears the category filter and restores the default button label.
                int cId = data.getIntExtra( "CATEGORY_ID", 0 );
                SCategory category = getClientDataManager().getCategoryById( getActivity(), cId );

                LOG.debug( "activity result category: " + category + ", cid: " + cId );
                if ( category == null )
                {
                    mSelectedFilterCategory = null;
                    mBtnCategoryFilter.setText( getString( R.string.category_filter_text ) );
                }
                else
                {
                    mSelectedFilterCategory = category;
                    mBtnCategoryFilter.setText( category.getName() );
                }
                // A new category result always clears the zone filter and resets its label. A
                // merchant result keeps the zone filter.
                mSelectedFilterZone = null;
                mBtnZoneFilter.setText( getString( R.string.zone_filter_text ) );
                updateContentsFor( null, null );
            }
            catch( Exception e )
            {
                Utils.printException( e, LOG );
            }
        }
        else if ( requestCode == MerchantSelectFragment.MERCHANT_SELECT_REQUEST_CODE && resultCode == Activity.RESULT_OK )
        {
            try
            {
                // The merchant choice is read back through
                // MerchantSelectFragment.getCurrentMerchant and not from the result Intent's
                // extras.
                SMerchant merchant = MerchantSelectFragment.getCurrentMerchant( getActivity() );
                if ( merchant == null )
                {
                    mSelectedFilterMerchant = null;
                    mBtnMerchantFilter.setText( getString( R.string.retailers_filter_text ) );
                }
                else
                {
                    mSelectedFilterMerchant = merchant;
                    mBtnMerchantFilter.setText( merchant.getName() );
                }
                
                updateContentsFor( null, null );
            }
            catch( Exception e )
            {
                Utils.printException( e, LOG );
            }
        }
        else if ( requestCode == ZoneSelectFragment.ZONE_SELECT_REQUEST_CODE && resultCode == Activity.RESULT_OK )
        {
            try
            {
                // The zone choice is a tag name read through ZoneSelectFragment, and a null name
                // clears the zone filter.
                String tagName = ZoneSelectFragment.getCurrentTagName( getActivity() );
                if ( tagName == null )
                {
                    mSelectedFilterZone = null;
                    mBtnZoneFilter.setText( getString( R.string.zone_filter_text ) );
                }
                else
                {
                    mSelectedFilterZone = tagName;
                    mBtnZoneFilter.setText( tagName );
                }
                
                // After any successful result the list is rebuilt from the data manager with all
                // three filters applied.
                updateContentsFor( null, null );
            }
            catch( Exception e )
            {
                Utils.printException( e, LOG );
            }
        }
        
        // The base class always receives the result, including codes this fragment does not handle
        // and results that are not OK.
        super.onActivityResult( requestCode, resultCode, data );
    }
    @Override
    protected void setViewVisible( boolean visible )
    {
        if( getView() != null )
        {
            // INVISIBLE hides the view but keeps its layout space, unlike GONE.
            if( visible )
                getView().setVisibility( View.VISIBLE );
            else
                getView().setVisibility( View.INVISIBLE );
        }
    }
    @Override
    protected boolean shouldLoadDatabaseIfRequired()
    {
        return true;
    }
    @Override
    protected void loadContentInBackground()
    {
        try
        {
            // The filtered list is reset first, so if the load throws or returns null it stays
            // null and no stale list survives.
            mFilteredMerchants = null;
            mMerchants = getClientDataManager().getAllOutlets( getActivity() );
            if ( mMerchants != null )
            {
                // The filtered list starts as a copy, so sorting it later does not reorder
                // mMerchants.
                mFilteredMerchants = new ArrayList<SOutlet>( mMerchants );
            }
        }
        catch( Exception e )
        {
            Utils.printException( e, LOG );
        }
    }
    @Override
    protected void loadView()
    {
        LOG.info("loadView");
        // check if loads view for campaign
        if ( getArguments() != null && getArguments().containsKey( "CAMPAIGN_ID" ) )
        {
            // Campaign mode: the list shows only the outlets linked to this campaign id, the
            // filter bar container and store locator button are hidden, and the nearest-outlet row
            // is allowed.
            Integer campaignId = getArguments().getInt( "CAMPAIGN_ID" );
            LOG.debug( "campaignId: " + campaignId );
            ArrayList<SOutlet> outlets = getClientDataManager().getOutletsBy( getActivity(), campaignId );
            LOG.debug( "list outlets size: " + outlets.size() );
            mInputSearch.setVisibility( View.VISIBLE );
            getView().findViewById( R.id.spinnerContainer1 ).setVisibility( View.GONE );
            
            if ( mStoreLocatorBtn != null )
            {
                mStoreLocatorBtn.setVisibility( View.GONE );
            }
            
            LOG.debug( "get list outlets size: " + ( mMerchants != null ? mMerchants.size() : 0 ) );

            // The search box filters this campaign list, because it becomes the base list.
            mMerchants = new ArrayList<SOutlet>( outlets );
            LOG.debug( "call updateAdapter on loadview" );
            updateAdapter( outlets, true );            
        }
        else
        {
            updateContentsFor( null, null );
        }
    }

    @Override
    protected boolean shouldUpdateContent()
    {
        return true;
    }
    @Override
    protected boolean updateContentInBackground()
    {
        // Both updates run because the result is combined with |= after each call has finished.
        // The method returns true if either the locations update or the merchants update reports a
        // change.
        boolean updated = false;
        if ( !Utils.isNetworkAvailable( getActivity() ) )
        {
           // With no network the update is skipped and false is returned, meaning nothing changed.
           return false;
        }
        
        try
        {
            updated = getClientDataManager().updateLocationsSynchronusly(getActivity());
            updated |= getClientDataManager().updateMerchantsSynchronusly(getActivity());
        }
        catch( Exception e )
        {
            Utils.printException( e, LOG );
        }
        
        return updated;
    }
    @Override
    protected void refreshView()
    {
        
    }
    
    /**
     * Builds a composite key from the two ids, for example merchant 12 and category 5 give "12_5".
     * A null merchant or category throws a NullPointerException.
     */
    String keyFor( SMerchant merchant, SCategory category )
    {
        return merchant.getId() + "_" + category.getId();
    }

    private void updateContentsFor( Integer merchantId, Integer categoryId )
    {
        LOG.info("updateContentsFor");

        // Clearing the search text resets the search, so the rebuilt list reflects the filters
        // only. The text watcher also runs on this change with an empty string.
        hideKeyboard();
        mInputSearch.setText(null);
        
        Integer categoryIdValue = mSelectedFilterCategory == null ? null : mSelectedFilterCategory.getId();
        Integer merchantIdValue = mSelectedFilterMerchant == null ? null : mSelectedFilterMerchant.getId();
        
        // The category and merchant filters are applied by the data manager query, and the zone
        // filter is then applied locally by tag name.
        mMerchants = getClientDataManager().getOutletsBy( getActivity(),null, merchantIdValue, categoryIdValue ); 
        LOG.debug( "call updateAdapter on UpdateContentsFor" );
        mMerchants = getFilteredObjectsByTagName( mMerchants, mSelectedFilterZone );
        // The nearest-outlet row is requested only when none of the three filters is set. The copy
        // keeps mMerchants out of the sort.
        updateAdapter( new ArrayList<SOutlet>( mMerchants ), merchantIdValue == null && categoryIdValue == null && mSelectedFilterZone == null );
    }

    ArrayList<SOutlet> getFilteredObjectsByTagName( ArrayList<SOutlet> list, String tagName )
    {
        // When there is no zone or no list, the same list object is returned unchanged, so a null
        // list stays null.
        if ( tagName != null && list != null )
        {
            ArrayList<SOutlet> results = new ArrayList<SOutlet>();
            
            for ( SOutlet outlet : list )
            {
                STag[] tags = outlet.getTags();
                for ( STag tag : tags )
                {
                    // Only tags of type ZONE take part, and names must be exactly equal, so the
                    // match is case-sensitive. The break adds each outlet at most once even when
                    // it has several matching zone tags.
                    if ( tag.getTagType() == TagType.ZONE )
                    {
                        if ( tag.getName() != null && tag.getName().equals( tagName ) )
                        {
                            results.add( outlet );
                            break;
                        }
                    }
                }
            }
            
            return results;
        }
        else
        {
            return list;
        }
    }

    @Override
    public void onItemSelected( AdapterView<?> parent, View view, int position, long id ) 
    {
        LOG.debug( "on item selected" );
        // Any spinner selection rebuilds the list from the current filter fields. The position
        // chosen is not used.
        updateContentsFor( null, null );
    }

    @Override
    public void onNothingSelected( AdapterView<?> parent )
    {
    }
    
    public String getName(SObject object)
    {
        // Exact class checks, so a subclass of SMerchant or SOutlet gets an empty name. Empty
        // names are skipped when the adapter builds its sections.
        return object.getClass() == SMerchant.class ? ((SMerchant)object).getName() : object.getClass() == SOutlet.class ? ((SOutlet)object).getName() : "";
    }
    
    private void updateAdapter(ArrayList<SOutlet> lstOutlets, boolean shouldAddNearestOutletAtStart)
    {
        if ( mAdapter != null )
        {
            // The old adapter is invalidated and detached before the list is replaced, so the view
            // never draws rows from the previous list.
            mAdapter.notifyDataSetInvalidated();
        }
        
        mListView.setAdapter( null );
        mAdapter = null;
        // The flag is reset before the nearest row is considered and is set again only when that
        // row is actually added. It must be correct before the adapter below is built, since its
        // constructor reads it.
        mNearestOutletAtStart = false;
        
        try
        {
            // The caller's list is sorted in place, and the same list object becomes
            // mFilteredMerchants.
            mFilteredMerchants = lstOutlets;
            Collections.sort( mFilteredMerchants, new Comparator<SObject>() {
                
                @Override
                public int compare( SObject lhs, SObject rhs )
                {
                    try
                    {
                        // Names are compared ignoring case. Only the left item's class is checked
                        // before both items are cast. On an exception or for any other class the
                        // comparator returns 1, meaning the left item sorts after the right.
                        if( lhs.getClass() == SMerchant.class )
                            return ((SMerchant) lhs).getName().compareToIgnoreCase( ((SMerchant) rhs).getName() );
                        else if ( lhs.getClass() == SOutlet.class )
                        {
                            return ((SOutlet) lhs).getName().compareToIgnoreCase( ((SOutlet) rhs).getName() );
                        }
                    }
                    catch( Exception e )
                    {
                        Utils.printException( e, LOG );
                    }
                    
                    return 1;
                }
            } );
        }
        catch( Exception e )
        {
            // If sorting throws, the list is kept in whatever order the sort left it.
            mFilteredMerchants = lstOutlets;
        }
        
        if ( mFilteredMerchants != null )
        {
            if ( shouldAddNearestOutletAtStart )
            {
                if ( mNearestOutlet == null )
                {
                    if ( mNearestLocation == null )
                    {
                        // The nearest location is fetched at most once and then cached. If the
                        // data manager returns null, no nearest row is added.
                        mNearestLocation = getClientDataManager().getNearestLocation( getActivity() );
                    }
                    
                    if ( mNearestLocation != null )
                    {
                        // The loop does not stop at a match, so when several outlets share the
                        // nearest location id the last one in sorted order is kept.
                        for ( SObject object : mFilteredMerchants )
                        {
                            if ( object.getClass() == SOutlet.class )
                            {
                                // The match uses the mNearestLocation field checked just above.
                                if ( ((SOutlet)object).getLocationId().equals( mNearestLocation.getId() ) )
                                {
                                    mNearestOutlet = (SOutlet)object;
                                }
                            }
                        }
                    }
                }
                
                if ( mNearestOutlet != null )
                {
                    // A new list is built with the nearest outlet first, followed by the full
                    // sorted list. That outlet therefore appears twice: at the top and at its
                    // alphabetical place.
                    ArrayList<SOutlet> list = new ArrayList<SOutlet>( mFilteredMerchants.size() + 1 );
                    list.add( mNearestOutlet );
                    list.addAll( mFilteredMerchants );
                    mFilteredMerchants = list;
                    mNearestOutletAtStart = true;
                }
            }
            
            // The adapter receives the very list held in mFilteredMerchants, so both always refer
            // to the same list object.
            StoreDiectoryAdapter adapter = new StoreDiectoryAdapter(getActivity(), mFilteredMerchants);
            mListView.setAdapter(adapter);
            mListView.setFastScrollEnabled(true);
            mAdapter = adapter;
            mAdapter.notifyDataSetChanged();            
        }
        
    }
    
    /**
     * Adapter for outlet rows that works out sections from the first letters of the names.
     * sectionsList and sectionForPosition drive the row headers. getPositionForSection and
     * getSections serve fast scrolling over the fixed alphabet in mSections.
     */
    public class StoreDiectoryAdapter extends ArrayAdapter<SOutlet> implements SectionIndexer
    {
        /**
         * The index alphabet for fast scrolling. Index 0 is "#" for names that start with a digit,
         * and indexes 1 to 26 are A to Z.
         */
        private String mSections = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";

        private DisplayImageOptions imgDisplayOptions = new DisplayImageOptions.Builder()
                                                          .cacheInMemory()
                                                          .cacheOnDisc()
                                                          .showImageOnLoading( R.drawable.n_image_default )
                                                          .showImageOnFail( R.drawable.n_image_default ).build();

        private ArrayList<SOutlet> lstOutlets;

        /**
         * sectionsMap maps a first letter to its section number in order of first appearance.
         * positionForSection stores the first list index of each section, and sectionForPosition
         * stores the section of each list index.
         */
        private HashMap<String, Integer> sectionsMap = new HashMap<String, Integer>();
        private ArrayList<String> sectionsList = new ArrayList<String>();
        private ArrayList<Integer> sectionForPosition = new ArrayList<Integer>();
        private ArrayList<Integer> positionForSection = new ArrayList<Integer>();
        public StoreDiectoryAdapter( Context context, ArrayList<SOutlet> outlets )
        {
            super( context, R.layout.store_directory_row, outlets );
            lstOutlets = outlets;
            
            int i;

            for (i = 0; i < this.lstOutlets.size(); i++) {
                String objectString = getName( lstOutlets.get(i) );
                // The extra nearest row at index 0 is given the name " ", so it forms its own
                // section " " ahead of the alphabetical letters.
                if ( i == 0 && mNearestOutletAtStart )
                {
                    objectString = " ";
                }
                if (objectString.length() > 0)
                {
                    String firstLetter = objectString.substring(0, 1).toUpperCase(Locale.getDefault());
                    if (!sectionsMap.containsKey(firstLetter))
                    {
                        // Section numbers follow the order of first appearance, and the list is
                        // already sorted. For example, for "Apple", "Avocado", "Bread" the map
                        // becomes A→0 and B→1.
                        sectionsMap.put(firstLetter, sectionsMap.size());
                        sectionsList.add(firstLetter);
                    }
                }
            }
            
            for(i = 0; i < this.lstOutlets.size(); i++) {
                
                String objectString = getName( lstOutlets.get(i) );
                if ( i == 0 && mNearestOutletAtStart )
                {
                    objectString = " ";
                }
                
                if (objectString.length() > 0) {
                    String firstLetter = objectString.substring(0, 1).toUpperCase(Locale.getDefault());
                    if (sectionsMap.containsKey(firstLetter))
                    {
                        // Every position gets one entry, and positions with empty names fall into
                        // section 0, so the list stays the same length as the outlets. For the
                        // example above the entries are [0, 0, 1].
                        sectionForPosition.add( sectionsMap.get(firstLetter));
                    } else {
                        sectionForPosition.add(0);
                    }
                }
                else
                    sectionForPosition.add(0);
            }

            for(i = 0; i < sectionsMap.size(); i++) {
                positionForSection.add(0);
            }
            
            // For each section this finds the first position that belongs to it. For the example
            // above the result is [0, 2].
            for (i=0; i < sectionsMap.size(); i++) {
                for(int j = 0; j < this.lstOutlets.size(); j++) {
                    Integer section = sectionForPosition.get(j);
                    if (section == i) {
                        positionForSection.set(i, j);
                        break;
                    }
                }
            }            
        }
        
        @Override
        public View getView( int position, View convertView, ViewGroup parent )
        {
            DirectoryListingRow row;
            
            if (convertView == null) {
                row = new DirectoryListingRow(getActivity());
            } else {
                row = (DirectoryListingRow) convertView;
            }
            
            SOutlet outlet = lstOutlets.get( position );
            String headerTitle = null;
            
            // The top row is labelled "Near me" only when the nearest row was added and its id
            // matches the outlet in that slot.
            if ( mNearestOutletAtStart && position == 0 && mNearestOutlet.getId() == outlet.getId() )
            {
                headerTitle = "Near me";                    
            }
            else
            {
                int sec = sectionForPosition.get(position);
                int pos = positionForSection.get(sec);
    
                // A letter header is shown only on the first row of its section. For the example,
                // position 0 shows "A", position 1 shows no header and position 2 shows "B".
                if (pos == position) {
                    headerTitle = sectionsList.get(sec);
                }
            }
            
            row.loadContentWithObject( outlet, headerTitle );
            
            // A null outlet hides the row's main layout after the row has been loaded.
            if ( outlet == null )
            {
                row.mMainLayout.setVisibility(View.GONE);
            }
            
            return row;
        }

        @Override
        public int getPositionForSection(int section) {
            // Section 0 returns the first row whose name starts with a digit from 0 to 9. Any
            // other section returns the first row whose first character equals mSections at that
            // index, ignoring case; for example, section 2 gives the first name starting with "b"
            // or "B". The method returns 0 when nothing matches or when a name comes back null.
            for(int j = 0; j < this.getCount(); j++) {

                if(section == 0) {
                    for (int k=0;k<=9;k++) {
                        String name = null;
                        
                        try
                        {
                            // Errors while reading a row leave the name null, and a null name
                            // makes the method return 0 at once.
                            SObject obj = lstOutlets.get( j );
                            
                            if( obj.getClass() == SMerchant.class )
                                name = ((SMerchant) obj).getName();
                            else if( obj.getClass() == SOutlet.class )
                            {
                                SOutlet outlet = (SOutlet) obj;
                                getClientDataManager().getMerchantById( getActivity(), outlet.getMerchantId() );
                                
                                name = outlet.getName();
                            }
                        }
                        catch( Exception e )
                        {
                        }
                        
                        if ( name == null )
                        {
                            return 0;
                        }
                        
                        if ( String.valueOf( name.charAt( 0 ) ).toLowerCase().equals( String.valueOf( String.valueOf( k ) ).toString().toLowerCase() ) )
                        {
                            return j;
                        }
                    }
                    
                } else {
                    String name = null;
                    
                    try
                    {
                        SObject obj = lstOutlets.get( j );
                        
                        if( obj.getClass() == SMerchant.class )
                            name = ((SMerchant) obj).getName();
                        else if( obj.getClass() == SOutlet.class )
                        {
                            SOutlet outlet = (SOutlet) obj;
                            getClientDataManager().getMerchantById( getActivity(), outlet.getMerchantId() );
                            
                            name = outlet.getName();
                        }
                    }
                    catch( Exception e )
                    {
                        Utils.printException( e, LOG );
                    }
                    
                    if ( name == null )
                    {
                        return 0;
                    }
                    
                    if (String.valueOf(name.charAt(0)).toLowerCase().equals( String.valueOf( mSections.charAt(section) ).toString().toLowerCase()))
                        return j;
                }
            }
            return 0;
        }
        
        @Override
        public int getCount()
        {
            // A null list counts as empty, so the list view shows no rows.
            return lstOutlets != null ? lstOutlets.size() : 0;
        }
        
        @Override
        public SOutlet getItem( int position )
        {
            return lstOutlets != null ? lstOutlets.get( position ) : null;
        }
        
        @Override
        public long getItemId( int position )
        {
            // The row position doubles as the item id.
            return position;
        }

        @Override
        public int getSectionForPosition(int position) {
            try {
                // An index outside the table is logged and treated as section 0.
                return sectionForPosition.get(position);
            } catch (Exception e) {
                Utils.printException( e, LOG );
                return 0;
            }
        }

        @Override
        public Object[] getSections() {
            // Builds the 27 one-character labels from mSections, which are the sections that
            // getPositionForSection indexes into.
            String[] sections = new String[mSections.length()];
            for (int i = 0; i < mSections.length(); i++) {
                sections[i] = String.valueOf(mSections.charAt(i));
            }
            return sections;
        }
    }
    
    @Override
    public void onDestroy()
    {
        if ( mListView != null )
        {
            // The adapter is detached before the base class tears the fragment down.
            mListView.setAdapter(null);         
        }
        
        super.onDestroy();
    }
    
    @Override
    public void onStart()
    {
        super.onStart();
        try
        {
            // A tracking failure is only logged, so it never stops the fragment from starting.
            TrackingUtils.trackViewName( getActivity(), "Stores Screen" );
        }
        catch( Exception e )
        {
            Utils.printException( e, LOG );
        }
    }
    
}
