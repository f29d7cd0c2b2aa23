// Stand-in for SlidingMenu's com.slidingmenu.lib.app.SlidingFragmentActivity: an ActionBarSherlock
// fragment activity whose content view sits in a SlidingMenu with the menus set on it.
package com.slidingmenu.lib.app;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends SherlockFragmentActivity {

	private SlidingMenu mSlidingMenu;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSlidingMenu = new SlidingMenu(this);
	}

	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}

	public void setBehindContentView(int layoutResID) {
		mSlidingMenu.setMenu(layoutResID);
	}

	/**
	 * The layout becomes the content of the sliding menu, which goes into the window the first
	 * time, so the menu containers are found by findViewById from then on.
	 */
	@Override
	public void setContentView(int layoutResID) {
		mSlidingMenu.setContent(getLayoutInflater().inflate(layoutResID, mSlidingMenu, false));
		if (mSlidingMenu.getParent() == null)
			super.setContentView(mSlidingMenu);
	}

	public void toggle() {
		mSlidingMenu.toggle();
	}
}
