/*
 * Wraps two SharedPreferences stores behind typed getters and setters. A private file whose name
 * and keys are built from this class's name holds account-level state: the active user,
 * per-account access tokens, push registration ids, pending row ids and badge mode. The default
 * preference store holds user-facing settings such as theme, quiet time, attachment path and
 * avatar style. Both stores are opened lazily on first use and cached in fields. currentAccount
 * resolves the account to use by passing AccountManager results to getSelectedAccount, whose
 * listener may show a picker dialog that saves the choice through setActiveUser.
 */
package lv.inbox.mailapp.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import lv.inbox.auth.AccountArrayAdapter;
import lv.inbox.mailapp.R;
import lv.inbox.mailapp.rest.model.TimeRange;

import me.leolin.shortcutbadger.ShortcutBadger;

import rx.Observable;
import rx.Subscriber;

import timber.log.Timber;

public class Prefs {

    private static final String TAG = Prefs.class.getName();

    /**
     * Each key below is the class's fully qualified name plus a suffix, so renaming or moving the
     * class changes every key and strands values already saved; SHARED_PREFS is also the private
     * store's file name.
     */
    public static final String ACTIVE_USER = ACTIVE_USER_KEY();
    public static final String SHARED_PREFS = SHARED_PREFS_KEY();
    public static final String ACCESS_TOKEN = ACCESS_TOKEN_KEY();
    public static final String THRESHOLD = THRESHOLD_KEY();
    public static final String REGID = REGID_KEY();
    public static final String PENDING_ROWS = PENDING_ROWS_KEY();
    public static final String LOCAL_CONTACT_STORAGE = LOCAL_CONTACT_STORAGE_KEY();
    public static final String IS_ADS_ENABLED = IS_ADS_ENABLED_KEY();
    public static final String USE_REMOTE_SIG = USE_REMOTE_SIG_KEY();
    public static final String KEY_LIST_COMPACT_MODE = "compact_message_list";
    /**
     * This is the key isListInCompactMode reads.
     */
    public static final String MESSAGE_KEY_LIST_COMPACT_MODE = "message_list_compact_mode";
    public static final String NEW_EMAIL = "mailapp.new_mail";
    /**
     * Keys from here through KEY_ENABLE_DEBUG are read and written only through getGlobalPrefs,
     * the default preference store.
     */
    public static String KEY_PUSH_ENABLED = "push_enabled";
    public static String KEY_QUIET_ENABLED = "quiet_time_enabled";
    public static String KEY_QUIET_FROM = "quiet_time_starts";
    public static String KEY_QUIET_TO = "quiet_time_ends";
    public static String KEY_NOTIFICATION_TONE = "pref_ringtone";
    public static String KEY_ATTACHMENT_PATH = "attachment_path";
    public static String KEY_THEME = "theme";
    public static String KEY_ENABLE_DEBUG = "enable_debug_logging";

    /**
     * getTheme matches the literal "dark" rather than this field, so changing this value does not
     * change which stored name selects the dark style.
     */
    public static String THEME_DARK = "dark";
    public static String THEME_LIGHT = "light";

    /**
     * Stored as an int under KEY_BADGE in the private store; badge() falls back to BADGE_RECENT
     * when nothing is saved.
     */
    public static final int BADGE_OFF = 0;
    public static final int BADGE_UNREAD = 1;
    public static final int BADGE_RECENT = 2;

    /**
     * Values of the "send_attachment" setting, which is stored as a string and parsed back to an
     * int; its default "1" equals WIFI_AND_MOBILE.
     */
    public static int ATTACHMENT_DATA_NETWORK_WIFI_ONLY = 0;
    // and mobile
    public static int ATTACHMENT_DATA_NETWORK_WIFI_AND_MOBILE = 1;


    /**
     * KEY_BADGE lives in the private store, while AVATAR_STYLE and KEY_SHOW_IMAGES are read from
     * the default store.
     */
    public static final String KEY_BADGE = "badge";
    public static final String AVATAR_STYLE = "avatar_style";
    public static final String DEFAULT_AVATAR_STYLE = "pref_default_avatar_style";
    public static final String KEY_SHOW_IMAGES = "show_images";
    public static final String ZOOM_CONTROLS = "zoom_controls";

    /**
     * Both store fields stay null until getPrefs or getGlobalPrefs first runs, so other code
     * reaches them only through those two methods.
     */
    private SharedPreferences prefs;
    private SharedPreferences globalPrefs;
    private Context context;
    private final AppConf appConf;
    private Gson gson = new Gson();

