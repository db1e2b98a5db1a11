/*
 * Hosts the settings screen for one mail account. The activity finds the active user, first from
 * the intent extra and then from stored prefs, builds an Account with the configured account type,
 * and hands it to the fragment in its arguments. The nested fragment inflates the preferences XML
 * and wires its listeners. They write through Prefs, reschedule contact and calendar periodic
 * syncs, register or unregister push, and offer a restart after appearance changes. Summaries are
 * refreshed on create, on resume and on each shared-preference change while resumed, and a
 * folder-picker result is forwarded to the fragment as the attachment save path.
 */
package lv.inbox.mailapp.activity.settings;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.PeriodicSync;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.github.dmstocking.optional.java.util.Optional;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;

import lv.inbox.auth.AuthenticationHelper;
import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.R;
import lv.inbox.mailapp.activity.main.MainActivity;
import lv.inbox.mailapp.notification.ChannelManager;
import lv.inbox.mailapp.notification.NotificationRegistrant;
import lv.inbox.mailapp.rest.model.GCMRegister;
import lv.inbox.mailapp.rest.retrofit.PushApiService;
import lv.inbox.mailapp.rest.retrofit.ServiceBuilder;
import lv.inbox.mailapp.sync.ContactsSyncAdapterService;
import lv.inbox.mailapp.sync.calendar.syncadapter.CalendarSyncService;
import lv.inbox.mailapp.util.AndroidUtils;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;

