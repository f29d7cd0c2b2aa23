/*
 * Shows a screen where a signed-in user ticks or unticks outlets to follow, then sends the queued
 * follow entries in one request. loadContentInBackground builds one OUTLET entry per known outlet
 * and resolves the target object from the FOLLOW_TYPE and FOLLOW_ID arguments. loadView then calls
 * populateFollows, which sets up an "All ... Outlets" checkbox and, for merchants and campaigns, a
 * row for each outlet it can name. Clicks toggle a view's selected state and write SFollow entries
 * into mFollowUpdates, keyed by type and object id, which initializeView first seeds with the
 * saved follows. The right button sends that whole map and closes the activity on success.
 */
package com.mimelor.eys.fragments;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mimelor.SRequest;
import com.mimelor.eys.R;
import com.mimelor.model.SCampaign;
import com.mimelor.model.SEvent;
import com.mimelor.model.SFollow;
import com.mimelor.model.SLocation;
import com.mimelor.model.SMerchant;
import com.mimelor.model.SObject;
import com.mimelor.model.SOrganiser;
import com.mimelor.model.SOutlet;
import com.mimelor.utils.TrackingUtils;
import com.mimelor.utils.TypefacePlus;
import com.mimelor.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as the click listener for both fixed checkboxes and every generated outlet row, so onClick
 * tells them apart only by the SFollow in the view's tag.
 */
public class FollowFragment extends MimelorFragment implements View.OnClickListener {
	
	private Logger LOG = LoggerFactory.getLogger(getClass());
	private LinearLayout mLinearLayout;
	private ArrayList<CheckedTextView> mCheckedTextViewsList;
	private TextView mTitleTextView;
	ArrayList<SFollow> mFUpdates;
	/**
	 * The "All ... Outlets" checkbox; its tag carries an SFollow with object id -10, which onClick
	 * treats as the select-all marker.
	 */
	private CheckedTextView mFollowCheckedTextView;
	private CheckedTextView mFollowCheckedTextView2;
	
	/**
	 * Pending changes, keyed first by follow type and then by object id, so a later entry for the
	 * same pair replaces the earlier one; requestUpdateFollow sends every value.
	 */
	private HashMap<SFollow.Type, HashMap<Integer, SFollow>> mFollowUpdates;
	
	private Integer mFollowId;
	private String mFollowType;
	/**
	 * The merchant, event, campaign or location found for the arguments; populateFollows casts it
	 * according to mFollowType.
	 */
	private Object mFollowTypedObject;
	/**
	 * Non-null while a save request is in flight; onClick ignores every click until the completion
	 * callback clears it.
	 */
	SRequest.AsyncTask mFollowUnFollowTask;
	
	/**
	 * One OUTLET entry per outlet known to the data manager, each starting as FOLLOW; the
	 * select-all click rewrites their status, and its size is the total that isFollowingAll and
	 * updateCheckBox compare against.
	 */
	private ArrayList<SFollow> mLstFollowAll;
	private ArrayList<SOutlet> mLstOutlet;
	
	public FollowFragment() {
		super(R.layout.follow);
	}