    /**
     * 1000 * 60 * 60 = 3,600,000 ms, one hour: the wait before haveToReregisterWithGCM returns
     * true again for the same key.
     */
    private static final long GCM_REREGISTRATION_THRESHOLD_NOTIFICATIONS_MILISECONDS = 1000 * 60 * 60;


    private static String ACTIVE_USER_KEY() {
        return Prefs.class.getName() + ".ACTIVE_USER";
    }

    private static String SHARED_PREFS_KEY() {
        return Prefs.class.getName() + ".SHARED_PREFS";
    }

    private static String ACCESS_TOKEN_KEY() {
        return Prefs.class.getName() + ".ACCESS_TOKEN";
    }

    private static String THRESHOLD_KEY() {
        return Prefs.class.getName() + ".THRESHOLD_PREF";
    }

    private static String REGID_KEY() {
        return Prefs.class.getName() + ".REGID";
    }

    private static String PENDING_ROWS_KEY() {
        return Prefs.class.getName() + ".PENDING_ROWS";
    }

    private static String LOCAL_CONTACT_STORAGE_KEY() {
        return Prefs.class.getName() + ".LOCAL_CONTACT_STORAGE";
    }

    private static String IS_ADS_ENABLED_KEY() {
        return Prefs.class.getName() + ".IS_ADS_ENABLED";
    }

    private static String USE_REMOTE_SIG_KEY() {
        return Prefs.class.getName() + ".USE_REMOTE_SIG";
    }

    /**
     * Appends to one comma-separated string: with "5" stored, adding 7 saves "5,7". Duplicates are
     * not checked, so adding 7 again gives "5,7,7".
     */
    public void putPengingRowid(long id) {
        String stored = getPrefs().getString(PENDING_ROWS, null);
        if (stored != null) {
            stored += "," + id;
            getPrefs().edit().putString(PENDING_ROWS, stored).commit();
        } else {
            getPrefs().edit().putString(PENDING_ROWS, Long.toString(id)).commit();
        }
    }

    public void deletePendingRowids() {
        getPrefs().edit().remove(PENDING_ROWS).commit();
    }

    /**
     * Rebuilds the ids saved by putPengingRowid, keeping their insertion order; with nothing
     * stored it returns an empty array.
     */
    public long[] getPengingRowIds() {
        String stored = getPrefs().getString(PENDING_ROWS, null);
        if (stored == null) {
            return new long[]{};
        }

        List<Long> result = new ArrayList<Long>();
        String[] sids = stored.split(",");
        for (int i = 0; i < sids.length; i++) {
            try {
                // With "5,x,7" stored, "x" fails to parse and the result is [5, 7].
                result.add(Long.parseLong(sids[i]));
            } catch (Exception e) {
                // malformed ids are skipped
            }
        }

        final int n = result.size();
        long[] rowIds = new long[n];
        for (int i = 0; i < n; i++) {
            rowIds[i] = result.get(i);
        }

        return rowIds;
    }


    /**
     * Answers true at most once per hour for each key, and also whenever push is on but no
     * registration id is saved for the current version code.
     */
    public boolean haveToReregisterWithGCM(String key) {
        if (getRegId() == null && isPushEnabled()) {
            return true;
        }

        // Returns above happen before any timestamp is written, so a missing id does not use up
        // this key's hourly window.
        long time = System.currentTimeMillis();
        key = "GCM_REREGISTRATION_THRESHOLD_NOTIFICATIONS_MILISECONDS_KEY." + key;

        // The saved value is the earliest time of the next true answer, not the last registration;
        // a key never seen reads 0, so its first call always returns true.
        long lastRegistrationTime = getPrefs().getLong(key, 0);
        // Example: a call at t=1,000 saves 3,601,000 and returns true; a call at t=2,000,000
        // returns false; one at t=3,601,001 returns true and moves the mark again.
        if (lastRegistrationTime < time) {
            getPrefs().edit().putLong(key, time + GCM_REREGISTRATION_THRESHOLD_NOTIFICATIONS_MILISECONDS).commit();
            return true;
        } else {
            return false;
        }
    }

    public void setIsLocalContactStorage(boolean isLocalContactStorage) {
        getPrefs().edit().putBoolean(LOCAL_CONTACT_STORAGE, isLocalContactStorage).commit();
    }

    public void removeActiveUser() {
        getPrefs().edit().remove(ACTIVE_USER).commit();
    }

    /**
     * The caller supplies the default used when the flag has never been saved.
     */
    public boolean isAdsEnabled(boolean defaultValue) {
        return getPrefs().getBoolean(IS_ADS_ENABLED, defaultValue);
    }

