/*
 * Stores one boolean per account in a private shared preferences file, keyed by account type and
 * name.
 */
package lv.inbox.mailapp.sync;

import android.accounts.Account;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Per-account flag, kept across runs: set once the first full pass of ContactObservingImporter
 * has completed.
 */
public class ContactImporterInit {

    private static final String PREFS = "contact_importer_init";

    private final SharedPreferences prefs;
    private final String key;

    public ContactImporterInit(Context context, Account account) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        key = account.type + "/" + account.name;
    }

    public boolean isInitialized() {
        return prefs.getBoolean(key, false);
    }

    public void initialize() {
        // apply writes asynchronously, but isInitialized reads the in-memory value at once; the
        // flag is never cleared here.
        prefs.edit().putBoolean(key, true).apply();
    }
}
