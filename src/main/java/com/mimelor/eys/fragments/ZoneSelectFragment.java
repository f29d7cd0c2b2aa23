/*
 * Lists zone tags as a selectable filter. Row 0 is always "All Locations", followed by the unique
 * zone tag names sorted alphabetically. Tags are collected from outlets: in store-directory mode
 * from outlets filtered by the merchant and category arguments, in offers mode from the outlets of
 * matching campaigns. The chosen name is kept in the static selectedTagName, shared by every
 * instance and read through getCurrentTagName. onCreateView must run before onActivityCreated,
 * whose init finds the list view and builds the adapter. A click updates the selection and, when
 * requested by the launching intent, finishes the activity with RESULT_OK.
 */
package com.mimelor.eys.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mimelor.SClientManager;
import com.mimelor.eys.Constants;
import com.mimelor.eys.R;
import com.mimelor.eys.MimelorActivity;
import com.mimelor.model.SCampaign;
import com.mimelor.model.SOutlet;
import com.mimelor.model.STag;
import com.mimelor.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fragment which handles the zone selection list.
 * 
 * @see android.widget.AdapterView.OnItemClickListener
 */
@SuppressLint("InflateParams")
public class ZoneSelectFragment extends Fragment implements AdapterView.OnItemClickListener
{

	/**
	 * Name of the selected Location.
	 * <p>
	 * 
	 * Static variable: The State of this Variable persists even after closing
	 * the tab.
	 * 
	 * </p>
	 */
	private static String selectedTagName;

	/**
	 * True if this list is opened for the first time.
	 * <p>
	 * 
	 * Static variable: The State of this Variable persists even after closing
	 * the tab.
	 * 
	 * </p>
	 */
	private static boolean isOpenForTheFirstTime = false;

	public static int ZONE_SELECT_REQUEST_CODE = 11120;

	/**
	 * Set the boolean <code>isOpenForTheFirstTime</code>
	 */
	public static void setOpenFirstTime()
	{
		// Clearing the name makes the next built list select row 0, "All Locations", since no tag
		// matches.
		selectedTagName = null;
		isOpenForTheFirstTime = true;
	}

	/**
	 * 
	 * @param context
	 * @return The Location Name of the Selected Item.
	 */
	public static String getCurrentTagName(Context context)
	{
		// The context is not used; null means "All Locations" is selected.
		return selectedTagName;
	}

	public Constants.MenuType menuType;
	private Logger LOG = LoggerFactory.getLogger(this.getClass());

	/**
	 * The Location Type for the ListOfLocation Fragment initializes.
	 */
	private enum ListType
	{
		Offers,
		Rewards,
		NewCoupons,
		UsedCoupons,
		StoreDirectory
	};

	/**
	 * The ListType of this Fragment.
	 */
	private ListType mListType = ListType.Offers;

	/**
	 * The ListView for displaying the List of Locations.
	 */
	private ListView mListView;

	/**
	 * The Adapter for the ListView.
	 */
	private FilterItemAdapter mAdapter;

	/**
	 * Collection of Locations for the ListView.
	 */
	private ArrayList<STag> mObjects;

	/**
	 * Inherits from ArrayAdapter.
	 * <p>
	 * 
	 * Adapter for the List Item.
	 * 
	 * </p>
	 * 
	 * 
	 * @see android.widget.ArrayAdapter
	 * @see java.util.List
	 */
	class FilterItemAdapter extends ArrayAdapter<String>
	{
		Logger LOG = LoggerFactory.getLogger(this.getClass());

		/**
		 * Row drawn in bold; -1 means no row is bold.
		 */
		private int selectedIndex = -1;

		public FilterItemAdapter(Context context, int resource,
				int textViewResourceId, List<String> objects)
		{
			super(context, resource, textViewResourceId, objects);
		}

		/**
		 * Finds the SelectedIndex of the selected Item in the list.
		 * @return int
		 * 
		 * @throws Exception
		 */
		public int computeSelectedIndex() throws Exception
		{
			LOG.info("compute SelectedIndex");
			int selectedIdx = -1;
			if (mObjects == null)
				selectedIdx = -1;
			else
			{
				selectedIdx = -1;
				try
				{
					for (int i = 0; i < mObjects.size(); i++)
					{
						STag l = mObjects.get(i);
						if (l.getName().equals(selectedTagName))
							selectedIdx = i + 1;
					}
				}
				catch (Exception e)
				{
					// Any failure, such as a tag with a null name, is rethrown wrapped to the
					// caller.
					throw new Exception(e);
				}

				if (selectedIdx == -1)
					selectedIdx = 0;

			}

			return selectedIdx;
		}

		/**
		 * sets the SelectedIndex to the position of the selected Item.
		 * 
		 * @param index
		 */
		public void setSelectedIndex(int index)
		{
			selectedIndex = index;
			// Redraws the rows so getView applies bold to the new index.
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = super.getView(position, convertView, parent);

			// Every row gets a transparent background and white text; the selected row's text is bold.
			view.setBackgroundColor(getResources().getColor(R.color.transparent));

			if (view instanceof TextView)
			{
				TextView tv = (TextView) view;
				tv.setTextColor(getResources().getColor(R.color.white));
				tv.setTypeface(null, position == selectedIndex ? Typeface.BOLD : Typeface.NORMAL);
			}

			return view;
		}
	}

