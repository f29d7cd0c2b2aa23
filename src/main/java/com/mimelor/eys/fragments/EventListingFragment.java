/*
 * Shows a searchable list of events, fetching them through the client data manager, sorting them
 * by start time and narrowing them by organiser and by search text. mEvents holds the full sorted
 * list, and every filter pass reads it. The adapter keeps its own list of the rows shown, and that
 * list is rebuilt from mEvents using mOrganiserId and the current search text. Sort and organiser
 * choices come back through onActivityResult from selection screens that onClick starts, and each
 * choice triggers a new filter pass. Event rows get organiser names, formatted dates, distances
 * and images that load lazily.
 */
package com.mimelor.eys.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.mimelor.eys.Constants;
import com.mimelor.eys.R;
import com.mimelor.eys.MimelorFragmentActivity;
import com.mimelor.eys.MimelorHomeActivity;
import com.mimelor.eys.MimelorViewFactory.EventListingRow;
import com.mimelor.eys.fragments.SortFilterSelectFramgent.SortCriteria;
import com.mimelor.model.SCategory;
import com.mimelor.model.SEvent;
import com.mimelor.model.SEvent.OrganiserType;
import com.mimelor.model.SLocation;
import com.mimelor.model.SMerchant;
import com.mimelor.model.SOrganiser;
import com.mimelor.model.SOutlet;
import com.mimelor.utils.TrackingUtils;
import com.mimelor.utils.Utils;
import com.mimelor.utils.ViewUtils;
import com.mimelor.utils.ViewUtils.ListHearderType;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventListingFragment extends MimelorFragment implements
		OnClickListener {
	/**
	 * Bundle key that onClick sets to true when it opens the sort selection screen.
	 */
	public static final String EVENTS_LISTING_SHOW_SORT_FILTER_PARAMS = "EventsListing:ShowSortFilter";

	protected EditText edInputSearch;

	private Button btnOrganiserFilter;
	private Button btnSortFilter;
	
	private FrameLayout flSearchIcon;
	private FrameLayout flSearchBar;

	protected ListView mListView;
	private EventListingAdappter mAdapter;
	protected ArrayList<SEvent> mEvents;
	/**
	 * A value of -1 means no organiser filter. An event whose organiser id is null is compared as
	 * 0 wherever this value is checked.
	 */
	private int mOrganiserId = -1;
	/**
	 * Header view added to the list; it is shown while the search text is empty or the search bar
	 * is closed, and hidden otherwise.
	 */
	private LinearLayout mListHeader;

	private Logger LOG = LoggerFactory.getLogger(this.getClass());
	/**
	 * Replaced by whichever SortCriteria value's toString equals the name returned by the sort
	 * screen.
	 */
	private SortCriteria mSortCriteria = SortCriteria.NEWEST_TO_OLDEST;

	public EventListingFragment() {
		super(R.layout.event_listing);
	}

	@Override
	protected void onChangeLocation() {
		LOG.info("onChangeLocation");
		try {
			// Only mEvents is reloaded and re-sorted here; the adapter is not rebuilt in this
			// method.
			loadContentInBackground();
		} catch (Exception e) {
			Utils.printException(e, LOG);
		}

	}

	@Override
	protected void initializeView() {
		LOG.info("initializeView");
		setTitle("What's on");
		try {
			getView().getRootView().setBackgroundColor(
					getResources().getColor(R.color.general_bg));
		} catch (Exception e) {
			Utils.printException(e, LOG);
		}
		SortFilterSelectFramgent.setOpenFirstTime();
		OrganiserSelectFragment.setOpenFirstTime();

		try {
			mListView = (ListView) getView()
					.findViewById(R.id.lvEventsList);

			edInputSearch = (EditText) getView().findViewById(
					R.id.edEventsSearch);

			mListView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapter, View v,
						int position, long id) {
					try {
						// Header views take the first list positions, so they are subtracted; with
						// one header, a tap at position 3 maps to adapter index 2. Indexing the
						// adapter's list rather than mEvents keeps the tap on the event that is
						// actually shown.
						int pos = position - mListView.getHeaderViewsCount();
						SEvent onEvent = (SEvent) mAdapter.getListEvents()
								.get(pos);
						if (onEvent != null) {
							Bundle bundle = new Bundle();
							bundle.putInt("EVENT_ID",
									onEvent.getId());
							MimelorFragmentActivity
									.fireFragmentIntent(getActivity(),
											EventDetailsFragment.class, bundle);
						}
					} catch (Exception e) {
						Utils.printException(e, LOG);
					}

				}
			});

			edInputSearch.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					if (mAdapter != null) {
						// Each keystroke starts a filter pass; Android's Filter runs
						// performFiltering off the UI thread and then delivers publishResults on
						// it.
						mAdapter.getFilter().filter(s);
					}
					
					// The header is shown only when the box is empty, so it never sits above a
					// narrowed result list.
					if (s.toString().equals("")) {
						ViewUtils.showListHeader(mListHeader);
					} else {
						ViewUtils.hideListHeader(mListHeader);
					}

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {

				}
			});

			mListHeader = ViewUtils.addImageToListViewHeader(getActivity(), mListView, ListHearderType.EventListing);
			
			if (mListHeader != null) {
				MimelorHomeActivity.mSliding.setSlidingEnabled(false);
			}

			btnOrganiserFilter = (Button) getView().findViewById(
					R.id.btnEventsOrganiserFilter);
			btnSortFilter = (Button) getView().findViewById(
					R.id.btnEventsSortFilter);
			flSearchIcon = (FrameLayout) getView().findViewById(
					R.id.flEventsSearchIcon);
			flSearchBar = (FrameLayout) getView().findViewById(
					R.id.flEventsSearchBar);

			// The search box starts hidden; the search icon toggles it in onClick.
			edInputSearch.setVisibility(View.GONE);

			btnOrganiserFilter.setOnClickListener(this);
			btnSortFilter.setOnClickListener(this);
			flSearchIcon.setOnClickListener(this);

		} catch (Exception e) {
			Utils.printException(e, LOG);
		}
	}

	@Override
	protected boolean shouldLoadDatabaseIfRequired() {
		return true;
	}

	@Override
	protected void loadContentInBackground() {
		LOG.info("load Content In Background");
		mEvents = getClientDataManager().getEventCampaigns(getActivity(), null);
		// Sorted here so that loadView gets the list already in the chosen order.
		sortEvents(mSortCriteria);
	}

	@Override
	protected void loadView() {
		LOG.info("loadView");
		// The scroll state is saved before the adapter is swapped and restored afterwards, so a
		// refresh keeps the user's place in the list.
		Parcelable state = mListView.onSaveInstanceState();
		LOG.debug("set events adapter");
		// The new adapter applies the organiser filter in its constructor but not the search text,
		// so any text already typed only takes effect on the next filter pass.
		mAdapter = new EventListingAdappter(mEvents);
		mListView.setAdapter(mAdapter);
		mListView.onRestoreInstanceState(state);
		if (mEvents == null || mEvents.size() == 0) {
			Utils.showAlertDialog(getActivity(),
					Constants.Defaults.NO_EVENT_MSG.getValue(getActivity()), null);

		}
	}

	/**
	 * Replaces mEvents with a sorted copy. If anything throws, for example new ArrayList(null)
	 * when mEvents is null, mEvents falls back to getAllEvents unsorted.
	 */
	private void sortEvents(final SortCriteria sortType) {
		LOG.info("sortEvents");
		try {
			// The sort works on a copy, so a filter reading the current list never sees it change.
			ArrayList<SEvent> sorted = new ArrayList<SEvent>(mEvents);
			Collections.sort(sorted, new Comparator<SEvent>() {
	
				@Override
				public int compare(SEvent lhs, SEvent rhs) {
					try {
						Date lhsDate = lhs.getStartTime();
						Date rhsDate = rhs.getStartTime();
						if (lhsDate == null || rhsDate == null) {
							// Events without a start time are kept after dated ones.
							return lhsDate == rhsDate ? 0 : (lhsDate == null ? 1 : -1);
						}
						
						if (sortType == SortCriteria.NEWEST_TO_OLDEST) {
							return rhsDate.compareTo(lhsDate);
						
						} else if (sortType == SortCriteria.OLDEST_TO_NEWEST) {
							return lhsDate.compareTo(rhsDate);
							
						}
					} catch (Exception ex) {
						Utils.printException(ex, LOG);
						
					}
					// Returns 0 for any other criterion or after an exception; Collections.sort is
					// stable, so those pairs keep their input order.
					return 0;
				}
			});
			mEvents = sorted;
		} catch (Exception ex) {
			LOG.debug("get all Events when get an Exception");
			mEvents = getClientDataManager().getAllEvents(getActivity());
			
		}
	}

	@Override
	protected boolean shouldUpdateContent() {
		return true;
	}

	@Override
	protected boolean updateContentInBackground() {
		LOG.info("updateContentInBackground");

		// Without a network the update is skipped and false is returned; an exception during the
		// sync also yields false.
		if (!Utils.isNetworkAvailable(getActivity())) {
			return false;
		}
		try {
			boolean result = getClientDataManager()
					.updateEventCampaignsSynchronusly(getActivity());

			return result;
		} catch (Exception e) {
			Utils.printException(e, LOG);
			return false;
		}

	}

	@Override
	protected void refreshView() {
		LOG.info("refreshView");
		// Unlike loadContentInBackground, this reloads through getAllEvents, then sorts the events
		// and rebuilds the adapter.
		mEvents = getClientDataManager().getAllEvents(getActivity());
		LOG.info("list events size: " + mEvents.size());
		sortEvents(mSortCriteria);
		loadView();
	}

	@Override
	public void onClick(View v) {
		LOG.debug("Event listing onClick");
		// Views are matched by identity against the fields set in initializeView.
		if (v == btnOrganiserFilter) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("INTENT_PARAM_CLOSE_AFTER_RESULT", true);
			MimelorFragmentActivity.fireFragmentIntentForResult(this,
					OrganiserSelectFragment.class, bundle,
					OrganiserSelectFragment.ORGANISER_SELECT_REQUEST_CODE);

		} else if (v == btnSortFilter) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("INTENT_PARAM_CLOSE_AFTER_RESULT", true);
			bundle.putBoolean(EVENTS_LISTING_SHOW_SORT_FILTER_PARAMS, true);

			MimelorFragmentActivity.fireFragmentIntentForResult(this,
					SortFilterSelectFramgent.class, bundle,
					SortFilterSelectFramgent.REWARDS_SORT_SELECT_REQUEST_CODE);

		} else if (v == flSearchIcon) {
			LOG.debug("flSearchIcon click: " + edInputSearch.getVisibility());
			// If the box is open, the keyboard is hidden and the bar narrows, with the box hidden
			// only when the animation ends. If it is closed, the box is shown at once, the bar
			// extends and the header is hidden.
			if (edInputSearch.getVisibility() == View.VISIBLE) {
					
				hideKeyboard();
					
				Animation anim = AnimationUtils.loadAnimation(getActivity(),
						R.anim.search_bar_narrow_anim);
				anim.setAnimationListener(new Animation.AnimationListener() {
						
					@Override
					public void onAnimationStart(Animation animation) {
						
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						// Hiding the box only at the end lets the narrowing animation play with
						// the box still visible.
						edInputSearch.setVisibility(View.GONE);	
						ViewUtils.showListHeader(mListHeader);
					}
					
				});
				flSearchBar.startAnimation(anim);
			} else {
				Animation anim = AnimationUtils.loadAnimation(getActivity(),
						R.anim.search_bar_extend_anim);
				edInputSearch.setVisibility(View.VISIBLE);
				flSearchBar.startAnimation(anim);
				ViewUtils.hideListHeader(mListHeader);
			}
		}

	}

	@Override
	public void onStart() {
		super.onStart();
		try {
			TrackingUtils.trackViewName(getActivity(), "Event Listing");
		} catch (Exception e) {
			Utils.printException(e, LOG);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK leave the current sort and organiser untouched.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == SortFilterSelectFramgent.REWARDS_SORT_SELECT_REQUEST_CODE) {
				String sortName = data
						.getExtras()
						.getString(
								"RewardsSortSelectFragment:SelectedSortNameBack");
				// If no criterion's toString matches, mSortCriteria keeps its previous value.
				for (SortCriteria type : SortCriteria.values()) {
					if (sortName.equals(type.toString())) {
						mSortCriteria = type;
						break;
					}
				}
				btnSortFilter.setText(mSortCriteria.toString());
				// Only mEvents is re-sorted; the filter pass that follows rebuilds the adapter's
				// list from it with the current text, so the visible rows take on the new order.
				sortEvents(mSortCriteria);
				mAdapter.getFilter().filter(edInputSearch.getText());

			}
			if (requestCode == OrganiserSelectFragment.ORGANISER_SELECT_REQUEST_CODE) {
				String orgName = data
						.getExtras()
						.getString(
								"RewardsSortSelectFragment:SelectedOrgansierNameBack");

				// The label "All Organisers" clears the filter and restores the default button
				// text.
				if (orgName.equals("All Organisers")) {
					mOrganiserId = -1;
					btnOrganiserFilter
							.setText(getString(R.string.organiser_filter_text));
				} else {
					btnOrganiserFilter.setText(orgName);

					// When the id extra is absent, mOrganiserId keeps its previous value even
					// though the button shows the new name.
					if (data
							.getExtras()
							.containsKey(
									"RewardsSortSelectFragment:SelectedOrganiserIdBack")) {
						mOrganiserId = data
								.getExtras()
								.getInt("RewardsSortSelectFragment:SelectedOrganiserIdBack");
					}
				}
				// The filter applies the organiser id and the search text to the events.
				mAdapter.getFilter().filter(edInputSearch.getText());

			}
		}
	}

	/**
	 * Adapter whose lstEvents is the list currently shown. It starts as an organiser-filtered copy
	 * and is replaced by every publishResults.
	 */
	public class EventListingAdappter extends BaseAdapter implements Filterable {
		/**
		 * Images are cached in memory and on disc, and the default drawable is shown while loading
		 * and after a failure.
		 */
		private DisplayImageOptions imgDisplayOptions = new DisplayImageOptions.Builder()
				.cacheInMemory()
				.cacheOnDisc()
				.showImageOnLoading(R.drawable.n_image_default)
				.showImageOnFail(R.drawable.n_image_default).build();

		private List<SEvent> lstEvents = null;

		public EventListingAdappter(ArrayList<SEvent> events) {
			this.lstEvents = events == null ? null : new ArrayList<SEvent>(events);
			// An organiser id of -1 means no organiser filter. This list is a copy of the one the
			// caller passed in, so removing events here leaves that list whole.
			if (mOrganiserId > -1) {
				for (int i = 0; i < lstEvents.size(); i++) {
					SEvent item = lstEvents.get(i);
					// After a removal, i-- revisits the same index. With [A,B,C], removing B at
					// i=1 shifts C into index 1, and i-- followed by i++ checks C next.
					if ((item.getOrganiser().getId() == null ? 0 : item.getOrganiser().getId().intValue()) != mOrganiserId) {
						lstEvents.remove(item);
						i--;
					}
				}
			}
		}

		@Override
		public int getCount() {
			// The count is that of the filtered list, which is why the click listener indexes
			// getListEvents.
			return lstEvents.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		public List<SEvent> getListEvents() {
			return lstEvents;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			LOG.debug("event adapter get view at position: " + position);
			EventListingRow row;
			// Recycled rows are reused, and clearContent wipes the previous event's data before
			// the row is filled again.
			if (convertView == null) {
				row = new EventListingRow(getActivity());
			} else {
				row = (EventListingRow) convertView;

			}

			SEvent event = lstEvents.get(position);

			row.clearContent();
			if (event != null) {

				OrganiserType organizerType = event.getOrganiser().getType();
				Integer oid = event.getOrganiser().getId();
				LOG.debug("organizerId: " + event.getOrganiser().getId());

				// A null id becomes 0, which skips every lookup below, so the title falls back to
				// the app name.
				if (oid == null)
					oid = 0;
				LOG.debug("organizerType: " + organizerType + ", oid: " + oid);

				String organizerName = null;
				// With a null organiser type the title is not touched, so it stays as clearContent
				// left it.
				if (organizerType != null) {
					row.mTitleTextView.setVisibility(View.VISIBLE);
					if ((organizerType == OrganiserType.ORGANISER)
							&& oid != 0) {
						SOrganiser organiser = getClientDataManager()
								.getOrganiserById(getActivity(),
										event.getOrganiser().getId());
						if (organiser != null)
							organizerName = organiser.getName();
					} else if ((organizerType == OrganiserType.OUTLET)
							&& oid != 0) {
						SOutlet organiser = getClientDataManager()
								.getOutletById(getActivity(),
										event.getOrganiser().getId());
						if (organiser != null)
							organizerName = organiser.getName();
					} else if ((organizerType == OrganiserType.MERCHANT)
							&& oid != 0) {
						SMerchant organiser = getClientDataManager()
								.getMerchantById(getActivity(),
										event.getOrganiser().getId());
						if (organiser != null)
							organizerName = organiser.getName();
					} else if ((organizerType == OrganiserType.LOCATION)
							&& oid != 0) {
						SLocation organiser = getClientDataManager()
								.getLocationById(getActivity(),
										event.getOrganiser().getId());
						if (organiser != null)
							organizerName = organiser.getName();
					}
					LOG.debug("organizerName: " + organizerName);

					if (organizerName == null) {
						row.mTitleTextView.setText(
								getString(R.string.app_name));
					} else {
						row.mTitleTextView.setText(organizerName);

					}
				}
				row.mDescTextView.setText(event.getName());

				// Clearing the tag makes any delayed load still pending for this row's previous
				// image fail the tag check in loadEventImage. An event with no images keeps the
				// tag null.
				row.mOfferImageView.setTag(null);
				if (event.getImages().length > 0) {
					loadEventImage(row.mOfferImageView,
							event.getImages()[0]);
				}

				// Day, short month and year are formatted in the default locale; a missing start
				// or end time leaves that date unset.
				DateFormat formatter = new SimpleDateFormat("dd MMM yyyy",
						Locale.getDefault());

				try {
					Date startDate;

					if (event.getStartTime() != null) {
						startDate = event.getStartTime();

						String dateStartStr = formatter.format(startDate);
						row.setEventStartDate(dateStartStr);
					}

				} catch (Exception e) {
					Utils.printException(e, LOG);
				}
				try {
					Date endDate;

					if (event.getEndTime() != null) {
						endDate = event.getEndTime();

						String dateEndStr = formatter.format(endDate);
						row.setEventEndDate(dateEndStr);
					}

				} catch (Exception e) {
					Utils.printException(e, LOG);
				}

				// Distance is set only for OUTLET and LOCATION venues, each looked up by the venue
				// id.
				SEvent.Venue venue = event.getVenue();

				if (venue != null) {
					if (venue.getType() == SEvent.VenueType.OUTLET) {
						SOutlet outlet = getClientDataManager().getOutletById(
								getActivity(), venue.getId());
						row.setDistance(Utils.getDistanceFromCurrentLocation(
								getActivity(), outlet));
					} else if (venue.getType() == SEvent.VenueType.LOCATION) {
						SLocation location = getClientDataManager()
								.getLocationById(getActivity(), venue.getId());
						row.setDistance(Utils.getDistanceFromCurrentLocation(
								getActivity(), location));
					}

				}
			}
			return row;
		}

		/**
		 * Used by the search filter. Unlike getView, it looks up the organiser even when the id is
		 * null or 0. Any failure, such as a null lookup result, is caught, and the APP_NAME
		 * default is returned. A null event gives an empty string.
		 */
		private String getOrganiserName(SEvent event) {
			LOG.debug("getOrganiserName method call");
			String organizerName = null;
			if (event == null)
				return "";

			OrganiserType organizerType = event.getOrganiser().getType();

			if (organizerType != null) {
				try {
					if (organizerType == OrganiserType.ORGANISER) {
						SOrganiser organiser = getClientDataManager()
								.getOrganiserById(getActivity(),
										event.getOrganiser().getId());
						organizerName = organiser.getName();
					} else if (organizerType == OrganiserType.OUTLET) {
						SOutlet organiser = getClientDataManager()
								.getOutletById(getActivity(),
										event.getOrganiser().getId());
						organizerName = organiser.getName();
					} else if (organizerType == OrganiserType.MERCHANT) {
						SMerchant organiser = getClientDataManager()
								.getMerchantById(getActivity(),
										event.getOrganiser().getId());
						organizerName = organiser.getName();
					} else if (organizerType == OrganiserType.LOCATION) {
						SLocation organiser = getClientDataManager()
								.getLocationById(getActivity(),
										event.getOrganiser().getId());
						organizerName = organiser.getName();
					}
				} catch (Exception ex) {
					Utils.printException(ex, LOG);
				}
			}

			if (organizerName == null)
				return Constants.Defaults.APP_NAME.getValue(getActivity());

			return organizerName;
		}

		/**
		 * The tag is set to the URL first so the delayed load can tell whether the row still shows
		 * this event. A bitmap already in the memory cache is shown at once; otherwise the default
		 * image is shown, a thread waits one second and then posts the real load to the view.
		 */
		private void loadEventImage(final ImageView imageView,
				final String imageUrl) {
			imageView.setTag(imageUrl);
			List<Bitmap> bmlist = MemoryCacheUtil
					.findCachedBitmapsForImageUri(imageUrl, ImageLoader
							.getInstance().getMemoryCache());

			if (bmlist != null && bmlist.size() > 0) {
				Bitmap bm = bmlist.get(0);
				if (bm != null)
					imageView.setImageBitmap(bm);
			} else {
				imageView.setImageResource(R.drawable.n_image_default);
				// Wait briefly, then start the load on the view's UI thread
				Thread thread = new Thread(new Runnable() {

					@Override
					public void run() {
						try {
								Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						imageView.post(new Runnable() {
							@Override
							public void run() {
								// A row reused for another event skips this load.
								if (!imageUrl.equals(imageView.getTag())) {
									return;
								}

							 	getImageLoaderWithConfig().displayImage(
								imageUrl, imageView, imgDisplayOptions,
								new SimpleImageLoadingListener() {
							        @Override public void onLoadingComplete (String imageUri, View view, Bitmap loadedImage) {							            
							        	// Redrawing the list lets rows find the loaded bitmap
							        	// through the memory-cache branch above.
							        	EventListingAdappter.this.notifyDataSetChanged();
							        }
							    });
								
							}
						});
					}
				});

				thread.start();
			}

		}

		@Override
		public Filter getFilter() {
			// A new Filter is returned on each call; each pass builds its result from mEvents, not
			// from the current lstEvents.
			return new Filter() {

				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint,
						FilterResults results) {

					// The adapter's list is replaced by the result, and the current adapter field
					// is notified so the rows redraw.
					lstEvents = (ArrayList<SEvent>) results.values;
					mAdapter.notifyDataSetChanged();
				}

				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					LOG.debug("perporm Filtering");
					// Both the text and the fields it is matched against are lowercased with the
					// default locale, so matching ignores case.
					String fildValue = constraint.toString().toLowerCase(
							Locale.getDefault());
					ArrayList<SEvent> values = new ArrayList<SEvent>();

					try {

					// With empty text only the organiser filter applies, taken over the full
					// mEvents.
					if ((fildValue != null) && (fildValue.length() != 0)) {

						// The loop iterates a copy taken at the start of the pass, so a later
						// replacement of mEvents does not change this pass.
						ArrayList<SEvent> lstAllEvents = new ArrayList<SEvent>(
								mEvents);
						ArrayList<SEvent> lstEventsMatched = new ArrayList<SEvent>();
						int count = lstAllEvents.size();

						for (int i = 0; i < count; i++) {
							boolean isMatched = false;
							SEvent event = lstAllEvents.get(i);

							String evtName = event.getName().toLowerCase(
									Locale.getDefault());
							String evtDescription = event.getDescription() == null ? ""
									: event.getDescription().toLowerCase(Locale.getDefault());

							if (evtName.contains(fildValue)
									|| evtDescription.contains(fildValue)
									|| getOrganiserName(event)
											.toLowerCase(Locale.getDefault())
											.contains(fildValue)) {
								isMatched = true;
							} else if (event.getOrganiser().getType() == OrganiserType.MERCHANT) {
								SMerchant merchant = getClientDataManager()
										.getMerchantById(getActivity(),
												event.getOrganiser().getId());
								if (merchant != null) {
									Integer[] lstCatId = merchant
											.getCategoryIds();
									for (Integer orgCatId : lstCatId) {
										SCategory currCat = getClientDataManager()
												.getCategoryById(
														getActivity(), orgCatId);
										if (currCat == null) {
											continue;
										}
										String orgCatName = currCat.getName()
												.toLowerCase(Locale.getDefault());
										if (orgCatName.contains(fildValue)) {
											isMatched = true;
											break;
										}
									}
								}
							}
							if (isMatched) {								
								// With text, the organiser filter applies only when the id is
								// above 0; without text it applies from 0 upward. With
								// mOrganiserId 0, typed text is not narrowed by organiser, while
								// empty text keeps only events whose organiser id is null or 0.
								if (mOrganiserId > 0) {
									if ((event.getOrganiser().getId() == null ? 0 : event.getOrganiser().getId().intValue()) == mOrganiserId) {
										lstEventsMatched.add(event);
									}
								} else {
									lstEventsMatched.add(event);
								}
							}
						}
						values = lstEventsMatched;
					} else {
						ArrayList<SEvent> list = new ArrayList<SEvent>();
						if (mOrganiserId >= 0) {
							for (SEvent o : mEvents) {
								if ((o.getOrganiser().getId() == null ? 0 : o.getOrganiser().getId().intValue()) == mOrganiserId) {
									list.add(o);
								}
							}
						} else {
							list = new ArrayList<SEvent>(
									mEvents);
						}
						values = list;
					}
} catch (Exception ex) {
	// values is assigned only after a branch finishes, so an exception leaves it as the initial
	// empty list and no rows are shown.
	Utils.printException(ex, LOG);
}

					FilterResults filterResults = new FilterResults();
					filterResults.values = values;

					return filterResults;
				}
			};
		}
	}
}
