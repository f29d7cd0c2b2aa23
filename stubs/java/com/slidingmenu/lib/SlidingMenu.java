// Stand-in for SlidingMenu's com.slidingmenu.lib.SlidingMenu: the content with a left menu and a
// right (secondary) menu laid over it when shown, without animation, shadow or fade.
package com.slidingmenu.lib;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int LEFT = 0;
	public static final int LEFT_RIGHT = 2;

	// MARGIN: a swipe from the edge of the content opens a menu; NONE: no swipe opens one.
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_NONE = 2;

	private View mContent, mMenu, mSecondaryMenu;
	private int mMode = LEFT;
	private int mTouchMode = TOUCHMODE_MARGIN;
	private boolean mSlidingEnabled = true;
	private int mOffset;
	private float mDownX = -1;

	public SlidingMenu(Context context) {
		super(context);
	}

	public void setContent(View content) {
		if (mContent != null)
			removeView(mContent);
		mContent = content;
		addView(content, 0);
	}

	public void setMenu(int res) {
		mMenu = addMenu(res, Gravity.LEFT);
	}

	public void setSecondaryMenu(int res) {
		mSecondaryMenu = addMenu(res, Gravity.RIGHT);
	}

	private View addMenu(int res, int gravity) {
		View menu = LayoutInflater.from(getContext()).inflate(res, this, false);
		// The menu covers the content, so it needs a background of its own.
		if (menu.getBackground() == null) {
			TypedArray a = getContext().obtainStyledAttributes(new int[] { android.R.attr.colorBackground });
			menu.setBackgroundColor(a.getColor(0, Color.BLACK));
			a.recycle();
		}
		menu.setVisibility(GONE);
		addView(menu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, gravity));
		applyOffset();
		return menu;
	}

	public void setMode(int mode) {
		mMode = mode;
	}

	public void setTouchModeAbove(int mode) {
		mTouchMode = mode;
	}

	public void setSlidingEnabled(boolean enabled) {
		mSlidingEnabled = enabled;
	}

	/** The strip of content left uncovered beside an open menu. */
	public void setBehindOffsetRes(int res) {
		mOffset = getResources().getDimensionPixelSize(res);
		applyOffset();
	}

	private void applyOffset() {
		if (mMenu != null)
			((LayoutParams) mMenu.getLayoutParams()).rightMargin = mOffset;
		if (mSecondaryMenu != null)
			((LayoutParams) mSecondaryMenu.getLayoutParams()).leftMargin = mOffset;
		requestLayout();
	}

	public void setShadowWidthRes(int res) {
	}

	public void setShadowDrawable(int res) {
	}

	public void setFadeDegree(float degree) {
	}

	public void showMenu() {
		show(mMenu);
	}

	public void showSecondaryMenu() {
		show(mSecondaryMenu);
	}

	public void showContent() {
		show(null);
	}

	private void show(View menu) {
		if (mMenu != null)
			mMenu.setVisibility(menu == mMenu ? VISIBLE : GONE);
		if (mSecondaryMenu != null)
			mSecondaryMenu.setVisibility(menu == mSecondaryMenu ? VISIBLE : GONE);
	}

	public boolean isMenuShowing() {
		return isShowing(mMenu) || isShowing(mSecondaryMenu);
	}

	public boolean isSecondaryMenuShowing() {
		return isShowing(mSecondaryMenu);
	}

	private static boolean isShowing(View menu) {
		return menu != null && menu.getVisibility() == VISIBLE;
	}

	public void toggle() {
		if (isMenuShowing())
			showContent();
		else
			showMenu();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return track(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() != MotionEvent.ACTION_DOWN)
			track(ev);
		return true;
	}

	// A touch beside an open menu shows the content; a swipe inwards from an edge opens that
	// side's menu. Returns true when the gesture is taken from the children.
	private boolean track(MotionEvent ev) {
		float x = ev.getX();
		int edge = (int) (48 * getResources().getDisplayMetrics().density);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = -1;
			View open = isShowing(mMenu) ? mMenu : isShowing(mSecondaryMenu) ? mSecondaryMenu : null;
			if (open != null) {
				if (x < open.getLeft() || x >= open.getRight()) {
					showContent();
					return true;
				}
			} else if (mSlidingEnabled && mTouchMode == TOUCHMODE_MARGIN
					&& (x < edge || (mMode == LEFT_RIGHT && x > getWidth() - edge))) {
				mDownX = x;
			}
			return false;
		case MotionEvent.ACTION_MOVE:
			if (mDownX < 0 || Math.abs(x - mDownX) < ViewConfiguration.get(getContext()).getScaledTouchSlop())
				return false;
			boolean fromLeft = mDownX < edge, opens = fromLeft == x > mDownX;
			mDownX = -1;
			if (opens)
				show(fromLeft ? mMenu : mSecondaryMenu);
			return opens;
		}
		return false;
	}
}