    public void setAdsEnabled(boolean value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean(IS_ADS_ENABLED, value);
        editor.commit();
    }


    /**
     * Defaults to true when the key has never been written.
     */
    public boolean useRemoteSignature() {
        return getPrefs().getBoolean(USE_REMOTE_SIG, true);
    }

    /**
     * Only stores references; neither preference store is opened until a getter or setter first
     * runs.
     */
    @Inject
    public Prefs(Context context, AppConf appConf) {
        this.context = context;
        this.appConf = appConf;
    }

    /**
     * The key is prefixed with the value from AndroidUtils.getAppVerionCode, e.g. "42." plus
     * REGID. When that value changes the old entry is not found, this returns null, and
     * haveToReregisterWithGCM answers true while push is on.
     */
    public String getRegId() {
        return getPrefs().getString(AndroidUtils.getAppVerionCode(context) + "." + REGID, null);
    }

    public void storeRegId(String regid) {
        getPrefs().edit().putString(AndroidUtils.getAppVerionCode(context) + "." + REGID, regid).commit();
    }

    /**
     * Removes the registration id saved under every version prefix by matching the suffix, so
     * "41." and "42." entries both go. All removals share one editor and one commit.
     */
    public void removeRegId() {
        Map<String, ?> all = getPrefs().getAll();
        SharedPreferences.Editor editor = getPrefs().edit();
        for (Map.Entry<String, ?> entry : all.entrySet()) {
            if (entry.getKey().endsWith("." + REGID)) {
                editor.remove(entry.getKey());
            }
        }

        editor.commit();
    }

    /**
     * Reads the value saved by storeThreshold, or 0 if none was saved.
     */
    public long getThreshold() {
        return getPrefs().getLong(THRESHOLD, 0);
    }


    /**
     * Saves under THRESHOLD; the parameter holds the value whatever its name.
     */
    public void storeThreshold(long regid) {
        getPrefs().edit().putLong(THRESHOLD, regid).commit();
    }

    /**
     * The setting is a string of seconds, default "60", giving 60,000 ms. A non-numeric string
     * makes Integer.parseInt throw NumberFormatException.
     */
    public long getThresholdBetweenNotificationsMiliseconds() {
        return Integer.parseInt(getGlobalPrefs().getString("ringtone_threshold", "60")) * 1000;
    }

    public void setActiveUser(String name) {
        getPrefs().edit().putString(ACTIVE_USER, name).commit();
    }

    public static void dropDataForAccount(Context context, Account account) {
    }

    /**
     * Queries AccountManager for the account type given by appConf each time it is called.
     */
    public Account[] getAllAccounts() {
        AccountManager accountManager = AccountManager.get(context);
        return accountManager.getAccountsByType(appConf.getAccountType());
    }

    /**
     * The work runs on each subscription. Only onNext is called on the subscriber in every branch,
     * and the dialog branch emits only after the user picks an item.
     */
    public Observable<Account> currentAccount() {
        return Observable.create(new Observable.OnSubscribe<Account>() {

            @Override
            public void call(final Subscriber<? super Account> subscriber) {
                // A saved name is wrapped in a new Account without asking AccountManager whether
                // that account still exists.
                if (getActiveUser() != null) {
                    subscriber.onNext(new Account(getActiveUser(), appConf.getAccountType()));
                } else {
                    // getActiveUser is null here, so the name match in getSelectedAccount cannot
                    // hit. One account is emitted directly without being saved; zero or several
                    // open the picker dialog.
                    AccountManager accountManager = AccountManager.get(context);
                    getSelectedAccount(accountManager.getAccountsByType(appConf.getAccountType()), new SelectedAccountListener() {

                        @Override
                        public void onAccountRecieved(Account account) {
                            subscriber.onNext(account);
                        }

                        @Override
                        public void selectActiveAccount(final Account[] availableAccounts) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle(R.string.select_account);
                            final AccountArrayAdapter adapter = new AccountArrayAdapter(context);
                            adapter.addAll(availableAccounts);
                            // Saving the picked name first means later subscriptions take the
                            // saved-name branch and skip the dialog.
                            builder.setAdapter(adapter, (dialog, which) -> {
                                Account account = adapter.getItem(which);
                                setActiveUser(account.name);
                                onAccountRecieved(account);
                            });
                            final AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    });
                }
            }
        });
    }


    public String getActiveUser() {
        return getPrefs().getString(ACTIVE_USER, null);
    }