import me.leolin.shortcutbadger.ShortcutBadgeException;
import me.leolin.shortcutbadger.ShortcutBadger;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PreferencesActivity extends FragmentActivity {
    private static final String TAG = "PreferencesActivity";
    private static final int ACTIVITY_CHOOSE_FOLDER = 1;
    @Inject
    public Prefs prefs;
    @Inject
    public AppConf appConf;

    private Account account;
    private PrefsFragment fragment;
    private SharedPreferences myPrefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection has to happen before setTheme below, because prefs is still null until the
        // component fills it.
        MailAppApplication.getComponent(this).inject(this);

        // Set before the fragment transaction so that the preference views are inflated with the
        // chosen theme.
        setTheme(prefs.getTheme());

        String activeUser = getIntent().getStringExtra(Prefs.ACTIVE_USER);

        Log.d(TAG, "ACTIVE USER: " + activeUser);

        // The intent extra takes priority. The stored active user is only a fallback, and without
        // either one the screen cannot be built, so it fails fast.
        if (activeUser == null) {
            activeUser = prefs.getActiveUser();
        }

        if (activeUser == null) {
            throw new RuntimeException("Invalid state active user not found");
        }

        account = new Account(activeUser, appConf.getAccountType());

        // The intent's extras are reused so that any other extras also reach the fragment. The
        // ACTIVE_USER key arrives holding a String name, but it is overwritten with the Account
        // parcelable that the fragment reads with getParcelable.
        Bundle args = getIntent().getExtras();
        if (args == null) {
            args = new Bundle();
        }
        args.putParcelable(Prefs.ACTIVE_USER, account);

        fragment = PrefsFragment.newInstance();
        fragment.setArguments(args);

        // Replacing into android.R.id.content lets the fragment fill the window without a layout
        // file.
        getFragmentManager().beginTransaction().replace(android.R.id.content,
                fragment).commit();
        // With readAgain false, XML defaults are only applied if they have not been applied
        // before, so existing user choices are kept.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        myPrefs = PreferenceManager.getDefaultSharedPreferences(
                this.getApplicationContext());
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        // data is null when the picker is cancelled. Only the URI's path part is stored, without
        // the scheme or authority.
        Log.d(TAG, "Folder chosen: " + data);

        if (request == ACTIVITY_CHOOSE_FOLDER) {
            Log.d(TAG, "Folder chosen: " + data);
            if (data != null) {
                Uri uri = data.getData();
                if (uri != null && uri.getPath() != null) {
                    fragment.setAttachmentSavePath(uri.getPath());
                }
            }
        }
    }

    /**
     * A framework PreferenceFragment, which is why the activity adds it through getFragmentManager
     * rather than the support manager. It listens for shared-preference changes only between
     * onResume and onPause.
     */
    public static class PrefsFragment extends PreferenceFragment
            implements SharedPreferences.OnSharedPreferenceChangeListener {
        private static final String KEY_THEME = "theme";

        @Inject
        public Prefs prefs;

        @Inject
        public ServiceBuilder.Factory serviceBuilderFactory;

        @Inject
        public NotificationRegistrant.Factory notificationRegistrantFactory;

        @Inject
        public AuthenticationHelper authenticationHelper;

        @Inject
        public AppConf appConf;

        private Account account;
        private LayoutInflater inflater;
        private SharedPreferences myPrefs;
        private Preference pushPreference;
        private Preference themePreference;
        private Preference actionsPreference;

        /**
         * findPreference returns null for keys that are not on this screen. updatePrefSummary then
         * does nothing, because every branch starts with an instanceof test.
         */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            Log.d(TAG, "KEY UPDATED: " + key);

            updatePrefSummary(findPreference(key));
        }

        @Override
        public void onResume() {
            super.onResume();

            // Registration is paired with the unregister in onPause. updateAll catches up on any
            // values that changed while the listener was off.
            getPreferenceScreen().getSharedPreferences()
                    .registerOnSharedPreferenceChangeListener(this);
            updateAll();
        }

        @Override
        public void onPause() {
            super.onPause();

            getPreferenceScreen().getSharedPreferences()
                    .unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // getContext is overridden below to return the host activity, so injection goes
            // through the activity's component.
            MailAppApplication.getComponent(getContext()).inject(this);

            inflater = getActivity().getLayoutInflater();

            // The Account parcelable put there by PreferencesActivity.onCreate.
            account = getArguments().getParcelable(Prefs.ACTIVE_USER);

            myPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());

            addPreferencesFromResource(R.xml.preferences);
            // Summaries are filled right after inflation, before any listener is attached.
            updateAll();

            pushPreference = findPreference(Prefs.KEY_PUSH_ENABLED);
            // The listener returns true whatever setPushState returns, so the checkbox always
            // takes the new value. The stored push flag is only written later by the asynchronous
            // callbacks.
            pushPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                setPushState((Boolean) newValue);

                return true;
            });

            themePreference = findPreference(Prefs.KEY_THEME);
            themePreference.setOnPreferenceChangeListener((preference, newValue) -> {
                askRestart();

                return true;
            });

            Preference badge = findPreference("badge");
            // The current launcher badge count is cleared first, and a failure there is only
            // logged. The list value is a String and is parsed to an int before being stored; for
            // example "1" stores 1.
            badge.setOnPreferenceChangeListener((preference, newValue) -> {

                try {
                    ShortcutBadger.removeCountOrThrow(getContext());
                } catch (ShortcutBadgeException e) {
                    Log.e(TAG, "Setting KEY_BADGE: ", e);
                }

                int number = Integer.parseInt((String) newValue);

                Log.d(TAG, "Setting KEY_BADGE: " + number);

                prefs.setBadge(number);

                askRestart();

                return true;
            });

            ListPreference avatarStyle = (ListPreference) findPreference("avatar_style");
            avatarStyle.setOnPreferenceChangeListener((preference, newValue) -> {
                askRestart();
                return true;
            });

            CheckBoxPreference compactMode = (CheckBoxPreference) findPreference(
                    "message_list_compact_mode");

            // The checkbox is synced from Prefs rather than relying on its own stored value.
            // Compact mode forces the avatar style back to "default".
            compactMode.setChecked(prefs.isListInCompactMode());

            if (prefs.isListInCompactMode()) {
                avatarStyle.setValue("default");
            }

            // This runs on every click, whether the box is being checked or unchecked, so the
            // avatar style is reset either way.
            compactMode.setOnPreferenceClickListener(preference -> {
                avatarStyle.setValue("default");
                askRestart();
                return true;
            });

            findPreference("send_feedback").setOnPreferenceClickListener(preference -> {
                Intent intent = new Intent(getActivity().getApplicationContext(),
                        SendFeedbackActivity.class);

                // Reads the host activity's private account field, which relies on the host being
                // PreferencesActivity.
                intent.putExtra(Prefs.ACTIVE_USER,
                        ((PreferencesActivity) getActivity()).account.name);
                startActivity(intent);

                return true;
            });

            findPreference("contact_sync").setOnPreferenceClickListener(preference -> {
                Intent intent = new Intent(getActivity().getApplicationContext(),
                        SyncManagment.class);

                startActivity(intent);

                return true;
            });

            findPreference("rate_app").setOnPreferenceClickListener(maybeAboutScreen -> {
                // Builds a market details URI from this app's own package name.
                Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(
                        Uri.parse("market://details?id=" + getApplicationContext().getPackageName()));
                startActivity(goToMarket);

                return true;
            });

            findPreference("about").setOnPreferenceClickListener(maybeAboutScreen -> {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                View myView = inflater.inflate(R.layout.about_view, null);

                TextView versionTxt = (TextView) myView.findViewById(R.id.version_txt);
                TextView androidVersionTxt = (TextView) myView.findViewById(R.id.android_version_txt);

                versionTxt.setText("6.8.2(210068002)");
                // Shows the OS release followed by its SDK level in parentheses, for example
                // "10(29)".
                androidVersionTxt.setText(
                        Build.VERSION.RELEASE + "(" + Build.VERSION.SDK_INT + ")");

                builder.setTitle(R.string.about)
                        .setView(myView)
                        .setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss()).show();

                return true;
            });

            // Every existing periodic sync for this account is removed under both authorities
            // first. addPeriodicSync only replaces an entry with the same account, authority and
            // extras, so a schedule with different extras would otherwise be left running beside
            // the new one.
            findPreference("sync_interval_sss").setOnPreferenceChangeListener(
                    (preference, newValue) -> {
                        // Interval is chosen in minutes; periodic syncs take seconds

                        for (PeriodicSync sync : ContentResolver.getPeriodicSyncs(account,
                                "com.android.contacts")) {
                            Log.d(TAG, "CON SYNC: " + sync);
                            ContentResolver.removePeriodicSync(sync.account, sync.authority,
                                    sync.extras);
                        }

                        for (PeriodicSync sync : ContentResolver.getPeriodicSyncs(account,
                                "com.android.calendar")) {
                            Log.d(TAG, "CAL SYNC: " + sync);
                            ContentResolver.removePeriodicSync(sync.account, sync.authority,
                                    sync.extras);
                        }

                        int newTime = Integer.parseInt((String) newValue);
                        // For example, "30" gives 1800 seconds.
                        long seconds = newTime * 60;

                        Bundle bundle = new Bundle();
                        // The CHANGE_SYNC extra marks these schedules. Both authorities get the
                        // same interval.
                        bundle.putBoolean(CalendarSyncService.CHANGE_SYNC, true);
                        ContentResolver.addPeriodicSync(account, "com.android.calendar",
                                bundle, seconds);

                        Bundle contactBundle = new Bundle();
                        contactBundle.putBoolean(ContactsSyncAdapterService.CHANGE_SYNC, true);
                        ContentResolver.addPeriodicSync(account,
                                "com.android.contacts", contactBundle, seconds);

                        return true;
                    });

            ListPreference avatarStyle2 = (ListPreference) findPreference("avatar_style");
            CheckBoxPreference compactMode2 = (CheckBoxPreference) findPreference(
                    "message_list_compact_mode");

            // Avatar style stays disabled while compact mode is on. The change listener below
            // keeps this in step, alongside the click listener set earlier on the same checkbox.
            if (compactMode2.isChecked()) {
                avatarStyle2.setEnabled(false);
            }

            compactMode2.setOnPreferenceChangeListener(((preference, newValue) -> {
                avatarStyle2.setEnabled(!((Boolean) newValue));
                return true;
            }));

            ListPreference path = (ListPreference) findPreference(
                    "attachment_path_selection");

            // Index 0 of both arrays is taken to be the internal-storage option.
            CharSequence[] prefVals = path.getEntryValues();
            CharSequence[] prefSentries = path.getEntries();

            if (!hasExternalMemory()) {
                // Display only internal option
                path.setEntries(new CharSequence[]{prefSentries[0]});
                path.setEntryValues(new CharSequence[]{prefVals[0]});
            }

            // The list value is a symbolic choice that getPath turns into a real directory. The
            // summary is set here, and updatePrefSummary skips this key so that it does not
            // overwrite it with the entry label.
            path.setOnPreferenceChangeListener((preference, value) -> {
                String pathStr = getPath(value.toString());

                prefs.setSaveAttachmentPath(pathStr);
                preference.setSummary(getDisplayPath(pathStr));

                return true;
            });

            // The initial summary comes from the stored path, not from the list's selected entry.
            path.setSummary(getDisplayPath(prefs.getSaveAttachmentPath()));
        }

        /**
         * Called by the activity with the picked folder's path. The path is stored directly, with
         * no mapping through getPath.
         */
        private void setAttachmentSavePath(String uri) {
            prefs.setSaveAttachmentPath(uri);
            updateAll();
        }

        /**
         * Only walks top-level items, and initSummary recurses into categories.
         */
        private void updateAll() {
            for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
                initSummary(getPreferenceScreen().getPreference(i));
            }
        }

        /**
         * Only PreferenceCategory children are visited. Any other preference group, such as a
         * nested PreferenceScreen, is treated as a leaf.
         */
        private void initSummary(Preference p) {
            if (p instanceof PreferenceCategory) {
                PreferenceCategory pCat = (PreferenceCategory) p;

                for (int i = 0; i < pCat.getPreferenceCount(); i++) { // Recursive call
                    initSummary(pCat.getPreference(i));
                }
            } else {
                updatePrefSummary(p);
            }
        }

        private void updatePrefSummary(Preference p) {
            // The attachment path list is excluded because its summary shows the resolved
            // directory rather than the entry label.
            if (p instanceof ListPreference && !p.getKey()
                    .equals("attachment_path_selection")) {
                ListPreference listPref = (ListPreference) p;
                p.setSummary(listPref.getEntry());
            }

            if (p instanceof EditTextPreference) {
                EditTextPreference editTextPref = (EditTextPreference) p;

                // The key is compared case-insensitively, and that preference's text is never
                // shown as the summary.
                if (p.getKey().equalsIgnoreCase("editKey")) {
                    p.setSummary("I am not going to display a password!");
                } else {
                    p.setSummary(editTextPref.getText());
                }
            }

            if (p instanceof TimePickerPreference) {
                p.setSummary(((TimePickerPreference) p).getTime());
            }

            if (p instanceof RingtonePreference) {
                // A missing value shows the default tone label, a blank value shows "none"
                // (silent), and anything else is looked up as a ringtone URI.
                String tonePath = myPrefs.getString(p.getKey(), null);

                if (tonePath == null) {
                    p.setSummary(getContext().getString(R.string.default_tone));
                } else if (tonePath.trim().equals("")) {
                    p.setSummary(getContext().getString(R.string.none));
                } else {
                    p.setSummary(getToneTitle(tonePath));
                }

                // This is reattached on every summary refresh, replacing the previous listener on
                // the same preference.
                p.setOnPreferenceChangeListener((preference, newValue) -> {
                    // From Android O, a notification channel's sound cannot be changed after
                    // creation, so the default channel is rebuilt through ChannelManager with the
                    // new tone.
                    if (AndroidUtils.isPostO()) {
                        try {
                            ChannelManager.recreate(getContext(),
                                    ChannelManager.DEFAULT_NOTIFICATION_CHANNEL,
                                    (String) newValue);
                        } catch (SecurityException e) {
                            // The listener still returns true after this dialog, so the preference
                            // keeps the new tone.
                            new AlertDialog.Builder(getActivity())
                                    .setMessage(R.string.permission_to_files_media)
                                    .setPositiveButton(R.string.ok,
                                            (dialog, which) -> dialog.dismiss())
                                    .show();
                        }
                    }

                    return true;
                });
            }
        }

        private String getToneTitle(String tonePath) {
            Uri toneUri = Uri.parse(tonePath);

            // getRingtone gives null when the URI cannot be resolved, and the default tone label
            // is shown instead.
            Ringtone tone = RingtoneManager
                    .getRingtone(getContext(), toneUri);

            if (tone != null) {
                return tone.getTitle(getContext());
            }

            return getContext().getString(R.string.default_tone);
        }

        /**
         * Returns false only when enabling without Play services. Otherwise it returns the
         * requested state at once while the real work runs asynchronously, and disabling goes
         * ahead even without Play services.
         */
        private boolean setPushState(boolean pushState) {
            if (!MainActivity.checkPlayServices(getActivity(), prefs)) {
                if (pushState) {
                    Log.e(TAG, "MainActivity.checkPlayServices is FALSE");
                    return false;
                }
            }

            // An access token for this account is needed before any push call, and its failure is
            // shown as a short toast.
            authenticationHelper.getAccessToken(account, new Handler())
                    .subscribe(token -> {
                        // The names of every account of the app's type go into the GCMRegister.
                        // Only its deviceId is used below, by the unregister branch.
                        List<String> accounts = new LinkedList<>();
                        AccountManager accountManager = AccountManager.get(getContext());
                        Account[] accountArray = accountManager
                                .getAccountsByType(appConf.getAccountType());

                        for (Account a : accountArray) {
                            accounts.add(a.name);
                        }

                        GCMRegister apiGCMRegister = AndroidUtils.getGCMRegister(
                                prefs.getRegId(), getContext(), accounts);

                        if (pushState) {
                            // On success the requested state is stored. On error the flag is
                            // forced to false, so the stored state never claims push is on after a
                            // failed registration.
                            notificationRegistrantFactory.create(account)
                                    .registerAsync(new NotificationRegistrant.RegistrationListener() {
                                        @Override
                                        public void onRegistration(String registrationId) {
                                            prefs.setPushState(pushState);
                                        }

                                        @Override
                                        public void onError(Throwable exception) {
                                            Log.e(TAG, "Failure to register push", exception);

                                            Toast.makeText(getApplicationContext(),
                                                    "Failed to register push notifications, error: " + exception.getMessage(),
                                                    Toast.LENGTH_LONG).show();

                                            prefs.setPushState(false);
                                        }
                                    });

                        } else {
                            // The unregister call runs on the io scheduler and is observed on the
                            // main thread. After it succeeds, the registration id is removed and
                            // then false is stored.
                            serviceBuilderFactory.create(appConf.getMapiEndpoint(),
                                    Optional.of(account))
                                    .build(PushApiService.class)
                                    .unregisterByDeviceId(apiGCMRegister.deviceId)
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(s -> {
                                        prefs.removeRegId();
                                        prefs.setPushState(pushState);
                                    }, e -> Log.e("PreferencesActivity.onUnregistered",
                                            e.getMessage(), e));
                        }

                    }, e -> {
                        Log.e(TAG, "Could not fetch account", e);

                        Toast.makeText(getApplicationContext(), e.getMessage(),
                                Toast.LENGTH_SHORT)
                                .show();
                    });

            return pushState;
        }

        /**
         * "Restart" ends the process with System.exit(0) and does not relaunch it. "Later" does
         * nothing, so the change takes effect on the next start.
         */
        private void askRestart() {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.restart_app);
            builder.setMessage(R.string.please_restart);
            builder.setPositiveButton(R.string.restart,
                    (dialog, which) -> System.exit(0));
            builder.setNegativeButton(R.string.later,
                    (dialog, which) -> {
                    });
            builder.show();
        }

        private Context getApplicationContext() {
            return getContext().getApplicationContext();
        }

        /**
         * Returns the host activity, which is null before attach and after detach.
         */
        @Override
        public Context getContext() {
            return getActivity();
        }

        public static PrefsFragment newInstance() {
            return new PrefsFragment();
        }

        /**
         * Shortens a path for display. For example, "/storage/emulated/0/Download" becomes
         * "Download", and "/storage/X/Android/data/p/files" becomes "/Android/data/p/files". A
         * path such as "/x/Android" splits into a single part and is returned unchanged, and only
         * the segment after the first "/Android" is kept.
         */
        private String trimStoragePath(String path) {
            String ret = path;

            if (path.endsWith(android.os.Environment.DIRECTORY_DOWNLOADS)) {
                ret = android.os.Environment.DIRECTORY_DOWNLOADS;
            } else if (path.contains("Android")) {
                String[] sdcard = path.split("/Android");
                if (sdcard.length < 2) {
                    return ret;
                }

                ret = "/Android" + sdcard[1];
            }

            return ret;
        }

        private boolean isExternalStorageRemovable(File media) {
            boolean removable = false;

            try {
                // The call throws when the path is not on a known storage device. That case is
                // treated as not removable.
                removable = Environment.isExternalStorageRemovable(media);// Only post lollipop
            } catch (Exception e) {
            }

            return removable;
        }

        /**
         * A path is labelled external when it is on removable storage (Lollipop and later) or when
         * it has no "emulated" segment. For example, "/storage/emulated/0/Download" gives the
         * internal label followed by ": Download".
         */
        private String getDisplayPath(String path) {
            String type = "";
            File file = new File(path);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                    && isExternalStorageRemovable(file)) {
                type = getContext().getString(R.string.attachment_path_external);
            } else if (!file.toString().contains("emulated")) {
                type = getContext().getString(R.string.attachment_path_external);
            }

            if (type.equals("")) {
                type = getContext().getString(R.string.attachment_path_internal);
            }

            return type + ": " + trimStoragePath(path);
        }

        private boolean hasExternalMemory() {
            File[] dirs = ContextCompat.getExternalFilesDirs(getContext(), null);

            Log.d(TAG, "EXTERNAL DIRS: " + Arrays.toString(dirs));

            // With fewer than two app storage dirs there is no secondary volume. Otherwise the
            // first non-null dir that is removable, or that lies outside "emulated", counts as
            // external, and that check includes the primary dir at index 0.
            if (dirs.length < 2) {
                return false;
            } else {
                for (File d : dirs) {
                    if (d != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                                && isExternalStorageRemovable(d)) {
                            return true;
                        } else if (!d.toString().contains("emulated")) {
                            return true;
                        }
                    }
                }

                // We don't have external memory
                return false;
            }
        }

        /**
         * Only the value "external" can pick an external dir. It uses the last app storage dir
         * when on KitKat or later and primary storage is mounted; otherwise, if SECONDARY_STORAGE
         * is set, it uses the last dir on KitKat or later or the env-based path below that. Every
         * other case falls back to the public Downloads directory.
         */
        private String getPath(String value) {
            String sdCardPath;
            String sec = System.getenv("SECONDARY_STORAGE");

            Log.e(TAG, "USER SELECTED EXTERNAL STORAGE: " + value + " = external");
            Log.e(TAG, "USER SELECTED EXTERNAL STORAGE: " + value.equals("external"));

            int currVer = Build.VERSION.SDK_INT;

            Log.e(TAG, "ANDROID VERSION: " + currVer);
            Log.e(TAG, "EXTERNAL STORAGE STATE: " + Environment.getExternalStorageState());

            // getExternalFilesDirs exists only from API 19, so it is only logged there.
            if (currVer >= 19) {
                Log.e(TAG,
                        "EXTERNAL DIRS: " + Arrays.toString(getContext().getExternalFilesDirs(null)));
            }

            Log.e(TAG,
                    "Environment.getExternalStorageDirectory: " + Environment.getExternalStorageDirectory()
                            .getAbsolutePath());

            if (value.equals("external") && AndroidUtils.isPostKitKat()
                    && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                sdCardPath = getExternalPathPostKitKat();
                Log.e(TAG, "Attachment save path resolved to getExternalPathPostKitKat");
            } else {
                if (value.equals("external") && sec != null) {
                    Log.e(TAG, "Attachment save path resolved to SECONDARY_STORAGE");
                    if (AndroidUtils.isPostKitKat()) {
                        sdCardPath = getExternalPathPostKitKat();
                    } else {
                        sdCardPath = getExternalPath();
                    }
                } else {
                    Log.e(TAG, "Attachment save path resolved to DIRECTORY_DOWNLOADS");
                    sdCardPath = android.os.Environment.getExternalStoragePublicDirectory(
                            android.os.Environment.DIRECTORY_DOWNLOADS).toString();
                }
            }

            return sdCardPath;
        }

        @TargetApi(19)
        private String getExternalPathPostKitKat() {
            File[] dirs = getContext().getExternalFilesDirs(null);

            Log.e(TAG, "External dirs: " + Arrays.toString(dirs));

            // The last entry is taken as the secondary volume. With a single entry, the primary
            // app dir is used.
            if (dirs.length > 1) {
                return dirs[dirs.length - 1].toString();
            } else {
                return dirs[0].toString();
            }
        }

        /**
         * Only reached from getPath after SECONDARY_STORAGE has been checked to be non-null. The
         * result is that root plus the app's package data directory.
         */
        private String getExternalPath() {
            String sec = System.getenv("SECONDARY_STORAGE");

            return sec + "/Android/data/" + getContext().getPackageName();
        }
    }
}
