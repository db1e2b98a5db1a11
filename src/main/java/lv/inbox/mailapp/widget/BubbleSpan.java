/*
 * spanBuilderFromString puts one Bubble over the whole text. Bubble is a ReplacementSpan: it
 * reports a width of label plus padding and draws a rounded rectangle in the theme's highlight
 * colour with the label inside. Padding, corner radius and colour are read once in the
 * constructor, and every Bubble made from this instance shares them.
 */
package lv.inbox.mailapp.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ReplacementSpan;
import android.util.TypedValue;

/**
 * Turns an address into a rounded "chip" that shows a label. The text under the span stays the
 * address itself, so the field's text (getText().toString()) still holds the addresses that the
 * compose screen splits on commas and parses.
 */
public class BubbleSpan {

    private final float padding;
    private final float radius;
    private final int background;

    public BubbleSpan(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // Converts 6 and 8 dp to pixels: at density 2, padding is 12 px and the corner radius is
        // 16 px.
        this.padding = 6 * density;
        this.radius = 8 * density;
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorControlHighlight, typedValue, true);
        this.background = typedValue.data;
    }

    /**
     * A null or empty label shows the text instead.
     */
    public CharSequence spanBuilderFromString(String text, String label) {
        String shown = label == null || label.isEmpty() ? text : label;
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        // An empty text gets no span, because Android rejects a SPAN_EXCLUSIVE_EXCLUSIVE span of
        // zero length.
        if (text.length() > 0) {
            // EXCLUSIVE_EXCLUSIVE keeps text typed at either edge out of the chip, so a following
            // comma or address stays plain text.
            builder.setSpan(new Bubble(shown), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }

    private class Bubble extends ReplacementSpan {

        private final String label;

        Bubble(String label) {
            this.label = label;
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            // Filling fm with the paint's own metrics keeps the line height that of plain text; fm
            // is null when the caller only wants the width.
            if (fm != null) {
                paint.getFontMetricsInt(fm);
            }
            // Width is the label plus padding on both sides: an 80 px label with 12 px padding
            // gives 104. draw must measure the same way, or the chip would not match the space it
            // reserved.
            return Math.round(paint.measureText(label) + 2 * padding);
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
            float width = paint.measureText(label) + 2 * padding;
            // The paint is shared with the rest of the layout, so its colour is swapped for the
            // background and restored before the label is drawn.
            int textColor = paint.getColor();
            paint.setColor(background);
            // The rectangle covers the full line height from top to bottom, starting at the span's
            // x.
            canvas.drawRoundRect(new RectF(x, top, x + width, bottom), radius, radius, paint);
            paint.setColor(textColor);
            // The label is drawn on the line's baseline y, one padding in from the chip's left
            // edge.
            canvas.drawText(label, x + padding, y, paint);
        }
    }
}