    /**
     * Calls exactly one listener method once. A single account wins even if another name is saved;
     * with several, the one whose name equals the saved active user is chosen, e.g. accounts [a,
     * b] with "b" saved gives b.
     */
    public void getSelectedAccount(Account[] availableAccounts, SelectedAccountListener listener) {
        // Zero accounts fall through: the loop does nothing and the listener is asked to choose
        // from an empty array.
        if (availableAccounts.length == 1) {
            listener.onAccountRecieved(availableAccounts[0]);
        } else {
            for (Account account : availableAccounts) {
                if (account.name.equals(getActiveUser())) {
                    listener.onAccountRecieved(account);
                    return;
                }
            }
            listener.selectActiveAccount(availableAccounts);
        }
    }


    /**
     * One token per account, keyed ACCESS_TOKEN + "." + account name.
     */
    public String getAccessTokenForAccount(String accountName) {
        return getPrefs().getString(ACCESS_TOKEN + "." + accountName, null);
    }

    public void setAccessTokenForAccount(String accountName, String accessToken) {
        getPrefs().edit().putString(ACCESS_TOKEN + "." + accountName, accessToken).commit();
    }

    public void removeAccessTokenForAccount(String accountName) {
        getPrefs().edit().remove(ACCESS_TOKEN + "." + accountName).commit();
    }

    /**
     * Wipes the whole private store: active user, tokens, registration ids, pending rows and
     * badge. The default store is untouched.
     */
    public void clear() {
        getPrefs().edit().clear().commit();
    }

    /**
     * getSelectedAccount calls exactly one of these per call: onAccountRecieved when it can
     * decide, selectActiveAccount when the user must choose.
     */
    public interface SelectedAccountListener {
        void onAccountRecieved(Account account);

        void selectActiveAccount(Account[] availableAccounts);
    }

    /**
     * Both branches point at the public Downloads directory; only the path getter differs,
     * depending on AndroidUtils.isPost9.
     */
    public String getSaveAttachmentDefaultPath() {
        String ret;
        if (AndroidUtils.isPost9()) {
            ret = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        } else {
            ret = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
        }
        return ret;
    }

    /**
     * Falls back to the Downloads default when no path was saved.
     */
    public String getSaveAttachmentPath() {
        String ret = getGlobalPrefs().getString(KEY_ATTACHMENT_PATH, getSaveAttachmentDefaultPath());

        Timber.tag(TAG).d("getSaveAttachmentPath.prefPath=" + ret);
        // Only a value starting with "/" is kept; a saved relative path such as "Download" is
        // replaced by the default.
        if (!ret.startsWith("/")) {
            ret = getSaveAttachmentDefaultPath();
        }

        return ret;
    }

    public void setSaveAttachmentPath(String path) {
        getGlobalPrefs().edit().putString(KEY_ATTACHMENT_PATH, path).commit();
    }

    /**
     * Returns a style resource id; any saved name not in the switch gives the light style.
     */
    public int getTheme() {
        int theme = R.style.Theme_Inbox_Light;
        // no themes before Jelly Bean
        if (AndroidUtils.isPreJB()) {
            return theme;
        }

        // Stored names are matched as exact strings, so "Dark" gives the light style.
        String themeName = getGlobalPrefs().getString(KEY_THEME, THEME_LIGHT);
        switch (themeName) {
            case "dark":
                theme = R.style.Theme_Inbox_Dark;
                break;
            case "red":
                theme = R.style.Theme_Inbox_Red;
                break;
            case "orange":
                theme = R.style.Theme_Inbox_Orange;
                break;
            case "green":
                theme = R.style.Theme_Inbox_Green;
                break;
            case "blue":
                theme = R.style.Theme_Inbox_Blue;
                break;
            case "purple":
                theme = R.style.Theme_Inbox_Purple;
                break;
            case "pink":
                theme = R.style.Theme_Inbox_Pink;
                break;
            default:
                theme = R.style.Theme_Inbox_Light;
                break;
        }

        return theme;
    }

    public boolean haveToShowImages() {
        return getGlobalPrefs().getBoolean(KEY_SHOW_IMAGES, true);
    }

    /**
     * Turning avatars off forces compact mode whatever is saved. Otherwise the saved value wins,
     * defaulting to true only where AndroidUtils.isPreICS says so.
     */
    public boolean isListInCompactMode() {
        if (!isAvatarsEnabled()) {
            return true;
        } else {
            boolean defaultCompactMode = AndroidUtils.isPreICS();
            return getGlobalPrefs().getBoolean(MESSAGE_KEY_LIST_COMPACT_MODE, defaultCompactMode);
        }
    }

    /**
     * Returns null when no tone was ever saved.
     */
    public Uri getNotificationTone() {
        String uri = getGlobalPrefs().getString(KEY_NOTIFICATION_TONE, null);
        return uri == null ? null : Uri.parse(uri);
    }

