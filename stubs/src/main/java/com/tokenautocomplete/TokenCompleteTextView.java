// Stand-in for the TokenAutoComplete library: not the real library; only what the app calls.
// A token stands in the text as one ',' under a span that draws the view of its object, so
// getText() holds commas and the typed, not yet tokenized text only, and getObjects() reads the
// objects back from the spans in text order. Typed text becomes a token (defaultObject) when a
// split char follows it; a suggestion picked from the adapter becomes a token of the adapter's
// item, which must be a T.
package com.tokenautocomplete;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Editable;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ReplacementSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.MultiAutoCompleteTextView;

import androidx.appcompat.widget.AppCompatMultiAutoCompleteTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public abstract class TokenCompleteTextView<T> extends AppCompatMultiAutoCompleteTextView {

    public enum TokenClickStyle {
        /**
         * The library's TokenClickStyle also has None, Select and SelectDeselect; only Delete is
         * here.
         */
        Delete
    }

    private char[] splitChars = {','};
    private boolean allowDuplicates = true;
    private TokenClickStyle tokenClickStyle;
    private Object pickedItem;
    // set while this class edits the text itself, so the watcher leaves those edits alone
    private boolean editing;

    public TokenCompleteTextView(Context context) {
        super(context);
        init();
    }

    public TokenCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TokenCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setTokenizer(new TokenTokenizer());
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!editing) {
                    tokenizeTyped(s);
                }
            }
        });
    }

    public abstract View getViewForObject(T object);

    public abstract T defaultObject(String completionText);

    public void setSplitChar(char[] splitChars) {
        this.splitChars = splitChars.clone();
    }

    public void allowDuplicates(boolean allow) {
        allowDuplicates = allow;
    }

    public void setTokenClickStyle(TokenClickStyle style) {
        tokenClickStyle = style;
    }

    /** Adds a token after the existing ones, before any typed text. */
    public void addObject(T object) {
        if (!accepts(object)) {
            return;
        }
        Editable text = getText();
        TokenSpan[] spans = spans(text);
        int at = spans.length == 0 ? 0 : text.getSpanEnd(spans[spans.length - 1]);
        edit(text, at, at, object);
    }

    public List<T> getObjects() {
        List<T> objects = new ArrayList<>();
        for (TokenSpan span : spans(getText())) {
            objects.add(span.object);
        }
        return objects;
    }

    // The adapter's items are the objects; the cursor adapter's own string conversion would fail on
    // them, so the picked item is kept for replaceText.
    @Override
    protected CharSequence convertSelectionToString(Object selectedItem) {
        pickedItem = selectedItem;
        return selectedItem == null ? "" : selectedItem.toString();
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void replaceText(CharSequence text) {
        clearComposingText();
        Editable editable = getText();
        int end = getSelectionEnd() < 0 ? editable.length() : getSelectionEnd();
        int start = new TokenTokenizer().findTokenStart(editable, end);
        T object = pickedItem != null ? (T) pickedItem : defaultObject(text.toString());
        pickedItem = null;
        edit(editable, start, end, accepts(object) ? object : null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (tokenClickStyle == TokenClickStyle.Delete && event.getActionMasked() == MotionEvent.ACTION_UP) {
            TokenSpan span = spanAt(event.getX(), event.getY());
            if (span != null) {
                Editable text = getText();
                edit(text, text.getSpanStart(span), text.getSpanEnd(span), null);
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    private boolean accepts(T object) {
        return object != null && (allowDuplicates || !getObjects().contains(object));
    }

    /** Replaces start..end with a token of object, or with nothing when object is null. */
    private void edit(Editable text, int start, int end, T object) {
        editing = true;
        try {
            if (object == null) {
                text.delete(start, end);
            } else {
                SpannableString token = new SpannableString(",");
                token.setSpan(new TokenSpan(object), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                text.replace(start, end, token);
            }
        } finally {
            editing = false;
        }
    }

    /** Typed text followed by a split char becomes a token; a split char with no text is dropped. */
    private void tokenizeTyped(Editable text) {
        int runStart = 0;
        int i = 0;
        while (i < text.length()) {
            TokenSpan span = spanAtOffset(text, i);
            if (span != null) {
                i = text.getSpanEnd(span);
                runStart = i;
            } else if (isSplitChar(text.charAt(i))) {
                String typed = text.subSequence(runStart, i).toString().trim();
                T object = typed.isEmpty() ? null : defaultObject(typed);
                if (accepts(object)) {
                    edit(text, runStart, i + 1, object);
                    i = runStart + 1;
                    runStart = i;
                } else {
                    edit(text, runStart, i + 1, null);
                    i = runStart;
                }
            } else {
                i++;
            }
        }
    }

    private boolean isSplitChar(char c) {
        for (char split : splitChars) {
            if (split == c) {
                return true;
            }
        }
        return false;
    }

    private TokenSpan[] spans(Spanned text) {
        TokenSpan[] spans = text.getSpans(0, text.length(), TokenSpan.class);
        Arrays.sort(spans, Comparator.comparingInt(text::getSpanStart));
        return spans;
    }

    private TokenSpan spanAtOffset(Spanned text, int offset) {
        for (TokenSpan span : spans(text)) {
            if (text.getSpanStart(span) <= offset && offset < text.getSpanEnd(span)) {
                return span;
            }
        }
        return null;
    }

    private TokenSpan spanAt(float x, float y) {
        Layout layout = getLayout();
        if (layout == null) {
            return null;
        }
        float lx = x - getTotalPaddingLeft() + getScrollX();
        int line = layout.getLineForVertical((int) (y - getTotalPaddingTop() + getScrollY()));
        Editable text = getText();
        for (TokenSpan span : spans(text)) {
            int start = text.getSpanStart(span);
            if (layout.getLineForOffset(start) == line) {
                float left = layout.getPrimaryHorizontal(start);
                if (lx >= left && lx < left + span.view.getWidth()) {
                    return span;
                }
            }
        }
        return null;
    }

    private class TokenTokenizer implements MultiAutoCompleteTextView.Tokenizer {
        // The typed text runs from the last token before the cursor, less leading blanks.
        @Override
        public int findTokenStart(CharSequence text, int cursor) {
            int start = 0;
            if (text instanceof Spanned) {
                Spanned spanned = (Spanned) text;
                for (TokenSpan span : spans(spanned)) {
                    int end = spanned.getSpanEnd(span);
                    if (end <= cursor) {
                        start = Math.max(start, end);
                    }
                }
            }
            while (start < cursor && Character.isWhitespace(text.charAt(start))) {
                start++;
            }
            return start;
        }

        @Override
        public int findTokenEnd(CharSequence text, int cursor) {
            int end = text.length();
            if (text instanceof Spanned) {
                Spanned spanned = (Spanned) text;
                for (TokenSpan span : spans(spanned)) {
                    int start = spanned.getSpanStart(span);
                    if (start >= cursor) {
                        end = Math.min(end, start);
                    }
                }
            }
            return end;
        }

        @Override
        public CharSequence terminateToken(CharSequence text) {
            return text;
        }
    }

    private class TokenSpan extends ReplacementSpan {
        final T object;
        final View view;

        TokenSpan(T object) {
            this.object = object;
            this.view = getViewForObject(object);
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            int maxWidth = getWidth() - getTotalPaddingLeft() - getTotalPaddingRight();
            int widthSpec = maxWidth > 0
                    ? View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST)
                    : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            view.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            if (fm != null) {
                // the line grows to the token's height, the token sitting on the baseline
                fm.ascent = -view.getMeasuredHeight();
                fm.descent = 0;
                fm.top = fm.ascent;
                fm.bottom = 0;
            }
            return view.getMeasuredWidth();
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
                         int bottom, Paint paint) {
            canvas.save();
            canvas.translate(x, bottom - view.getHeight());
            view.draw(canvas);
            canvas.restore();
        }
    }
}
