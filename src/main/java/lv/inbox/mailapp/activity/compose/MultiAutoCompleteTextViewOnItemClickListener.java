/*
 * When a suggestion is chosen, rebuilds the whole text of a MultiAutoCompleteTextView as a
 * sequence of address bubbles, each followed by a comma. getSpanTextFromAddress works out the
 * label a bubble shows from a raw address string.
 */
package lv.inbox.mailapp.activity.compose;

import android.content.Context;
import android.text.Editable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.MultiAutoCompleteTextView;

import javax.mail.inbox.Address;
import javax.mail.inbox.InternetAddress;

import lv.inbox.mailapp.widget.BubbleSpan;

public class MultiAutoCompleteTextViewOnItemClickListener
        implements AdapterView.OnItemClickListener {

    private static final String TAG =
            MultiAutoCompleteTextViewOnItemClickListener.class.getName();
    private final MultiAutoCompleteTextView tw;
    private final Context context;

    public MultiAutoCompleteTextViewOnItemClickListener(final MultiAutoCompleteTextView tw,
                                                        final Context context) {
        this.tw = tw;
        this.context = context;
    }

    @Override
    public void onItemClick(final AdapterView<?> parent,
                            final View view,
                            final int position,
                            final long id) {
        //special object to crate items
        BubbleSpan bb = new BubbleSpan(this.context);
        //get current text
        Editable editable = this.tw.getEditableText();


        //allow user to type multiple emails
        String currentText = tw.getText().toString();
        // Splitting the whole field on commas rebuilds every entry present so far, not only the
        // chosen one.
        String[] addresses = currentText.split(",");

        //clear all text each time clicked
        editable.clear();
        for (String address : addresses) {
            // Blank pieces are skipped, so text "A, ,B" becomes two bubbles, A and B, each
            // followed by a comma.
            if (!address.trim().equals("")) {
                editable.append(bb.spanBuilderFromString(address.trim(),
                                                         getSpanTextFromAddress(
                                                                 address.trim())));
                editable.append(",");
            }
        }
    }

    public static String getSpanTextFromAddress(final String rawAddress) {
        // get contact name first
        final Address address = new InternetAddress(rawAddress);
        // Falls back in order: the personal name of the parsed address, then its address part,
        // then the raw string when both are null or empty.
        String displayTitle = address.getPersonal();

        if (displayTitle == null || displayTitle.equals("")) {
            // personal not set get email
            displayTitle = address.getAddress();
        }

        if (displayTitle == null || displayTitle.equals("")) {
            displayTitle = rawAddress;
        }

        return displayTitle;
    }
}
