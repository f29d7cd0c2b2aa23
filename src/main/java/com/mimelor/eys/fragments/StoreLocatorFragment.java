/*
 * Screen where the user picks a current store and a destination store from two spinners and asks
 * for directions between them. initializeView binds the views, loads all outlets, sorts them by
 * name, reads an optional destination map id from the arguments and then calls initAdapter.
 * initAdapter drops outlets with no name or map id and fills both spinners from one adapter whose
 * position 0 is a placeholder, so spinner position p maps to lstOutlets index p-1. The directions
 * button sends "nowId,toGoId" to StoreFinderFragment under OUTLET_ID_PARAMS; the map link opens it
 * with no arguments.
 */
package com.mimelor.eys.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.mimelor.eys.Constants;
import com.mimelor.eys.R;
import com.mimelor.eys.MimelorFragmentActivity;
import com.mimelor.model.SOutlet;
import com.mimelor.utils.Utils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StoreLocatorFragment extends MimelorFragment implements View.OnClickListener {
	public static final String OUTLET_ID_PARAMS = "outlet_go_to_id";

	// UI components
	private Spinner spnStoreToGo;
	private Spinner spnStoreNow;
	private Button btnGetDirections;
	private final String SELECT_A_STORE_TEXT = "Select a store";
	private TextView tvViewOurMap;

	private SpinnerAdapter mOutletsNameAdapter;

	private List<SOutlet> lstOutlets;

	private SOutlet mOutletToGo;
	private SOutlet mOutletNow;

	private Logger LOG = LoggerFactory.getLogger(getClass());

	/**
	 * -1 means no destination should be preselected.
	 */
	private long mOutletToGoMapId = -1;

	public StoreLocatorFragment() {
		super(R.layout.store_locator);
	}

	private void initAdapter() {
		// The i-- after a removal keeps the index on the element that shifted into the removed
		// slot, so no outlet is skipped.
		for (int i = 0; i < lstOutlets.size(); i++) {
			SOutlet outlet = lstOutlets.get(i);
			LOG.debug("outlet name: " + outlet.getName() + ", outlet mapID: " + outlet.getMapId());
			if (outlet == null
					|| outlet.getName() == null
					|| outlet.getName().length() <= 0
					|| outlet.getMapId() == null
					|| outlet.getMapId() == 0) {
				lstOutlets.remove(outlet);
				i--;
			}
		}
		// One slot longer than the list for the placeholder: with 3 outlets the array has 4
		// entries, and the outlet at list index 2 appears at position 3.
		String arrOutletsName[] = new String[lstOutlets.size() + 1];
		arrOutletsName[0] = SELECT_A_STORE_TEXT;
		for (int i = 0; i < lstOutlets.size(); i++) {
			SOutlet outlet = lstOutlets.get(i);
			arrOutletsName[i + 1] = outlet.getName();
		}
		// Both spinners share this adapter, so they always list the same names in the same order.
		mOutletsNameAdapter = new SpinnerAdapter(getActivity(), R.layout.spinner_item, arrOutletsName);
		spnStoreToGo.setAdapter(mOutletsNameAdapter);
		spnStoreToGo.setSelection(0);
		spnStoreNow.setAdapter(mOutletsNameAdapter);
		spnStoreToGo.setSelection(0);

		// If from StoreFinder category, auto choose outlet to go
		if (mOutletToGoMapId != -1) {
			// A match at list index i selects spinner position i+1 and also sets mOutletToGo
			// directly, so the destination is known before any selection event arrives.
			for (int i = 0; i < lstOutlets.size(); i++) {
				SOutlet outlet = lstOutlets.get(i);
				LOG.debug("index: " + i + ", outlet name: " + outlet.getName() + ", mapId: " + outlet.getMapId());
				if (outlet != null
						&& outlet.getName() != null
						&& outlet.getName().length() > 0
						&& outlet != null
						&& outlet.getMapId() != null
						&& outlet.getMapId() != 0
						&& outlet.getMapId() == mOutletToGoMapId) {
					mOutletToGo = outlet;
					spnStoreToGo.setSelection(i + 1);
					break;
				}
			}
		}
	}

	@Override
	protected void initializeView() {
		try {
			getView().getRootView().setBackgroundColor(getResources().getColor(R.color.tring313_listing_bg));
		} catch (Exception e) {
			Utils.printException(e, LOG);
		}
		spnStoreToGo = (Spinner) getView().findViewById(R.id.spnLocatorToGo);
		spnStoreNow = (Spinner) getView().findViewById(R.id.spnLocatorNow);
		btnGetDirections = (Button) getView().findViewById(R.id.btnLocatorGetDirections);
		tvViewOurMap = (TextView) getView().findViewById(R.id.tvStoreLocatorViewMap);
		tvViewOurMap.setOnClickListener(this);

		spnStoreToGo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Picking the placeholder clears the destination, so the directions button shows
				// the alert.
				if (position == 0) {
					mOutletToGo = null;
				} else if (position > 0 && position <= lstOutlets.size()) {
					// Offset by one because position 0 is the placeholder.
					mOutletToGo = lstOutlets.get(position - 1);
					LOG.debug("mOutletToGo : " + mOutletToGo + ", id: " + mOutletToGo.getId());
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// Do nothing
			}
		});
		spnStoreNow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (position == 0) {
					mOutletNow = null;
				} else if (position > 0 && position <= lstOutlets.size()) {
					// Same offset by one as the destination spinner.
					mOutletNow = lstOutlets.get(position - 1);
					LOG.debug("mOutletNow: " + mOutletNow + ", id: " + mOutletNow.getId());
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// Do nothing
			}
		});
		btnGetDirections.setOnClickListener(this);

		// Must be loaded before initAdapter, which filters this list in place; the listeners above
		// read it only when a selection happens.
		lstOutlets = getClientDataManager().getAllOutlets(getActivity());

		Collections.sort(lstOutlets, new Comparator<SOutlet>() {
			@Override
			public int compare(SOutlet lhs, SOutlet rhs) {
				String lhsName = lhs.getName();
				String rhsName = rhs.getName();
				if (lhsName == null || rhsName == null) {
					// Outlets with a null name sort first, and two null names compare equal.
					return lhsName == null ? (rhsName == null ? 0 : -1) : 1;
				}
				int result = String.CASE_INSENSITIVE_ORDER.compare(lhsName, rhsName);
				// The case-sensitive tie-break orders names that differ only in case, for example
				// "ABC" before "abc".
				result = result == 0 ? lhsName.compareTo(rhsName) : result;
				return result;
			}
		});
		LOG.debug("List outlets size: " + lstOutlets.size());
		// When the key is present, its long value becomes the map id that initAdapter preselects
		// as the destination.
		if (getArguments().containsKey("StoreFinderFragment:OutletToGoId")) {
			mOutletToGoMapId = getArguments().getLong("StoreFinderFragment:OutletToGoId");
		}
		initAdapter();
	}

	@Override
	protected boolean shouldLoadDatabaseIfRequired() {
		// This screen reads outlets directly in initializeView, so no database load is requested.
		return false;
	}

	@Override
	protected void loadContentInBackground() {

	}

	@Override
	protected void loadView() {
	}

	@Override
	protected boolean shouldUpdateContent() {
		return false;
	}

	@Override
	protected boolean updateContentInBackground() {
		return false;
	}

	@Override
	protected void refreshView() {
	}

	@Override
	public void onClick(View view) {
		final int viewId = view.getId();
		switch (viewId) {
		case R.id.btnLocatorGetDirections:
			// Both stores must be chosen; otherwise an alert asks the user to select a field.
			if (mOutletToGo != null && mOutletNow != null) {
				Bundle bundle = new Bundle();
				// For example, a current outlet id 12 and a destination id 7 give "12,7".
				String outletid = mOutletNow.getId() + "," + mOutletToGo.getId();
				bundle.putString(OUTLET_ID_PARAMS, outletid);
				LOG.debug("passing outlet Id: " + outletid);
				MimelorFragmentActivity.fireFragmentIntent(getActivity(), StoreFinderFragment.class, bundle);
			} else {
				Utils.showAlertDialog(
						true, getActivity(),
						Constants.Defaults.APP_NAME.getValue(getActivity()),
						Constants.Defaults.MSG_SELECT_A_FIELD_NAME.getValue(getActivity()), null);
			}
			break;
		case R.id.tvStoreLocatorViewMap:
			MimelorFragmentActivity.fireFragmentIntent(getActivity(), StoreFinderFragment.class, null);
			break;
		default:
			break;
		}
	}

	private class SpinnerAdapter extends ArrayAdapter<String> {
		private Context mContext;
		private String arrOutlets[] = null;

		public SpinnerAdapter(Context context, int layoutItemRes, String[] arrOutletsName) {
			super(context, layoutItemRes, arrOutletsName);
			mContext = context;
			this.arrOutlets = arrOutletsName;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return getCustomView(position, convertView, parent, true);
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			return getCustomView(position, convertView, parent, false);
		}

		/**
		 * Inflates a fresh row on every call and ignores convertView.
		 */
		public View getCustomView(int position, View convertView, ViewGroup parent, boolean isGetView) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			LinearLayout llContainers = (LinearLayout) inflater.inflate(
					R.layout.spinner_item, parent, false);
			TextView tvOutletName = (TextView) llContainers
					.findViewById(R.id.tvSpinnerItem);
			tvOutletName
			.setText(this.arrOutlets[position]);

			// The closed spinner shows a white background without the divider
			if (isGetView) {
				// Only the closed spinner gets the white background and hidden divider; dropdown
				// rows keep the layout's defaults.
				llContainers.setBackgroundResource(R.color.white);
				FrameLayout flDivider = (FrameLayout) llContainers.findViewById(R.id.flSpinnerDivider);
				flDivider.setVisibility(View.GONE);
			}

			return llContainers;
		}
	}
}