	@Override
	protected void initializeView() {

		// Failures in this setup are only logged, so the queue, views and listeners below are
		// still wired up.
		try {

			this.getView().getRootView().setBackgroundColor(this.getResources().getColor(R.color.tring313_listing_bg));


			LocationSelectFragment.getCurrentLocation(this.getActivity());

			setTitle("Follow");


		} catch (Exception e) {
			Utils.printException(e, LOG);
		}

		mFollowUpdates = new HashMap<SFollow.Type,HashMap<Integer,SFollow>>();

		// The queue is seeded with the saved follows, so a save without any clicks resends the
		// current state, and later clicks on the same type and id overwrite these entries.
		ArrayList<SFollow> currentFollows = this.getClientDataManager().getFollowList(getActivity());
		
		for (SFollow f : currentFollows) {
			
			addFollowUpdateToQueue(f);
		}

		mTitleTextView = (TextView)this.getView().findViewById(R.id.followTitle);
		mFollowCheckedTextView = (CheckedTextView)this.getView().findViewById(R.id.checkBoxfollow);
		mFollowCheckedTextView2 = (CheckedTextView)this.getView().findViewById(R.id.checkBoxfollow2);
		mFollowCheckedTextView.setOnClickListener(this);
		mFollowCheckedTextView2.setOnClickListener(this);
	
		
		mLinearLayout = (LinearLayout)this.getView().findViewById(R.id.followContainer);
		
		// The right button saves; requestUpdateFollow closes the screen itself when nothing is
		// queued or the save succeeds.
		this.setRightButtonListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				System.out.println("onclick");

				requestUpdateFollow();
			}
		});

	}

	@Override
	protected boolean shouldLoadDatabaseIfRequired() {
		return true;
	}

	@Override
	protected void loadContentInBackground() {

		// A signed-out user gets no content; the activity is closed.
		if (!this.getClientDataManager().isSignedIn(getActivity())) {
			this.getActivity().finish();
		} else {
			
			//Retrieve all outlets.
			
			mLstOutlet = new ArrayList<SOutlet>();
			mLstFollowAll = new ArrayList<SFollow>();
			
			mLstOutlet = getClientDataManager().getAllOutlets(getActivity());
			
			// Every outlet becomes a FOLLOW entry here whatever the user already follows; these
			// entries are what the select-all row toggles.
			for(SOutlet sOutlet : mLstOutlet){
				
				SFollow follow = new SFollow();
				follow.setObjectId(sOutlet.getId());
				follow.setType(SFollow.Type.OUTLET);
				follow.setStatus(SFollow.Status.FOLLOW);
				mLstFollowAll.add(follow);
			}
			
			String followType = null;
			Integer followId = null;
			
			// Both arguments are optional in the bundle; if either is missing, the fields stay
			// null and loadView closes the activity.
			if(getArguments().containsKey("FOLLOW_TYPE")){
				followType = getArguments().getString("FOLLOW_TYPE");
			}

			if(getArguments().containsKey("FOLLOW_ID")){
				followId = getArguments().getInt("FOLLOW_ID");
			}
		
			if(followId != null && followType != null){
			
				SObject obj = null;
					
				// LOCATION_MERCHANT loads an SLocation, and FOLLOW_EVENT loads through
				// getEventCampaignById, whose result populateFollows later casts to SEvent.
				if (followType.equals("FOLLOW_MERCHANT")){

					obj = this.getClientDataManager().getMerchantById(this.getActivity(), followId);				

				} else if (followType.equals("FOLLOW_EVENT")) {

					obj = this.getClientDataManager().getEventCampaignById(this.getActivity(), followId);

				} 

				else if (followType.equals("FOLLOW_CAMPAIGN")) {

					obj = this.getClientDataManager().getCampaignById(this.getActivity(), followId);

				} 
				else if (followType.equals("LOCATION_MERCHANT")) {
					obj = this.getClientDataManager().getLocationById(this.getActivity(),followId);
				}
				

				// An unknown type also leaves obj null and closes the activity; the fields are
				// still assigned below, and loadView checks them again.
				if (obj == null) {
					this.getActivity().finish();
				}

				mFollowTypedObject = obj;
				mFollowId = followId;
				mFollowType = followType;
			}
		}
	}

	@Override
	protected void loadView() {

		// Any of the three missing, for example an unknown FOLLOW_TYPE that left the object null,
		// closes the activity instead of drawing.
		if (mFollowId == null || mFollowType == null || mFollowTypedObject == null) {
			this.getActivity().finish();
		} else {

			populateFollows();
		}
	}

	@Override
	protected boolean shouldUpdateContent() {
		// Content is loaded once; no background update runs, so refreshView has nothing to redo.
		return false;
	}

	@Override
	protected boolean updateContentInBackground() {
		return false;
	}

	@Override
	protected void refreshView() {
	
	}
	
	
	/**
	 * Sets up the fixed checkboxes for the argument type and, for merchants and campaigns, builds
	 * the outlet rows; any exception, such as a failed cast of mFollowTypedObject, is logged and
	 * stops the filling at that point.
	 */
	private void populateFollows() {
		
		LOG.info("populateFollows");
		
		try {

			LOG.debug("mFollowType: "+ mFollowType);
			
				if (mFollowType.equals("LOCATION_MERCHANT")) {
					
					LOG.debug("follow type location");
					
					mTitleTextView.setVisibility(View.GONE);
					mFollowCheckedTextView.setVisibility(View.VISIBLE);
					mFollowCheckedTextView2.setVisibility(View.GONE);

					SLocation location = (SLocation)mFollowTypedObject;
					SFollow mfu = new SFollow();
					// Object id -10 marks the select-all row; it names no real object, and onClick
					// reacts to it by setting every outlet entry.
					mfu.setObjectId(-10);
					mfu.setType(SFollow.Type.LOCATION);
					mfu.setStatus(SFollow.Status.FOLLOW);
					
					LOG.debug("location name: "+ location.getName());
					mFollowCheckedTextView.setText(location.getName());
					// The second text replaces the first, so the label reads "All <location name>
					// Outlets".
					mFollowCheckedTextView.setText("All " + location.getName() + " Outlets");
					// The tick depends only on whether the saved outlet follows match the outlet
					// count, not on the new SFollow.
					updateCheckBox(mFollowCheckedTextView,mfu);
					mFollowCheckedTextView.setTag(mfu);




				} else if (mFollowType.equals("FOLLOW_MERCHANT")) {

					LOG.debug("follow type merchant");	
					
					mTitleTextView.setVisibility(View.GONE);
					mFollowCheckedTextView.setVisibility(View.VISIBLE);
					mFollowCheckedTextView2.setVisibility(View.VISIBLE);
					mFollowCheckedTextView2.setVisibility(View.GONE);

					SMerchant merchant = (SMerchant)mFollowTypedObject;

					// Outlets of this merchant get their own rows, each starting from the follow
					// status the data manager reports for that outlet.
					ArrayList<SOutlet> outlets = this.getClientDataManager().getOutletsBy(getActivity(), null, merchant.getId());

					// With no outlets, no rows are built, but the select-all checkbox below is
					// still set up.
					if(outlets != null && outlets.size()>0) {

						ArrayList<SFollow> fupdates = new ArrayList<SFollow>();
						for (int i = 0; i<outlets.size(); i++) {

							SOutlet outlet = outlets.get(i);

							if (outlet != null) {
								SFollow ofu = new SFollow();
								ofu.setObjectId(outlet.getId());
								ofu.setType(SFollow.Type.OUTLET);
								ofu.setStatus(this.getClientDataManager().getFollowStatus(this.getActivity(), SFollow.Type.OUTLET, outlet.getId()));
								fupdates.add(ofu);
							}
						}

						populateFollowList(fupdates);
					}
					
				
						SFollow mfu = new SFollow();
						mfu.setObjectId(-10);
						mfu.setType(SFollow.Type.MERCHANT);
						mfu.setStatus(SFollow.Status.FOLLOW);

						// The label uses the current location title, not the merchant name.
						mFollowCheckedTextView.setText("All " + LocationSelectFragment.getCurrentLocationTitle(getActivity()) + " Outlets");
						updateCheckBox(mFollowCheckedTextView,mfu);
						mFollowCheckedTextView.setTag(mfu);
					

				} else if (mFollowType.equals("FOLLOW_EVENT")){
					
				
					
					mTitleTextView.setVisibility(View.VISIBLE);
					mTitleTextView.setText("Organisers");
					
					mFollowCheckedTextView.setVisibility(View.VISIBLE);
					// INVISIBLE, unlike GONE in the other branches, keeps the second checkbox's
					// space in the layout.
					mFollowCheckedTextView2.setVisibility(View.INVISIBLE);
					
					SEvent event = (SEvent)mFollowTypedObject;		
					SFollow fu = new SFollow();
				
					String orgainserName = null;

					SEvent.OrganiserType organizerType = event.getOrganiser().getType();
					Integer oid = event.getOrganiser().getId();

					// A null organiser id becomes 0, and every branch below needs a non-zero id,
					// so an event without one falls to the final else and gets type OUTLET.
					if (oid == null) {
						oid = 0;
					}
					
					LOG.debug("organierType: "+ organizerType);

					// With no organiser type the checkbox keeps its layout text and gets no tag,
					// so a click on it only toggles its tick.
					if (organizerType != null) {

						if (organizerType == SEvent.OrganiserType.ORGANISER && oid != 0) {
							SOrganiser organiser = this.getClientDataManager().getOrganiserById(this.getActivity(), event.getOrganiser().getId());

							if (organiser != null) {
								fu.setType(SFollow.Type.ORGANISER);
								orgainserName = organiser.getName();
							}
						} 
						else if (organizerType == SEvent.OrganiserType.OUTLET && oid != 0) {
							SOutlet organiser = this.getClientDataManager().getOutletById(this.getActivity(), event.getOrganiser().getId());

							if (organiser != null) {
								fu.setType(SFollow.Type.OUTLET);
								orgainserName = organiser.getName();
							}
						} 
						else if (organizerType == SEvent.OrganiserType.MERCHANT&& oid != 0) {
							SMerchant organiser = this.getClientDataManager().getMerchantById(this.getActivity(), event.getOrganiser().getId());

							if (organiser != null) {
								fu.setType(SFollow.Type.MERCHANT);
								orgainserName = organiser.getName();
							}
						} 
						else if (organizerType == SEvent.OrganiserType.LOCATION && oid != 0) {
							SLocation organiser = this.getClientDataManager().getLocationById(this.getActivity(), event.getOrganiser().getId());

							if (organiser != null) {
								fu.setType(SFollow.Type.LOCATION);
								orgainserName = organiser.getName();
							}
						} 
						else {
							fu.setType(SFollow.Type.OUTLET);
						}

						fu.setObjectId(-10);
						fu.setStatus(SFollow.Status.FOLLOW);
						// Either way the label ends up with the current location title, giving
						// "All <location title> Outlets".
						if(orgainserName == null) {
							orgainserName = LocationSelectFragment.getCurrentLocationTitle(getActivity());
						}
						else {
							orgainserName = LocationSelectFragment.getCurrentLocationTitle(getActivity());
						}

						mFollowCheckedTextView.setText("All " + orgainserName + " Outlets");
						updateCheckBox(mFollowCheckedTextView,fu);

						mFollowCheckedTextView.setTag(fu);
					}

				} else if (mFollowType.equals("FOLLOW_CAMPAIGN")) {

					mTitleTextView.setVisibility(View.GONE);
					mFollowCheckedTextView.setVisibility(View.VISIBLE);
					mFollowCheckedTextView2.setVisibility(View.VISIBLE);

					SCampaign campaign = (SCampaign)mFollowTypedObject;					
					// Rows come from the campaign's outlet ids; ids the data manager cannot
					// resolve are skipped.
					Integer[] outletIdsList = campaign.getOutletIds();
					
					mFollowCheckedTextView2.setVisibility(View.GONE);
					
					if (outletIdsList != null && outletIdsList.length > 0) {

						ArrayList<SFollow> fupdates = new ArrayList<SFollow>();
						for (int i = 0; i<outletIdsList.length; i++) {

							SOutlet outlet = this.getClientDataManager().getOutletById(this.getActivity(), outletIdsList[i]);

							if (outlet != null) {
								SFollow ofu = new SFollow();
								ofu.setObjectId(outlet.getId());
								ofu.setType(SFollow.Type.OUTLET);
								ofu.setStatus(this.getClientDataManager().getFollowStatus(this.getActivity(), SFollow.Type.OUTLET, outlet.getId()));
								fupdates.add(ofu);
							}
						}

						populateFollowList(fupdates);
					}
					
					
					// For any non-null id array, even an empty one, the select-all checkbox is set
					// up with a MERCHANT marker.
					if (outletIdsList != null && outletIdsList.length >= 0) {
						
						SOutlet outlet = outletIdsList.length > 0 ? this.getClientDataManager().getOutletById(this.getActivity(), outletIdsList[0]) : null;
						if (outlet != null) {
							this.getClientDataManager().getMerchantById(this.getActivity(), outlet.getMerchantId());
						}
						SFollow mfu = new SFollow();
						mfu.setObjectId(-10);
						mfu.setType(SFollow.Type.MERCHANT);
						mfu.setStatus(SFollow.Status.FOLLOW);

						mFollowCheckedTextView.setText("All " + LocationSelectFragment.getCurrentLocationTitle(getActivity()) + " Outlets");
						updateCheckBox(mFollowCheckedTextView,mfu);
						mFollowCheckedTextView.setTag(mfu);
					}	
					
				}

		} catch (Exception e) {
			Utils.printException(e, LOG);
		}

	}
	
	/**
	 * Sorts the entries by display name, then rebuilds the container as a 3-pixel separator
	 * followed by one checkable row per entry, recording each row in mCheckedTextViewsList so the
	 * select-all click can restyle them.
	 */
	private void populateFollowList(ArrayList<SFollow> fupdates) {

		LOG.debug("populate follow list size: " + fupdates.size());

		try {
			// A null name makes compareTo throw; the empty catch swallows that and the list is
			// used in whatever order the sort left it.
			Collections.sort(fupdates, new Comparator<SFollow>() {

				@Override
				public int compare(SFollow lhs, SFollow rhs) {

					String lhsn = getFollowItemName(lhs.getType(), lhs.getObjectId());
					String rhsn = getFollowItemName(rhs.getType(), rhs.getObjectId());

					return lhsn.compareTo(rhsn);
				}

			});
		} catch (Exception e) {
		}

		mCheckedTextViewsList = new ArrayList<CheckedTextView>();
		// Old rows are cleared first, so a repeat call shows only the new list.
		mLinearLayout.removeAllViews();
		mFUpdates = fupdates;

		ImageView sep = new ImageView(this.getActivity());
		ViewGroup.LayoutParams sep_lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				3);
		sep.setLayoutParams(sep_lp);
		mLinearLayout.addView(sep);
		
		// Rows are 40dp high with 10dp side padding, converted to pixels for the current screen
		// density.
		int _10dp = (int)Utils.convertDpToPixel(10,getActivity());
		int _40dp = (int)Utils.convertDpToPixel(40,getActivity());

		int count = fupdates.size();

		for (int i=0; i<count; i++) {

			SFollow map = fupdates.get(i);
			String name = getFollowItemName(map.getType(), map.getObjectId());
			
			LOG.debug("abc name: "+ name);
			
			// Entries whose name cannot be found, or whose status is null, get no row.
			if (name != null) {

				Boolean following = false;
				SFollow.Status followStatus = map.getStatus();

				if (followStatus != null) {
					
					following = followStatus == SFollow.Status.FOLLOW;
					
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,_40dp);
					
					lp.setMargins(0,0, 0, Utils.convertDpToPixel(3,getActivity()));
					
					CheckedTextView ctextView = new CheckedTextView(this.getActivity());
					ctextView.setLayoutParams(lp);
					ctextView.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
					ctextView.setBackgroundResource(R.color.text_field_background_color);									
					ctextView.setPadding(_10dp, 0, _10dp, 0); 
					ctextView.setOnClickListener(this);
					ctextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.text_default_font_size));
					ctextView.setTextColor(this.getResources().getColor(R.color.text_default_color));
					ctextView.setText(name);
					ctextView.setTypeface(TypefacePlus.getTypeface(getActivity(),getResources().getString(R.string.app_font_regular)));
					// The tag links the row to its SFollow; onClick copies it rather than editing
					// it.
					ctextView.setTag(map);
					
					// Selected state, not checked state, carries the follow flag, and the tick
					// drawable is swapped to match it.
					if (following) {
						ctextView.setCheckMarkDrawable(R.drawable.n_tick);
						ctextView.setSelected(true);
					} else {
						ctextView.setCheckMarkDrawable(R.color.transparent);
						ctextView.setSelected(false);
					}

					mLinearLayout.addView(ctextView);
					mCheckedTextViewsList.add(ctextView);
				}
			}
		}
	}
	
	/**
	 * Returns the display name for a follow target: null when type or id is null or a lookup
	 * throws, which includes calling getName on a null result, and an empty string for types
	 * without a branch here.
	 */
	private String getFollowItemName(SFollow.Type type, Integer followId) {
		
		LOG.debug("getFllowItemName type: "+ type +", followId: " + followId );

		String s = null;

		if (type != null && followId != null) {

			try {				
				s="";
				
				if (type == SFollow.Type.OUTLET) {
					SOutlet o = this.getClientDataManager().getOutletById(getActivity(), followId);
					
					s = Utils.getOutletFullName(getActivity(),o);
				}
				else if (type == SFollow.Type.EVENT_CAMPAIGN) {
					s = this.getClientDataManager().getEventCampaignById(getActivity(), followId).getName();

				} else if (type == SFollow.Type.ORGANISER) {

					s = this.getClientDataManager().getOrganiserById(getActivity(), followId).getName();

				} else if (type == SFollow.Type.VENUE) {

					s = this.getClientDataManager().getVenueById(getActivity(), followId).getName();

				} else if (type == SFollow.Type.MERCHANT) {

					s = this.getClientDataManager().getMerchantById(getActivity(), followId).getName();

				}else if (type == SFollow.Type.LOCATION) {

					s = this.getClientDataManager().getLocationById(getActivity(), followId).getName();

				}
				
				else {
					
					LOG.debug("return name: "+ s);
				}

			} catch (Exception e) {
				Utils.printException(e,LOG);
				s = null;
			}
		}

		


		return s;
	}

	/**
	 * Toggles the clicked checkbox and records the new status: the select-all marker sets every
	 * outlet entry and every row to match, while an ordinary row queues a copy of its SFollow and
	 * then recomputes the select-all tick.
	 */
	@Override
	public void onClick(View v) {

		if (mFollowUnFollowTask==null) {
			CheckedTextView c = null;

			try {
				c = (CheckedTextView)v;
	        } catch (Exception e) {
				Utils.printException(e, LOG);
	        }
			
			if (c.isSelected()) {
				c.setSelected(false);
				c.setCheckMarkDrawable(R.color.transparent);
			} else {
				c.setSelected(true);
				c.setCheckMarkDrawable(R.drawable.n_tick);
			}
			
			if (c.getTag() instanceof SFollow) {

				ArrayList<SFollow> l = new ArrayList<SFollow>();

				// A copy is queued, so the SFollow in the tag keeps its original status.
				SFollow f = new SFollow((SFollow)c.getTag());

				// getObjectId returns an Integer that is unboxed here, so -10 matches by value.
				if (f.getObjectId() == -10) {
					

					ArrayList<SFollow> mLstFollowAll = this.mLstFollowAll;

					// The mLstFollowAll entries themselves are changed and queued, so repeated
					// select-all clicks update the same objects already in the queue, and they
					// replace any copy a row click queued for the same outlet id.
					for(SFollow fo : this.mLstFollowAll) {
						
						if (c.isSelected()) {
							fo.setStatus(SFollow.Status.FOLLOW);
						} else {
							fo.setStatus(SFollow.Status.UNFOLLOW);
						}
						addFollowUpdateToQueue(fo);
					}
					
					
					// The list is null when no outlet rows were built, as for the location and
					// event types.
					if (mCheckedTextViewsList != null) {

						for (CheckedTextView cview : mCheckedTextViewsList) {
							if (c.isSelected()) {
								cview.setSelected(true);
								cview.setCheckMarkDrawable(R.drawable.n_tick);
							} else {
								cview.setSelected(false);
								cview.setCheckMarkDrawable(R.color.transparent);
							}
						}
					}


				} else {

					if (c.isSelected()) {
						f.setStatus(SFollow.Status.FOLLOW);
					} else {
						f.setStatus(SFollow.Status.UNFOLLOW);
					}				

					l.add(f);

					addFollowUpdateToQueue(f);

					// The select-all tick is recomputed from the queued OUTLET entries after every
					// row change, not from the saved follows.
					if (isFollowingAll()) {

						mFollowCheckedTextView.setSelected(true);
						mFollowCheckedTextView.setCheckMarkDrawable(R.drawable.n_tick);
					} else {
						mFollowCheckedTextView.setSelected(false);
						mFollowCheckedTextView.setCheckMarkDrawable(R.color.transparent);
					}
				}
			}
		}	
		
	}
	
	/**
	 * The queue holds the seeded saved follows as well as clicked entries, and since it is keyed
	 * by type and id, each outlet id is counted at most once.
	 */
	boolean isFollowingAll() {

		ArrayList<SFollow> list = getUpdatesFollowList();

		int followCount = 0;

		for (SFollow f : list) {

			if (f.getType() == SFollow.Type.OUTLET && f.getStatus() == SFollow.Status.FOLLOW) {
				followCount++;
			}
		}

		// This counts outlet FOLLOW entries in the queue and compares the count with the number
		// of outlets. For example, 5 outlets and 5 outlet FOLLOW entries give true.
		return (followCount == mLstFollowAll.size());
	}
	
	/**
	 * Entries lacking a type or object id are dropped; mFollowUpdates must already exist, which
	 * initializeView arranges.
	 */
	void addFollowUpdateToQueue(SFollow followUpdate) {

		if (followUpdate!=null && followUpdate.getType()!=null && followUpdate.getObjectId() != null) {
			
			HashMap<Integer,SFollow> updates = mFollowUpdates.get(followUpdate.getType());

			if (updates == null) {
				updates = new HashMap<Integer, SFollow>();
				mFollowUpdates.put(followUpdate.getType(), updates);
			}



			updates.put(followUpdate.getObjectId(), followUpdate);
		}
	}

	/**
	 * Flattens the two-level map into one new list; its order follows HashMap iteration and is not
	 * defined.
	 */
	ArrayList<SFollow> getUpdatesFollowList() {

		ArrayList<SFollow> updates = new ArrayList<SFollow>();

		Collection<HashMap<Integer,SFollow>> list = mFollowUpdates.values();

		for (HashMap<Integer,SFollow> flist : list) {

			updates.addAll(flist.values());
		}

		return updates;
	}
	void requestUpdateFollow() {
		
		ArrayList<SFollow> followUpdates = getUpdatesFollowList();
		
		// With an empty queue nothing is sent and the screen simply closes.
		if (followUpdates != null && followUpdates.size() != 0) {


			mFollowUnFollowTask = this.getClientDataManager().requestSetUserFollows(getActivity(), followUpdates, new SRequest.AsyncTaskListner() {

				@Override
				public void onStartRequest() {
	
					showLoadingView();
				}
	
				@Override
				public void onCompleteRequest(SRequest.Response response) {
	
					// The task is cleared first, so after a failed save the checkboxes respond to
					// clicks again.
					mFollowUnFollowTask= null;
					hideLoadingView();
					if (response != null && response.success) {				
						getActivity().finish();
	
					} else {
						// On failure the screen stays open with the queue intact, so the user can
						// retry.
						Utils.showAlertDialog(getActivity(),response);
					}
				}
	
			});
		
		}
		else {
			getActivity().finish();
		}

		
	}
