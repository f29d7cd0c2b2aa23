/*
 * Lists social links as rows with a title, an icon and a background colour; tapping a row opens
 * its url in WebviewFragment. initializeView sets the background and title, binds the list and
 * calls reloadList. reloadList parses the SOCIAL_INFO server default as a JSON array of string
 * maps, falls back to a built-in array when the result is empty or unparsable, and hides the view
 * when both are empty. Adapter reads each map's title, image and bgColor keys, and onItemClick
 * reads its url key.
 */
package com.mimelor.eys.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.mimelor.eys.R;
import com.mimelor.eys.MimelorFragmentActivity;
import com.mimelor.utils.Utils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectWithUsFragment extends MimelorFragment implements AdapterView.OnItemClickListener {
	
	private Logger LOG    = LoggerFactory.getLogger(getClass());

	private ListView mListView;
	private Adapter mAdapter;

	public ConnectWithUsFragment() {
		super(R.layout.connect_with_us);
	}

	@Override
	protected void onChangeLocation() {}

	@Override
	protected void initializeView() {
		try {
			getView().getRootView().setBackgroundColor(getResources().getColor(R.color.general_bg));
			setTitle("Social");
			
		} catch (Exception e) {
			Utils.printException(e, LOG);
		}


		mListView = (ListView) getView().findViewById(R.id.connectWithUslistView);
		
		reloadList();
	}
	
	void reloadList() {
		
		setViewVisible(true);
		// Any parse error is swallowed and leaves array null, which sends control to the fallback
		// below.
		ArrayList<HashMap<String, String>> array = null;
		
		try {
			String json = getClientDataManager().getServerDefault(getActivity(), "SOCIAL_INFO");
			Gson gson = new Gson();
			// The anonymous TypeToken subclass keeps the generic list-of-maps type, so Gson builds
			// HashMaps instead of its default map type.
			Type type = new TypeToken<ArrayList<HashMap<String, String>>>() {}.getType();
			array = gson.fromJson(json, type);
		} catch (Exception exception) {
		}
		
		// Fall back to built-in social links when the server provides none
		if (array == null || array.size() <= 0) {			
			try {
				String json = "[{\"title\":\"Facebook\",\"image\":\"https://static.example/Facebook.png\",\"bgColor\":\"273666\",\"url\":\"https://www.facebook.com/examplepage\"},{\"title\":\"Youtube\",\"image\":\"https://static.example/YouTube.png\",\"bgColor\":\"CE0022\",\"url\":\"https://www.youtube.com/user/examplechannel\"}]";
				Gson gson = new Gson();
				Type type = new TypeToken<ArrayList<HashMap<String, String>>>() {}.getType();
				array = gson.fromJson(json, type);
				
			} catch (Exception exception) {
			}
		}

		// Reached with an empty list only if the built-in JSON also failed to give entries; then
		// the view is hidden.
		if(array == null || array.size() <= 0){
			setViewVisible(false);
		} 

		else{
			mAdapter = new Adapter(getActivity(), R.layout.connect_with_us_row, R.id.textView, array);
			mListView.setAdapter(mAdapter);
			mListView.setOnItemClickListener(this);
		}

	}

	@Override
	protected boolean shouldLoadDatabaseIfRequired() {
		return false;
	}

	@Override
	protected void loadContentInBackground() {}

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
	

	class Adapter extends ArrayAdapter<HashMap<String, String>> {
		
		private DisplayImageOptions imgDisplayOptions;
		
		public Adapter(Context context, int resource, int textViewResourceId,
				List<HashMap<String, String>> objects) {
			super(context, resource, textViewResourceId, objects);
			
			// Icons are cached in memory and on disk, so rows that scroll back into view do not
			// download them again.
			imgDisplayOptions = new DisplayImageOptions.Builder()
							.cacheInMemory()
							.cacheOnDisc()
							.build();				
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			
			TextView tvTitle = (TextView) view.findViewById(R.id.textView);
			ImageView imgIcon = (ImageView) view.findViewById(R.id.imageView);
			
			// Clears the icon left over from a recycled row before the asynchronous load, so an
			// old icon is not shown under a new title.
			imgIcon.setImageBitmap(null);	
			imgIcon.setBackgroundDrawable(null);
			
			HashMap<String, String> item = getItem(position);

			if (tvTitle != null && item != null) {
				
				tvTitle.setText(getItem(position).get("title"));

				LOG.debug("item name: " + getItem(position).get("title") + ", imageUrl: " + item.get("image"));
				System.out.println("position: " + position + ", item name: " + item.get("title") + ", image: " + item.get("image") );
				try {
					String bgColorstr = item.get("bgColor");
					// bgColor is expected as hex digits without '#', such as six RRGGBB digits. A
					// missing or malformed value makes parseColor throw, and the exception is
					// caught, leaving the row's background as it was.
					Integer color = Color.parseColor("#" + bgColorstr);

					if (color != null) {
						view.setBackgroundColor(color);
					} else {
						view.setBackgroundColor(getResources().getColor(R.color.transparent));
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// An icon is requested only for entries that have an image key.
				if (item.get("image") != null) {
					getImageLoaderWithConfig().displayImage(item.get("image"), imgIcon, imgDisplayOptions);	
				}				
			}
			
			return view;
		}		
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		// Rows without a url key do nothing when tapped.
		String url = mAdapter.getItem(position).get("url");
		if (url != null) {

			Bundle argu = new Bundle();
			argu.putString("weburl", url);
			MimelorFragmentActivity.fireFragmentIntent(getActivity(), WebviewFragment.class, argu);
		}
		
	}
}
