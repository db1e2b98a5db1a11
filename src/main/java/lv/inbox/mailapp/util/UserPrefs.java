/*
 * Keeps per-account flags and cached search URIs as AccountManager user data on one Account.
 * Booleans are written as "true"/"false" strings. Readers treat a missing value as a default:
 * false for GCM registration and the calendar prompt, but true for the plus flag. On any exception
 * they log it and return that same default. Search URIs are keyed by folder and query, built once
 * through RestResource and reused from then on.
 */
package lv.inbox.mailapp.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Log;

import lv.inbox.mailapp.rest.model.RestResource;

public class UserPrefs
{
	private final static String TAG = UserPrefs.class.getName();

    private static final String IS_REGISTERED_WITH_GCM_KEY = "is_gcm_registered";
    private static final String SEARCH_URI_KEY = "push_enabled";
    private static final String IS_CALENDAR_PERMISSIONS_ASKED = "is_cal_perms_asked";
    private static final String IS_PLUS = "is_plus";

    private Context context;
	private AccountManager am;
	private Account account;

    /**
     * Lets callers obtain a UserPrefs bound to a given account without constructing it directly.
     */
    public interface Factory {
        UserPrefs create(Account account);
    }

	public UserPrefs(final Context context, final Account account)
	{
    	// Both checks run before any field is set, so a built instance always has an account and
    	// an AccountManager.
    	if (account == null) throw new IllegalArgumentException("account cannot be null");
    	if (context == null) throw new IllegalArgumentException("context cannot be null");

    	this.context = context;
    	this.account = account;
		am = AccountManager.get(context);
	}

    private void removeSearchUri(String folderName, String searchQuery) {
        String searchUriKey = getSearchUriKey(folderName, searchQuery);

        // Writing null removes the entry, so the next getSearchUri builds it again.
        am.setUserData(account, searchUriKey, null);
    }

    private void saveSearchUri(String folderName, String searchQuery, String searchUri) {
        String searchUriKey = getSearchUriKey(folderName, searchQuery);

        am.setUserData(account, searchUriKey, searchUri);
    }

    private String getSearchUri(RestResource userRessource, String folderName, String searchQuery)
    {
        String searchUriKey = getSearchUriKey(folderName, searchQuery);

        // A stored URI is returned as is; userRessource is touched only on a miss.
        String existingSearchUri = am.getUserData(account, searchUriKey);
        if (existingSearchUri != null) {
            return existingSearchUri;
        }

        // A null query leaves whatever search state userRessource already has.
        if (searchQuery != null) {
            RestResource.Query query = RestResource.Query.buildSearchQuery(searchQuery);
            userRessource.setSearchQuery(query);
        }

        String searchUri = userRessource.getFolderResource(folderName, 100);

        saveSearchUri(folderName, searchQuery, searchUri);

        return searchUri;
    }

    private String getSearchUriKey(String folderName, String searchQuery) {
        // A null query becomes the text "null", so folder Inbox with no query gives the key
        // "Inbox.null".
        return folderName + "." + searchQuery;
    }


    public void setIsGcmRegistered(boolean isGcmRegistered) {
        String boolString = Boolean.toString(isGcmRegistered);
        am.setUserData(account, IS_REGISTERED_WITH_GCM_KEY, boolString);
    }

    public boolean isRegisteredWithGCM() {
        try {
            String boolString = am.getUserData(account, IS_REGISTERED_WITH_GCM_KEY);
            // Boolean.parseBoolean is true only for "true" ignoring case, so any other text reads
            // as false.
            return (boolString != null && Boolean.parseBoolean(boolString));
        }
        catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            return false;
        }
    }

    public void setIsPlus(boolean is) {
        try {
            String boolString = Boolean.toString(is);
            am.setUserData(account, IS_PLUS, boolString);
        }
        catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    public boolean isPlus() {
        try {
            String boolString = am.getUserData(account, IS_PLUS);
            // Unlike the other flags, an unset value reads as true here.
            return (boolString == null || Boolean.parseBoolean(boolString));
        }
        catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            return true;
        }
    }

    public void setCalendarPermissionAsked(boolean isCalendarPermissionAsked) {
        try {
            String boolString = Boolean.toString(isCalendarPermissionAsked);
            am.setUserData(account, IS_CALENDAR_PERMISSIONS_ASKED, boolString);
        }
        catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    public boolean isCalendarPermissionAsked() {
        try {
            String boolString = am.getUserData(account, IS_CALENDAR_PERMISSIONS_ASKED);
            return boolString != null && Boolean.parseBoolean(boolString);
        }
        catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            return false;
        }
    }


}
