/*
 * Draws the lines of the layout TextView built one by one instead of calling TextView's own
 * drawing, spreading the words of each full line across the layout width. A paragraph's last line,
 * the text's last line and single-word lines are drawn as they stand.
 */
package com.mimelor.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that draws its lines justified. The lines are the ones TextView lays out, so
 * getLineCount and getLayout keep their meaning; the last line of a paragraph stays left-aligned.
 */
public class JustifyTextView extends TextView {

    public JustifyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Layout layout = getLayout();
        if (layout == null) {
            super.onDraw(canvas);
            return;
        }
        TextPaint paint = getPaint();
        // super.onDraw is skipped when a layout exists, so colour and drawable state are set on
        // the paint here.
        paint.setColor(getCurrentTextColor());
        paint.drawableState = getDrawableState();
        String text = getText().toString();
        // Lines past the max lines limit are not drawn.
        int lineCount = Math.min(layout.getLineCount(), getMaxLines());
        for (int i = 0; i < lineCount; i++) {
            String line = text.substring(layout.getLineStart(i), layout.getLineEnd(i));
            float x = getPaddingLeft();
            float y = getPaddingTop() + layout.getLineBaseline(i);
            // Runs of spaces collapse into single gaps, and the computed gap replaces the original
            // spacing.
            String[] words = line.trim().split(" +");
            if (i == layout.getLineCount() - 1 || line.endsWith("\n") || words.length < 2) {
                canvas.drawText(line.replace("\n", ""), x, y, paint);
                continue;
            }
            float wordsWidth = 0;
            for (String word : words) {
                wordsWidth += paint.measureText(word);
            }
            // The free width is shared among the gaps: a 300 px layout with three words of 240 px
            // in all gives two gaps of 30 px.
            float gap = (layout.getWidth() - wordsWidth) / (words.length - 1);
            for (String word : words) {
                canvas.drawText(word, x, y, paint);
                x += paint.measureText(word) + gap;
            }
        }
    }
}
