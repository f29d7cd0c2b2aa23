/*
 * Draws the sections of a SectionIndexer adapter as a column of text over the list's right edge
 * and turns touches in that column into jumps. setAdapter picks up the indexer and
 * setFastScrollEnabled switches the column; drawing and touch handling both go through
 * getIndexSections, so the column only works while both are set. A touch that starts in the column
 * is kept from the child rows and belongs to the index until it is lifted or cancelled.
 */
package com.mimelor.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * ListView with a letter index down its right edge, taken from the sections of a SectionIndexer
 * adapter. setFastScrollEnabled switches the index on and off; touching a letter jumps to the
 * first row of that section, after any header views.
 */
public class IndexableListView extends ListView {

    private boolean mIndexEnabled;
    /**
     * True from a down event inside the column until up or cancel, so moves that drift out of the
     * column still pick sections.
     */
    private boolean mIndexing;
    private SectionIndexer mIndexer;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Width of the column at the right edge, 20 dp in pixels: 40 px at density 2.
     */
    private final float mIndexWidth;

    public IndexableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        mIndexWidth = 20 * density;
        mPaint.setColor(Color.DKGRAY);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(11 * density);
    }

    @Override
    public void setFastScrollEnabled(boolean enabled) {
        mIndexEnabled = enabled;
        invalidate();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // Any adapter that is not a SectionIndexer, null included, clears the indexer and so hides
        // the index.
        mIndexer = adapter instanceof SectionIndexer ? (SectionIndexer) adapter : null;
    }

    private Object[] getIndexSections() {
        return mIndexEnabled && mIndexer != null ? mIndexer.getSections() : null;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        Object[] sections = getIndexSections();
        if (sections == null || sections.length == 0) {
            return;
        }
        // Each section gets an equal slice of the height: 26 sections on 520 px give 20 px slices.
        float letterHeight = (float) getHeight() / sections.length;
        float x = getWidth() - mIndexWidth / 2;
        for (int i = 0; i < sections.length; i++) {
            // The baseline sits half the text size below the slice's middle: a 20 px slice and 22
            // px text put row 0's baseline at 21.
            canvas.drawText(String.valueOf(sections[i]), x, letterHeight * i + (letterHeight + mPaint.getTextSize()) / 2, mPaint);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Taking the event here keeps it from the child rows and sends the gesture to this view's
        // onTouchEvent.
        if (getIndexSections() != null && ev.getX() >= getWidth() - mIndexWidth) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        Object[] sections = getIndexSections();
        if (sections != null && sections.length > 0) {
            int action = ev.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                mIndexing = ev.getX() >= getWidth() - mIndexWidth;
            }
            if (mIndexing) {
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    mIndexing = false;
                } else {
                    // Maps Y to a slice, then clamps it to the first or last section: Y=130 on 520
                    // px with 26 sections gives 130*26/520 = 6.
                    int section = (int) (ev.getY() * sections.length / getHeight());
                    section = Math.max(0, Math.min(sections.length - 1, section));
                    // Indexer positions count adapter rows only, so the header rows are added to
                    // reach the list position.
                    setSelection(getHeaderViewsCount() + mIndexer.getPositionForSection(section));
                }
                return true;
            }
        }
        return super.onTouchEvent(ev);
    }
}
