/*
 * Base screen activity that sets up and shows the action bar before inflating its fragment layout.
 * It clears the title and enables the home-as-up control, and on every resume it restyles the
 * action bar background.
 */
package com.mimelor.eys;

import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.mimelor.utils.Utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MimelorActivity extends SherlockFragmentActivity {

	private Logger LOG = LoggerFactory.getLogger(getClass());
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		LOG.debug("onCreate");
		super.onCreate(savedInstanceState);
		// Window features are requested here because they must come before setContentView; only on
		// pre-Honeycomb devices is the background also set from a colour resource.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
			requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
		}else {
			requestWindowFeature((long) Window.FEATURE_ACTION_BAR);
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.action_bar_end_color)));
		}
		getSupportActionBar().show();
		setContentView(R.layout.activity_mimelor_fragment);		
		
		getSupportActionBar().setTitle("");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	public void onResume() {
		LOG.debug("onResume");
		// A failure while restyling is only logged, so super.onResume is still reached.
		try {
			Utils.updateActionBarBackground(this, getSupportActionBar());
		} catch (Exception e) {
			Utils.printException(e, LOG);
		}
		super.onResume();
	}
}
