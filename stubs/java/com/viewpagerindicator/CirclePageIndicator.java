// Stand-in for ViewPagerIndicator's com.viewpagerindicator.CirclePageIndicator: one circle per page
// of the bound ViewPager, at most setMaxIndicatorNumber of them, the current page's filled.
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

	private final float mRadius;
	private final Paint mFill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;
	private int mMax = Integer.MAX_VALUE;

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		mRadius = 4 * density;
		mFill.setColor(0xFFFFFFFF);
		mStroke.setColor(0xFF808080);
		mStroke.setStyle(Paint.Style.STROKE);
		mStroke.setStrokeWidth(density);
	}

	/** Follows the pager's pages; its page changes are passed on to setOnPageChangeListener's listener. */
	public void setViewPager(ViewPager view) {
		mViewPager = view;
		view.setOnPageChangeListener(this);
		requestLayout();
		invalidate();
	}

	public void setMaxIndicatorNumber(int max) {
		mMax = max;
		requestLayout();
		invalidate();
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	private int getCount() {
		if (mViewPager == null || mViewPager.getAdapter() == null)
			return 0;
		return Math.min(mViewPager.getAdapter().getCount(), mMax);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = (int) Math.ceil(getCount() * 3 * mRadius) + getPaddingLeft() + getPaddingRight();
		int height = (int) Math.ceil(3 * mRadius) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int count = getCount();
		float step = 3 * mRadius;
		float x = (getWidth() - count * step) / 2 + step / 2;
		float y = getHeight() / 2f;
		for (int i = 0; i < count; i++, x += step) {
			if (i == mViewPager.getCurrentItem())
				canvas.drawCircle(x, y, mRadius, mFill);
			canvas.drawCircle(x, y, mRadius, mStroke);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (mListener != null)
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
	}

	@Override
	public void onPageSelected(int position) {
		invalidate();
		if (mListener != null)
			mListener.onPageSelected(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (mListener != null)
			mListener.onPageScrollStateChanged(state);
	}
}
