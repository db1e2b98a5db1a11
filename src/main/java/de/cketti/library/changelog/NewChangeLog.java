/*
 * Subclass that only fixes the stylesheet: its constructor passes the library's DEFAULT_CSS, so
 * callers supply just a Context.
 */
package de.cketti.library.changelog;

import android.content.Context;

/**
 * The app's change log over ckChangeLog. The entries are in res/xml/changelog_master.xml, which
 * overrides the library's empty one; ChangeLog keeps the last shown version in the default shared
 * preferences, so the dialog shows once per new version.
 */
public class NewChangeLog extends ChangeLog {

    public NewChangeLog(Context context) {
        super(context, DEFAULT_CSS);
    }
}