	/**
	 * Initializes the User Interface for the ListView.
	 * 
	 * @throws Exception
	 */
	private void init() throws Exception
	{
		LOG.info("init");
		try
		{

			// The hosting activity's intent extras choose the list type; without a matching key it
			// stays Offers.
			Bundle extras = this.getActivity().getIntent().getExtras();

			if (extras != null)
			{
				if (extras.containsKey("INTENT_PARAM_SHOW_TITLE"))
				{
					MimelorActivity activity = (MimelorActivity) this.getActivity();
				}

				if (extras.containsKey("OffersListingFragment:CallZoneSelect"))
				{
					mListType = ListType.Offers;
				}
				else if (extras.containsKey("StoreDirectoryFragment:ShowZoneSelect"))
				{
					mListType = ListType.StoreDirectory;
				}
			}

			// Requires the fragment's view to exist, which is why init is called from
			// onActivityCreated.
			mListView = (ListView) getView().findViewById(
					R.id.locationsListView);

			reloadAdapter();
		}
		catch (Exception e)
		{
			throw new Exception(e);
		}
	}

	/**
	 * Get all List Items.
	 * 
	 * @return Collection of Locations
	 */
	private ArrayList<STag> getListObjects()
	{

		ArrayList<STag> resultLocations = new ArrayList<STag>();
		if (mListType == ListType.StoreDirectory)
		{
			Integer merchantId = null;
			Integer categoryId = null;
			// Merchant and category arguments are optional; absent ones are passed as null
			// filters.
			if (getArguments() != null)
			{
				if (getArguments().containsKey("MERCHANT_ID"))
				{
					merchantId = getArguments().getInt("MERCHANT_ID");
				}
				if (getArguments().containsKey("CATEGORY_ID"))
				{
					categoryId = getArguments().getInt("CATEGORY_ID");
				}
			}

			ArrayList<SOutlet> availableOutlets = SClientManager.getInstance().getOutletsBy(this.getActivity(), null, merchantId, categoryId);

			for (SOutlet outlet : availableOutlets)
			{
				STag[] tags = outlet.getTags();

				for (STag tag : tags)
				{
					// Only ZONE tags are collected; other tag types on the same outlet are
					// ignored.
					if (tag.getTagType() == STag.TagType.ZONE)
					{
						addNewObjectsToList(resultLocations, tag);
					}
				}
			}

		}
		else if (mListType == ListType.NewCoupons
				|| mListType == ListType.UsedCoupons)
		{

		}
		else if (mListType == ListType.Offers)
		{
			Integer merchantId = null;
			Integer categoryId = null;
			if (getArguments() != null)
			{
				if (getArguments().containsKey("MERCHANT_ID"))
				{
					merchantId = getArguments().getInt("MERCHANT_ID");
				}
				if (getArguments().containsKey("CATEGORY_ID"))
				{
					categoryId = getArguments().getInt("CATEGORY_ID");
				}
			}

			// Offers mode collects zones from the outlets of every campaign of type CAMPAIGN that
			// matches the filters.
			ArrayList<SCampaign> campaignsList = SClientManager.getInstance().getCampaignsBy(this.getActivity(), SCampaign.Type.CAMPAIGN, null, merchantId, categoryId, null);

			for (SCampaign campaign : campaignsList)
			{

				ArrayList<SOutlet> availableOutlets = SClientManager.getInstance().getOutletsByIds(this.getActivity(), campaign.getOutletIds());


				for (SOutlet outlet : availableOutlets)
				{
					STag[] tags = outlet.getTags();

					for (STag tag : tags)
					{
						if (tag.getTagType() == STag.TagType.ZONE)
						{
							addNewObjectsToList(resultLocations, tag);
						}
					}
				}
			}

		}
		else if (mListType == ListType.Rewards)
		{
			
		}

		return resultLocations;

	}

	/**
	 * Deduplicates by name with a linear scan, so the first tag seen under a name is kept. The
	 * same zone on many outlets appears once.
	 */
	private void addNewObjectsToList(ArrayList<STag> lstObjects, STag newObject)
	{
		if (lstObjects == null)
		{
			lstObjects = new ArrayList<STag>();
		}

		for (STag location : lstObjects)
		{

			if (location.getName().equals(newObject.getName()))
				return;
		}

		lstObjects.add(newObject);
	}