/**
 * Ticks c only when the saved follow list is non-empty and has as many OUTLET entries as
 * mLstFollowAll, whatever their status: 4 outlets with 4 saved outlet entries give a tick, 3 give
 * none. A null saved list leaves c unchanged, and mLstFollowAll must already be loaded.
 */
void updateCheckBox(CheckedTextView c, SFollow f) {
				
		ArrayList<SFollow> lstFollows =	getClientDataManager().getFollowList(getActivity());
			
		if(lstFollows != null) {
			
			ArrayList<SFollow> lstFollowsReAssign = new ArrayList<SFollow>(); 
			
			for(SFollow sFollow : lstFollows){
				if(sFollow.getType() == SFollow.Type.OUTLET){				
					lstFollowsReAssign.add(sFollow);				
				}		
			}
			
			if(lstFollows == null || lstFollows.size() == 0 || lstFollowsReAssign.size() != mLstFollowAll.size()){
				
				c.setSelected(false);			
				c.setCheckMarkDrawable(R.color.transparent); 		
				
			} else {			
				
				c.setSelected(true);			
				c.setCheckMarkDrawable(R.drawable.n_tick); 
			}	
	
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		try {
			// Tracking failures are logged and do not stop the fragment from starting.
			TrackingUtils.trackViewName(getActivity(), "Follow Screen");
		} catch (Exception e) {
			Utils.printException(e,LOG);
		}
        
        
    }

}