    /**
     * Uses apply, so the write finishes in the background; a null uri throws NullPointerException
     * from toString.
     */
    public void setNotificationTone(Uri uri) {
        getGlobalPrefs().edit().putString(KEY_NOTIFICATION_TONE, uri.toString()).apply();
    }

    public void setPushState(boolean enabled) {
        getGlobalPrefs().edit().putBoolean(KEY_PUSH_ENABLED, enabled).commit();
    }

    public boolean isPushEnabled() {
        return getGlobalPrefs().getBoolean(KEY_PUSH_ENABLED, true);
    }

    /**
     * With nothing saved this builds TimeRange(22, 0, 8, 0). Each value must look like "H:M": a
     * string without a colon throws ArrayIndexOutOfBoundsException, and non-digits throw
     * NumberFormatException.
     */
    public TimeRange getQuietTime() {

        String from = getGlobalPrefs().getString(KEY_QUIET_FROM, "22:00");
        String to = getGlobalPrefs().getString(KEY_QUIET_TO, "08:00");

        String[] fromArr = from.split(":");
        String[] toArr = to.split(":");

        return new TimeRange(
                Integer.parseInt(fromArr[0]),
                Integer.parseInt(fromArr[1]),
                Integer.parseInt(toArr[0]),
                Integer.parseInt(toArr[1])
        );
    }

    /**
     * Quiet time is off unless enabled explicitly, since the flag defaults to false.
     */
    public boolean isQuietTime() {
        if (!getGlobalPrefs().getBoolean(KEY_QUIET_ENABLED, false)) {
            return false;
        }

        TimeRange range = getQuietTime();
        if (range == null) {
            return false;
        }

        // Hour and minute come from the device's default time zone through Calendar.getInstance.
        Date date = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        return range.isInRange(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
    }

    /**
     * Only the exact style "disabled" turns avatars off; the default style is "default".
     */
    public boolean isAvatarsEnabled() {
        String defaultAvatarStyle = getDefaultAvatarStyle();
        return !defaultAvatarStyle.equals("disabled");
    }

    public String getDefaultAvatarStyle() {
        return getGlobalPrefs().getString(AVATAR_STYLE, "default");
    }


    /**
     * Stored as a string of minutes with default "10"; non-numeric text throws
     * NumberFormatException.
     */
    public int getSyncIntervalMinutes() {
        return Integer.parseInt(getGlobalPrefs().getString("sync_interval_sss", "10"));
    }

    /**
     * True only when the saved value parses to 0; with the default "1" this is false.
     */
    public boolean isAttachmentsAllowedOnlyWifi() {
        return getAttachmentDataNewtork() == ATTACHMENT_DATA_NETWORK_WIFI_ONLY;
    }

    public int getAttachmentDataNewtork() {
        int ret = Integer.parseInt(getGlobalPrefs().getString("send_attachment", "1"));
        return ret;
    }

    /**
     * Written as a string because getAttachmentDataNewtork reads it with getString, which throws
     * ClassCastException on an int value.
     */
    public void setAttachmentDataNewtork(int networkType) {
        getGlobalPrefs().edit().putString("send_attachment", "" + networkType).apply();
    }

    public int badge() {
        int result = getPrefs().getInt(KEY_BADGE, BADGE_RECENT);
        return result;
    }


    /**
     * Choosing BADGE_OFF clears the launcher icon count through ShortcutBadger right away, before
     * the mode is saved.
     */
    public void setBadge(int type) {
        if (type == BADGE_OFF) {
            ShortcutBadger.removeCount(context);
        }

        SharedPreferences.Editor edit = getPrefs().edit();
        edit.putInt(KEY_BADGE, type);
        edit.commit();
    }

    public boolean isDebugEnabled() {
        return getGlobalPrefs().getBoolean(KEY_ENABLE_DEBUG, false);
    }

    /**
     * Opens the private store on first call and reuses it afterwards.
     */
    private SharedPreferences getPrefs() {
        if (prefs == null) {
            // MODE_MULTI_PROCESS makes Android reload the file when another process of the app has
            // changed it; it is only added when AndroidUtils.isPreHoneyComb is false.
            if (!AndroidUtils.isPreHoneyComb()) {
                prefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
            } else {
                prefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
            }
        }

        return prefs;
    }

    /**
     * The default store is the one PreferenceManager-backed settings screens write to, which is
     * why user-facing settings are read here.
     */
    private SharedPreferences getGlobalPrefs() {
        if (globalPrefs == null) {
            globalPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return globalPrefs;
    }

}
