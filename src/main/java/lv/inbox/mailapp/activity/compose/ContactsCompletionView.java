/*
 * Lets the user enter recipients as contact tokens: typing a comma, semicolon or space ends the
 * current entry and turns it into a Contact. Each Contact is drawn as an inflated contact_token
 * chip that shows its name or, failing that, its email.
 */
package lv.inbox.mailapp.activity.compose;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tokenautocomplete.TokenCompleteTextView;

import lv.inbox.mailapp.R;
import lv.inbox.mailapp.rest.model.Contact;

public class ContactsCompletionView extends TokenCompleteTextView<Contact> {

    // characters that separate tokens
    private char[] splitChars = {',', ';', ' '};

    public ContactsCompletionView(final Context context) {
        super(context);
        setSplitChar(splitChars);
    }

    public ContactsCompletionView(final Context context,
                                  final AttributeSet attrs) {
        super(context, attrs);
        setSplitChar(splitChars);
    }

    public ContactsCompletionView(final Context context,
                                  final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        setSplitChar(splitChars);
    }

    @Override
    public void invalidate() {
        try {
            super.invalidate();
        } catch (Exception e) {

        }
    }

    @Override
    public View getViewForObject(final Contact contact) {
        if (contact == null) {
            throw new IllegalArgumentException("Object could not be null");
        }

        final LayoutInflater l = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating against the parent gives the token correct layout params, while attachToRoot
        // false leaves the view unattached so the token machinery can place it.
        final LinearLayout view =
                (LinearLayout) l.inflate(R.layout.contact_token,
                                         (ViewGroup) getParent(),
                                         false);
        // A null or empty name falls back to the email, so a contact whose name is "" still shows
        // a readable label.
        if (contact.getName() != null && !contact.getName().equals("")) {
            ((TextView) view.findViewById(R.id.name)).setText(contact.getName());
        } else {
            ((TextView) view.findViewById(R.id.name))
                    .setText(contact.getEmail());
        }

        return view;
    }

    @Override
    public Contact defaultObject(final String completionText) {
        return new Contact(null, null, completionText, null);
    }
}