	/**
	 * Returns only non-expired campaigns, sorted by start time with the latest first; null input
	 * returns null.
	 */
	private ArrayList<SCampaign> getActiveCampaigns(ArrayList<SCampaign> camps)
	{
		ArrayList<SCampaign> result = null;
		if (camps == null)
		{
			result = null;
		}
		else
		{
			result = new ArrayList<SCampaign>();
			for (int i = 0; i < camps.size(); i++)
			{
				SCampaign c = camps.get(i);

				if (!c.isExpired())
				{
					result.add(c);
				}
			}

			try
			{
				Collections.sort(result, new Comparator<SCampaign>()
				{
					public int compare(SCampaign o1, SCampaign o2)
					{
						int result = 1;

						try
						{
							Date ldate = o1.getStartTime();
							Date rdate = o2.getStartTime();
							// Campaigns without a start time are kept after dated ones.
							if (ldate == null || rdate == null)
								return ldate == rdate ? 0 : (ldate == null ? 1 : -1);
							// Arguments are reversed, which gives descending order. If an
							// exception occurs, the default 1 is returned.
							result = rdate.compareTo(ldate);
						}
						catch (Exception e)
						{
						}

						return result;
					}
				});
			}
			catch (Exception e)
			{
				Utils.printException(e, LOG);
			}

		}

		return result;
	}

	/**
	 * Reloads the Adapter View of the ListView.
	 * 
	 * @throws Exception
	 */
	private void reloadAdapter() throws Exception
	{
		LOG.info("reload Adapter");
		mAdapter = null;
		try
		{
			if (mListView != null)
			{

				ArrayList<String> objects = new ArrayList<String>();

				// The list is rebuilt from the data manager on each reload and replaces the
				// previous tag list.
				this.mObjects = getListObjects();

				if (this.mObjects != null)
				{

					try
					{
						Collections.sort(this.mObjects,
								new Comparator<STag>()
								{
									public int compare(STag o1, STag o2)
									{
										int result = 1;

										try
										{
											String filterName1 = o1.getName();
											String filterName2 = o2.getName();

											// A null name throws here; the exception is logged and
											// the pair compares as 1.
											result = filterName1.compareTo(filterName2);

										}
										catch (Exception e)
										{
											Utils.printException(e, LOG);
										}
										return result;
									}
								});
					}
					catch (Exception e)
					{
						Utils.printException(e, LOG);
					}
					
					// Row 0 is the catch-all, so tag i is shown at row i + 1. Every index
					// conversion in this class relies on that offset.
					objects.add("All Locations");
					
					int selectedIdx = -1;
					for (int i = 0; i < this.mObjects.size(); i++)
					{
						STag l = this.mObjects.get(i);
						objects.add(l.getName());

						if (selectedTagName != null
								&& l.getName().equals(selectedTagName))
							selectedIdx = i + 1;
					}

					if (selectedIdx == -1)
						selectedIdx = 0;

					mAdapter = new FilterItemAdapter(getActivity(),
							R.layout.location_cell_view,
							R.id.locationCellTextView, objects);
					mListView.setAdapter(mAdapter);
					mListView.setOnItemClickListener(this);

					// Applied after setAdapter so the first draw already marks the selected row.
					mAdapter.setSelectedIndex(selectedIdx);

				}

			}

		}
		catch (Exception e)
		{
			throw new Exception(e);
		}
	}

	/**
	 * Updates the displayed List.
	 * 
	 * @throws Exception
	 */
	public void refresh() throws Exception
	{
		LOG.info("refresh");
		try
		{
			// Needs mAdapter, which exists only after reloadAdapter ran with a list view. It
			// re-reads the static selection, which another instance may have changed.
			int selectedIdx = mAdapter.computeSelectedIndex();
			mAdapter.setSelectedIndex(selectedIdx);
		}
		catch (Exception e)
		{
			throw new Exception(e);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		LOG.info("onCreateView");
		return inflater.inflate(R.layout.location_select_fragment, null);
	}

	/**
	 * @param savedInstanceState
	 * 
	 * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		LOG.info("onActivityCreated");
		try
		{
			// Setup failures are logged rather than thrown, leaving an empty screen instead of a
			// crash.
			init();
		}
		catch (Exception e)
		{
			Utils.printException(e, LOG);
		}
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * @param outState
	 * 
	 * @see android.support.v4.app.Fragment#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		LOG.info("onSaveInstanceState");
		super.onSaveInstanceState(outState);

	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id)
	{
		isOpenForTheFirstTime = false;

		mAdapter.setSelectedIndex(position);

		// Row 0 or a position outside the tag list clears the selection. Otherwise the one-row
		// offset applies, so position 2 reads mObjects.get(1).
		if (position == 0 || position > mObjects.size() || position < 0)
		{
			selectedTagName = null;
		}
		else
		{
			STag l = mObjects.get(position - 1);
			selectedTagName = l.getName();
		}
		
		Bundle extras = this.getActivity().getIntent().getExtras();
		
		// The result carries the activity's own launching intent unchanged; the selection is not
		// placed in it but stays available through getCurrentTagName.
		if (extras != null && extras.containsKey("INTENT_PARAM_CLOSE_AFTER_RESULT"))
		{
			if (position == 0 || position > mObjects.size() || position < 0)
			{
				selectedTagName = null;
			}
			else
			{
				STag l = mObjects.get(position - 1);
				selectedTagName = l.getName();
			}

			Intent i = this.getActivity().getIntent();
			this.getActivity().setResult(Activity.RESULT_OK, i);
			this.getActivity().finish();
		}


		// Clears the menu type after every click.
		menuType = null;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

	}

}
