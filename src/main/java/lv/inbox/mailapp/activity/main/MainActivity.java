/*
 * Main mail screen: it shows a message list fragment and a navigation drawer of folders, recent
 * folders and accounts for one account of the app's account type. onCreate injects its
 * dependencies and then looks up the cached account. If there is one, it builds the
 * FolderViewModel, enables sync, and sets up the layout, message list, drawer, push registration
 * and calendar permission prompt. If there is none, it asks AuthenticationHelper for an account
 * and reloads the activity. The order inside the cached-account path matters: the layout must
 * exist before the drawer looks up its views, and envelopeListFrag must be assigned before
 * initDrawer calls selectedFolder(). onResume rechecks the network, sync and required app version,
 * and the drawer's LiveData observers keep its folder list, loading spinner and badge in step with
 * FolderViewModel.
 */
package lv.inbox.mailapp.activity.main;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.features.ReturnMode;
import com.esafirm.imagepicker.model.Image;
import com.github.dmstocking.optional.java.util.Optional;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.judemanutd.autostarter.AutoStartPermissionHelper;
import com.mikepenz.materialdrawer.widget.MaterialDrawerSliderView;

import de.cketti.library.changelog.NewChangeLog;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.inject.Inject;

import lv.inbox.android.avatar.AvatarProvider;
import lv.inbox.android.avatar.LetterTileProvider;
import lv.inbox.auth.AuthenticationHelper;
import lv.inbox.auth.SyncPermissions;
import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.R;
import lv.inbox.mailapp.activity.AppStateFragmentActivity;
import lv.inbox.mailapp.activity.outbox.OutboxActivity;
import lv.inbox.mailapp.activity.settings.PreferencesActivity;
import lv.inbox.mailapp.activity.settings.SendFeedbackActivity;
import lv.inbox.mailapp.notification.NotificationCounter;
import lv.inbox.mailapp.notification.NotificationRegistrant;
import lv.inbox.mailapp.rest.model.Folder;
import lv.inbox.mailapp.rest.retrofit.Oauth2ApiService;
import lv.inbox.mailapp.rest.retrofit.ServiceBuilder;
import lv.inbox.mailapp.sync.MailSyncAdapter;
import lv.inbox.mailapp.sync.MailSyncRequester;
import lv.inbox.mailapp.util.AndroidUtils;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;
import lv.inbox.mailapp.util.UserPrefs;
import lv.inbox.mailapp.util.log.Logger;
import lv.inbox.mailapp.versioncheck.VersionService;
import lv.inbox.mailapp.view.BadgedDrawerArrowDrawable;
import lv.inbox.rx.RxBroadcast;
import lv.inbox.v2.folders.FolderListFragment;
import lv.inbox.v2.folders.FolderListFragmentBuilder;
import lv.inbox.v2.folders.FolderRecyclerViewAdapter;
import lv.inbox.v2.folders.FolderViewModel;
import lv.inbox.v2.folders.MoveToDialogFragment;
import lv.inbox.v2.folders.settings.FolderSettingsActivity;
import lv.inbox.v2.main.FolderDrawer;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * Serves as the host for folder callbacks from FolderListFragment and MoveToDialogFragment, and as
 * the SelectedFolderProvider that reports the current folder. It also receives runtime permission
 * results through ActivityCompat.
 */
public class MainActivity extends AppStateFragmentActivity implements
        MoveToDialogFragment.FolderChooserDialogListener,
        FolderListFragment.FolderSelectedListener, ActivityCompat.OnRequestPermissionsResultCallback, FolderRecyclerViewAdapter.SelectedFolderProvider {

    private static final String TAG = MainActivity.class.getName();

    @Inject
    public AuthenticationHelper authenticationHelper;
    @Inject
    public LetterTileProvider letterTileProvider;
    @Inject
    public OkHttpClient okHttpClientBuilder;
    @Inject
    public Logger logger;
    @Inject
    public AppConf appConf;
    @Inject
    public Prefs prefs;
    @Inject
    public UserPrefs.Factory userPrefsFactory;
    @Inject
    public SyncPermissions permissions;
    @Inject
    public AvatarProvider avatarProvider;
    @Inject
    public Application application;
    @Inject
    public AccountManager accountManager;
    @Inject
    public NotificationRegistrant.Factory notificationRegistrationFactory;
    @Inject
    public MailSyncRequester syncRequester;
    @Inject
    public ServiceBuilder.Factory serviceBuilderFactory;
    @Inject
    public VersionService versionService;

    /**
     * Request code that checkPlayServices passes to GooglePlayServicesUtil.getErrorDialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Holds the folder list fragment once it is created; initFolderList returns early when it is
     * non-null, so that fragment is added at most once.
     */
    private Fragment flistFrag;

    /**
     * Set only by checkIsCalendarPermissionAsked just before it asks for permissions.
     * onRequestPermissionsResult ignores any result while it is null.
     */
    private Account currentAccount;
    private DrawerArrowDrawable arrowDrawable;
    private FolderDrawer folderDrawer;
    /**
     * Last value received from FolderViewModel.getHasRecent(). The drawer listener reuses it to
     * redraw the toggle icon on open and close without waiting for the LiveData to emit again.
     */
    private boolean hasRecentCache;
    private BadgedDrawerArrowDrawable badgedArrowDrawable;
    private DrawerLayout drawerLayout;
    private MaterialDrawerSliderView slider;
    private ActionBarDrawerToggle drawerToggle;

    /**
     * The most recently created message list fragment. onAction and selectedFolder dereference it,
     * so they need initListFragment or onFolderSelected(String, Account) to have run first.
     */
    private EnvelopeListFragment envelopeListFrag;
    private FolderViewModel folderViewModel;

    /**
     * Builds the message list for the account and puts it in message_list_frame. NEW_ROW_IDS is
     * read from the launching intent and is null when the extra is absent. commitAllowingStateLoss
     * lets the commit go through even after state has been saved. An IllegalStateException is
     * logged, and envelopeListFrag stays assigned in that case.
     */
    private void initListFragment(Account account) {
        try {
            long[] newRowIdsFromTheSyncAdapter = getIntent().getLongArrayExtra("NEW_ROW_IDS");
            envelopeListFrag =
                    EnvelopeListFragment.newInstance(FragmentArgs.ArgBuilder.newInstance()
                            .setAccount(account)
                            .setNewIdsFromPush(newRowIdsFromTheSyncAdapter));
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.message_list_frame, envelopeListFrag);
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            Log.e(TAG, "FAILURE TO INIT FRAGMENT", e);
        }
    }

    /**
     * Switches the list to a folder chosen by name in the drawer. onAction() is called on the old
     * fragment before it is replaced, so that call needs envelopeListFrag. Plain commit() throws
     * if the activity state was already saved.
     */
    @Override
    public void onFolderSelected(String folderName, Account account) {
        onAction();

        envelopeListFrag = EnvelopeListFragment.newInstance(FragmentArgs.ArgBuilder.newInstance()
                .setFolder(folderName)
                .setAccount(account));

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.message_list_frame, envelopeListFrag)
                .commit();
    }


    /**
     * Runs on every resume. Only the first account of the configured type is checked; with no
     * accounts, nothing happens.
     */
    @Override
    public void onResume() {
        super.onResume();

        Account[] accounts = AccountManager.get(this).getAccountsByType(appConf.getAccountType());
        if (accounts.length > 0) {
            checkNetwork(accounts[0]);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection has to come first, because every later step reads the injected fields.
        MailAppApplication.getComponent(getContext()).inject(this);
        // Runs before the cached account is read. It only does work in non-release builds (see
        // deleteAllAccountOnFirstRun).
        deleteAllAccountOnFirstRun();

        Account account = authenticationHelper.getCachedAccount();
        if (account != null) {
            String message = "Account RECEIVED: " + account + ", initing UI";
            // The custom factory passes the account into FolderViewModel. ViewModelProvider
            // returns the stored instance when the activity is recreated, so the factory runs only
            // on first creation. The unchecked cast holds because get() is only called with
            // FolderViewModel.class.
            folderViewModel = new ViewModelProvider(this, new ViewModelProvider.Factory() {
                @NonNull
                @Override
                @SuppressWarnings("unchecked")
                public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
                    return (T) new FolderViewModel(application, account);
                }
            }).get(FolderViewModel.class);

            MailSyncAdapter.enableSyncOnce(account, appConf.getContentAuthority(), this);

            // Order matters. initLayout sets the content view that initDrawer's findViewById calls
            // need. initListFragment assigns envelopeListFrag, which initDrawer reads through
            // selectedFolder().
            initLayout(account);
            initListFragment(account);
            initDrawer(account, savedInstanceState);
            registerGCM(account);
            checkGCM();

            checkIsCalendarPermissionAsked(account);

            NewChangeLog cl = new NewChangeLog(this);

            // The changelog dialog is shown only when the library reports a first run and there is
            // at least one entry. Any exception while building or showing it is logged and not
            // rethrown.
            if (cl.isFirstRun() && !cl.getChangeLog(false).isEmpty()) {
                try {
                    Dialog d = cl.getLogDialog();
                    d.show();
                } catch (Exception e) {
                    logger.e(TAG, "Failed to show changelog", e);
                }
            }
            // Returning here keeps the cached-account path from also starting the account lookup
            // below.
            return;
        }

        // No cached account: AuthenticationHelper is asked for one. Success and most failures both
        // end in reloadActivity, which starts this screen again. Only OperationCanceledException
        // finishes the activity instead.
        subscriptions.add(authenticationHelper.getAccount(this)
                .subscribe(selectedAccount -> reloadActivity(new Intent(this, MainActivity.class)),
                        throwable -> {
                            if (throwable instanceof OperationCanceledException) {
                                finish();
                            } else {
                                Log.e(TAG, "Got error while fetching account", throwable);

                                // The toast is shown only when the throwable carries a message;
                                // the reload follows either way.
                                if (throwable.getMessage() != null) {
                                    Toast.makeText(getContext(), "EFrror: " + throwable.getMessage(), Toast.LENGTH_SHORT).show();
                                }

                                reloadActivity(new Intent(this, MainActivity.class));
                            }
                        }));
    }

    /**
     * Forwards a user action to the current message list fragment. It is called before folder
     * switches and whenever the drawer opens.
     */
    public void onAction() {
        envelopeListFrag.onAction();
    }

    /**
     * Called from checkNetwork only when AndroidUtils.isXiaomi() is true. If sync is already
     * active for the account and authority, it does nothing. Otherwise it requests a sync with
     * SYNC_KEY set and waits for the adapter's SYNC_PONG broadcast. A reply is ignored. Only a
     * timeout produces a dialog; other errors are dropped by the error handler's type check.
     */
    private void checkSync(Account account) {
        boolean autoSync = ContentResolver.isSyncActive(account, appConf.getContentAuthority());
        if (autoSync) {
            return;
        }

        {
            Bundle args = new Bundle();
            args.putInt("SYNC_KEY", 4096);
            MailSyncAdapter.requestSync(account, appConf.getContentAuthority(), args, getContext());
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(MailSyncAdapter.SYNC_PONG);
        // Adding the package name as a category means the filter only matches pong intents that
        // carry this app's package category.
        filter.addCategory(getContext().getPackageName());

        // first() completes after one pong. If none arrives within 10 seconds, timeout emits
        // TimeoutException. observeOn moves the handlers to the main thread, which the AlertDialog
        // built there requires.
        subscriptions.add(RxBroadcast.fromBroadcast(getContext(), filter)
                .first()
                .timeout(10, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(intent -> {
                }, t -> {
                    if (t instanceof TimeoutException) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        int message = R.string.sync_not_working;

                        // When isXiaomi() is true, the message asks to re-add the app to autostart
                        // and the OK button opens the autostart permission screen. On other
                        // devices a feedback button is added and OK finishes the activity.
                        if (AndroidUtils.isXiaomi()) {
                            message = R.string.re_add_to_autostart;
                        } else {
                            builder.setNeutralButton(R.string.write_feedback, (di, in) -> {
                                Intent i = new Intent(this, SendFeedbackActivity.class);
                                // The feedback screen is told which account to report about
                                // through the ACTIVE_USER extra.
                                i.putExtra(Prefs.ACTIVE_USER, account.name);
                                startActivity(i);
                            });
                        }

                        builder.setMessage(message)
                                .setTitle(R.string.sync_not_enabled)
                                .setPositiveButton(R.string.ok, (di, which) -> {
                                    if (AndroidUtils.isXiaomi()) {
                                        AutoStartPermissionHelper.getInstance()
                                                .getAutoStartPermission(this);
                                    } else {
                                        finish();
                                    }
                                    di.dismiss();
                                })
                                .show();
                    }
                }));
    }

    /**
     * Does nothing when push is already enabled in prefs, or when AndroidUtils reports play or
     * mobile services as available. Offline devices return without prompting. Otherwise push is
     * recorded as off and a dialog offers to open the preferences screen.
     */
    private void checkGCM() {
        if (prefs.isPushEnabled()) {
            return;
        }

        if (AndroidUtils.isGooglePlayHuaweiMobileServicesAvailable(this)) {
            // Skipping
        } else {
            if (!isNetworkAvailable()) {
                return;
            }

            prefs.setPushState(false);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // One listener serves both buttons; only BUTTON_POSITIVE opens PreferencesActivity.
            DialogInterface.OnClickListener handler =
                    (DialogInterface dialog, int which) -> {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            startActivity(new Intent(this, PreferencesActivity.class));
                        }
                    };

            builder.setMessage(R.string.notifications_are_disabled_coz_of_play_services)
                    .setPositiveButton(R.string.settings, handler)
                    .setNegativeButton(R.string.cancel, handler)
                    .show();
        }
    }

    /**
     * Registration is skipped only when the account's UserPrefs say it is already registered and
     * Prefs do not ask for re-registration for this account name. In every other case
     * registerAsync runs. Its listener only logs errors.
     */
    private void registerGCM(Account account) {
        UserPrefs userPrefs = userPrefsFactory.create(account);

        if (userPrefs.isRegisteredWithGCM()) {
            if (!prefs.haveToReregisterWithGCM(account.name)) {
                return;
            }
        }

        notificationRegistrationFactory.create(account).registerAsync(
                new NotificationRegistrant.RegistrationListener() {

                    @Override
                    public void onRegistration(String gcmId) {
                        String message = "Successfully registered with regid: " + gcmId;
                    }

                    @Override
                    public void onError(Throwable t) {
                        Log.e(TAG, "Error retrieving regid", t);
                    }
                });
    }

    /**
     * syncState after onCreate has finished restoring state makes the toggle icon match whether
     * the drawer is open. The null check covers the path where no cached account existed and
     * initDrawer never ran.
     */
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
    }

    /**
     * Passes configuration changes on to the drawer toggle so its icon layout follows, with the
     * same null guard as onPostCreate.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Looks up whatever fragment sits in message_list_frame and casts it to EnvelopeListFragment.
     * If one is present, it resolves the account again and then calls loadData on it. Account
     * errors are shown as a toast with the throwable's message.
     */
    private void loadMessageListData(Intent intent) {
        Optional<EnvelopeListFragment> maybeFrag = Optional.ofNullable((EnvelopeListFragment)
                getSupportFragmentManager().findFragmentById(R.id.message_list_frame));

        maybeFrag.ifPresent(fragment ->
                subscriptions.add(authenticationHelper.getAccount(this)
                        .subscribe(selectedAccount -> fragment.loadData(),
                                throwable -> Toast.makeText(getContext(), throwable.getMessage(), Toast.LENGTH_SHORT).show())));
    }

    /**
     * When an intent arrives at the existing instance, the list data is reloaded instead of the
     * screen being rebuilt.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        loadMessageListData(intent);
    }

    /**
     * Returns true only when AndroidUtils reports play or mobile services available. Otherwise it
     * shows the services error dialog for the result code and returns false. Cancelling that
     * dialog turns push off in prefs. In the non-recoverable branch, a failure to build or show
     * the dialog is logged rather than thrown.
     */
    public static boolean checkPlayServices(final Activity activity, Prefs prefs) {
        final int resultCode =
                GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (AndroidUtils.isGooglePlayHuaweiMobileServicesAvailable(activity)) {
            return true;
        }

        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
            Dialog dialog =
                    GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
                            PLAY_SERVICES_RESOLUTION_REQUEST);
            dialog.setOnCancelListener(d -> {
                prefs.setPushState(false);
            });
            dialog.show();
        } else {
            try {
                Dialog dialog =
                        GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
                                PLAY_SERVICES_RESOLUTION_REQUEST);
                dialog.setOnCancelListener(d -> {
                    prefs.setPushState(false);
                });
                dialog.show();
            } catch (Exception e) {
                Log.e(TAG, "Could not show error dialog for code: " + resultCode, e);
            }
            Log.e(TAG, "This device is not supported.");
        }
        return false;
    }

    /**
     * Plus status is read per account from UserPrefs.
     */
    private boolean isPlus(Account account) {
        return userPrefsFactory.create(account).isPlus();
    }

    /**
     * The build's ads setting is passed to Prefs as the default, and the stored preference may
     * override it.
     */
    private boolean isAdsEnabled() {
        boolean origValue = appConf.isAdsEnabled();
        return prefs.isAdsEnabled(origValue);
    }

    /**
     * Either branch ends with message_list_layout as the content view. Ads additionally require
     * the account not to be Plus. The home-as-up settings make room for the drawer toggle icon in
     * the action bar.
     */
    private void initLayout(Account account) {
        if (isAdsEnabled() && !isPlus(account)) {
            initAdlib(R.layout.message_list_layout, appConf.getAdsPortalId(), 1);
        } else {

            setContentView(R.layout.message_list_layout);
        }

        Optional.ofNullable(getSupportActionBar()).ifPresent(actionBar -> {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDefaultDisplayHomeAsUpEnabled(true);
        });
    }

    /**
     * Online: when isXiaomi() is true the sync check runs first, then the minimum-version check.
     * Offline: a dialog warns that usability is limited, and its OK button does nothing beyond
     * closing it.
     */
    private void checkNetwork(Account account) {
        if (isNetworkAvailable()) {
            if (AndroidUtils.isXiaomi()) {
                checkSync(account);
            }
            checkVersion();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            DialogInterface.OnClickListener handler =
                    (DialogInterface dialog, int which) -> {
                    };
            builder.setTitle(R.string.no_internet_connection)
                    .setMessage(R.string.app_usability_will_be_limited)
                    .setPositiveButton(R.string.ok, handler)
                    .show();
        }
    }

    /**
     * A null active network counts as offline, as does one that exists but is not connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * The drawer toggle gets first chance at the item, so the home button opens and closes the
     * drawer. drawerToggle is dereferenced without a check here, so this relies on initDrawer
     * having run.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    /**
     * Callback from FolderListFragment. It forwards the folder and new message ids to the fragment
     * currently in message_list_frame, and does nothing when there is none.
     */
    @Override
    public void onFolderSelected(Folder folder, long[] newMessageIds) {
        EnvelopeListFragment envelopeListFragment = (EnvelopeListFragment)
                getSupportFragmentManager().findFragmentById(R.id.message_list_frame);
        if (envelopeListFragment != null) {
            envelopeListFragment.onFolderSelected(folder, newMessageIds);
        }
    }

    /**
     * Puts a FolderListFragment for the account into drawer_folder_list, using
     * commitAllowingStateLoss like initListFragment.
     */
    private void initFolderList(Account account) {
        if (flistFrag != null) {
            return;
        }

        FragmentManager fm = getSupportFragmentManager();
        flistFrag = FolderListFragmentBuilder.newFolderListFragment(account);

        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.drawer_folder_list, flistFrag);
        ft.commitAllowingStateLoss();
    }

    /**
     * Called from the add-account callback. Unless the activity is finishing, it starts
     * MainActivity in a new task with INBOX selected and the active user from Prefs. CLEAR_TASK
     * together with NEW_TASK removes the old screens from the back stack.
     */
    public void onAfterAddAccount() {
        if (isFinishing()) {
            return;
        }

        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(FolderListFragment.Companion.getSELECTED_FOLDER_NAME(), "INBOX");
        intent.putExtra(Prefs.ACTIVE_USER, prefs.getActiveUser());
        startActivity(intent);
    }

    /**
     * Lazily creates the badged drawable, and the plain arrow with it, on the first call.
     */
    private BadgedDrawerArrowDrawable getBadgedArrowDrawable() {
        if (badgedArrowDrawable == null) {
            badgedArrowDrawable = new BadgedDrawerArrowDrawable(this);
            arrowDrawable = new DrawerArrowDrawable(this);
        }
        return badgedArrowDrawable;
    }

    private DrawerArrowDrawable getArrowDrawable() {
        if (arrowDrawable == null) {
            arrowDrawable = new DrawerArrowDrawable(this);
        }
        return arrowDrawable;
    }

    /**
     * The badged arrow is used while there are recent folders (hasRecent true); otherwise the
     * plain arrow is used.
     */
    private void drawArrow(boolean hasRecent) {
        if (hasRecent) {
            drawerToggle.setDrawerArrowDrawable(getBadgedArrowDrawable());
        } else {
            drawerToggle.setDrawerArrowDrawable(getArrowDrawable());
        }
    }

    private void initDrawer(Account account, Bundle savedInstanceState) {
        // Needs the content view from initLayout; R.id.root is expected to be a DrawerLayout.
        drawerLayout = findViewById(R.id.root);

        drawerLayout.setDrawerShadow(
                getThemedDrawable(R.attr.drawerShadow), Gravity.START);
        drawerToggle =
                new ActionBarDrawerToggle(this, drawerLayout,
                        R.string.material_drawer_open, R.string.material_drawer_close
                );

        // Each hasRecent emission is cached for the drawer listener and immediately applied to the
        // toggle icon.
        folderViewModel.getHasRecent().observe(this, hasRecent -> {
            hasRecentCache = hasRecent;
            drawArrow(hasRecent);
        });

        slider = drawerLayout.findViewById(R.id.slider);
        // Restores the slider's own state from the saved bundle, which is null on a fresh start.
        slider.setSavedInstance(savedInstanceState);

        RecyclerView recyclerView = drawerLayout.findViewById(R.id.material_drawer_recycler_view);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        SwipeRefreshLayout refreshLayout =
                (SwipeRefreshLayout) slider.findViewById(R.id.material_drawer_swipe_refresh);
        // Pull-to-refresh forces a folder list sync. The spinner is turned off by the isLoading
        // observer, or when a folder list arrives.
        refreshLayout.setOnRefreshListener(() -> {
            syncRequester.requestFolderListSync(account, appConf.getContentAuthority(), true, getContext());
        });

        folderViewModel.isLoading().observe(this, isLoading -> {
            Timber.tag(TAG).d("Is folders loading: " + isLoading);
            refreshLayout.setRefreshing(isLoading);
        });

        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
            }

            // Every time the drawer opens, the icon is redrawn from the cached flag, the list
            // fragment gets onAction, and a forced folder list sync is requested.
            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
                drawArrow(hasRecentCache);
                onAction();
                syncRequester.requestFolderListSync(account, appConf.getContentAuthority(), true, getContext());
            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
                drawArrow(hasRecentCache);
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });

        // The callbacks passed to FolderDrawer, in order, handle: folder click, folder long click,
        // add account, profile selection, logout, folder settings, preferences, and profile image.
        // selectedFolder() is evaluated here, which is why envelopeListFrag must already exist.
        folderDrawer = new FolderDrawer(savedInstanceState,
                AccountManager.get(this),
                letterTileProvider,
                drawerLayout,
                slider,
                this,
                account,
                selectedFolder(),
                AccountManager.get(this)
                        .getAccountsByType(appConf.getAccountType()),
                (view, folder) -> {
                    Timber.tag(TAG).d("On folder: " + folder);

                    // The folder name "SPECIAL/outbox", compared ignoring case, opens
                    // OutboxActivity for this account. Any other folder replaces the message list.
                    if (folder.getFullname().equalsIgnoreCase("SPECIAL/outbox")) {
                        Intent intent = new Intent(this, OutboxActivity.class);
                        intent.putExtra(Prefs.ACTIVE_USER, account.name);
                        startActivity(intent);
                    } else {
                        onFolderSelected(folder.getFullname(), account);
                    }

                    return false;
                },
                (view, folder) -> {
                    Timber.tag(TAG).d("On folder long clicked: " + folder);
                    return false;
                },
                () -> {
                    Timber.tag(TAG).d("ON ADD ACCOUNT");
                    // addAccount with this activity lets the account type's add flow start its own
                    // UI. The callback runs on a Handler for the current main thread and restarts
                    // the screen through onAfterAddAccount.
                    AccountManager.get(getContext())
                            .addAccount(appConf.getAccountType(),
                                    null,
                                    null,
                                    null,
                                    this, future -> onAfterAddAccount(), new Handler());
                    return true;
                },
                selectedAccount -> {
                    Timber.tag(TAG).d("Selected profile: " + selectedAccount);
                    // Switching profiles stores the chosen account name as the active user and
                    // restarts MainActivity in a fresh task on INBOX for that account.
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra(FolderListFragment.Companion.getSELECTED_FOLDER_NAME(), "INBOX");
                    intent.putExtra(Prefs.ACTIVE_USER, selectedAccount.name);
                    prefs.setActiveUser(selectedAccount.name);
                    startActivity(intent);

                    return true;
                },
                selectedAccount -> {
                    this.askLogout(selectedAccount);
                    return true;
                },
                selectedAccount -> {
                    startActivity(FolderSettingsActivity.Companion.newIntent(this, selectedAccount));

                    return true;
                },
                selectedAccount -> {
                    Intent intent = new Intent(this, PreferencesActivity.class);
                    // Preferences are opened for the account this activity was created for, passed
                    // as the ACTIVE_USER extra.
                    intent.putExtra(Prefs.ACTIVE_USER, account.name);
                    startActivity(intent);
                    return true;
                },
                (selectedAccount, selectedDrawer) -> {
                    // Picks a single image (with camera, folder mode and ReturnMode.ALL). The
                    // result comes back through onActivityResult.
                    ImagePicker.create(this)
                            .returnMode(ReturnMode.ALL)
                            .folderMode(true)
                            .single()
                            .showCamera(true)
                            .start();

                    return true;
                });

        // Recent folders and the full folder list flow from FolderViewModel into the drawer. Each
        // folder list delivery also stops the refresh spinner.
        folderViewModel.getAllRecents().observe(this, folderDrawer::onRecents);
        folderViewModel.getFolders().observe(this, folders -> {
            Timber.tag(TAG).d("Loaded folders: " + folders.toString());
            folderDrawer.onFolderList(folders);

            refreshLayout.setRefreshing(false);
        });
    }

    private void initAdlib(int layoutResId, int portalId, int rightMargin) {
        setContentView(layoutResId);
    }

    /**
     * Asks only while the account's UserPrefs say the calendar permission has not been asked. The
     * account is kept in currentAccount so the permission result can be resolved for it.
     */
    private void checkIsCalendarPermissionAsked(Account account) {
        UserPrefs userPrefs = userPrefsFactory.create(account);
        if (!userPrefs.isCalendarPermissionAsked()) {
            currentAccount = account;
            permissions.ask(2, this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only image picker results are handled here. The first picked image is applied as the
        // profile image of the cached account, and a null image is ignored. super still runs so
        // other result handlers get the callback.
        if (ImagePicker.shouldHandle(requestCode, resultCode, data)) {
            Image img = ImagePicker.getFirstImageOrNull(data);
            Timber.tag(TAG).d("ImagePicker.shouldHandle " + img);
            if (img != null) {
                folderDrawer.onProfileImagePicked(img.getPath(), authenticationHelper.getCachedAccount());
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The result is passed to SyncPermissions with the remembered account. The account is then
     * marked as asked whatever was granted, so the prompt in checkIsCalendarPermissionAsked is not
     * repeated.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (currentAccount == null) {
            return;
        }

        this.permissions.resolve(requestCode, currentAccount, permissions, grantResults);
        userPrefsFactory.create(currentAccount).setCalendarPermissionAsked(true);
    }

    @Override
    public String gemiusId() {
        return "Mailbox";
    }

    /**
     * Delegates to the message list fragment; this is called from initDrawer, so it needs
     * envelopeListFrag set.
     */
    @Override
    public String selectedFolder() {
        return envelopeListFrag.selectedFolder();
    }

    private void askLogout(Account account) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // The token is read before the user answers and before the account is removed, so
        // deleteToken still has it after removal.
        String token = accountManager.peekAuthToken(account, appConf.getAccountType());

        DialogInterface.OnClickListener handler =
                (DialogInterface dialog, int which) -> {
                    // Only "yes" logs out. It clears notifications and the notification counter,
                    // then removes the account.
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        AccountManager accountManager = AccountManager.get(getContext());

                        clearAllNotifications();
                        new NotificationCounter(getContext()).reset();
                        // From API 22 the removeAccount variant that takes an Activity is used;
                        // older versions use the boolean-future variant with a main-thread
                        // Handler. Both callbacks restart MainActivity in a new task on INBOX,
                        // delete the server token and remove the active user from Prefs.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {

                            Timber.tag(TAG).d("Removing account: " + account);
                            accountManager.removeAccount(account, this,
                                    future -> {
                                        Intent intent =
                                                new Intent(this, MainActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        intent.putExtra(FolderListFragment.Companion.getSELECTED_FOLDER_NAME(),
                                                "INBOX");

                                        deleteToken(token);
                                        prefs.removeActiveUser();
                                        startActivity(intent);

                                    }, null);
                        } else {
                            Timber.tag(TAG).d("Removing account: " + account);
                            accountManager.removeAccount(account, future -> {
                                Intent intent = new Intent(this, MainActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                intent.putExtra(FolderListFragment.Companion.getSELECTED_FOLDER_NAME(), "INBOX");

                                deleteToken(token);
                                prefs.removeActiveUser();
                                startActivity(intent);
                            }, new Handler());
                        }
                    }
                };

        builder.setMessage(R.string.sure_to_logout_current_account)
                .setPositiveButton(R.string.yes, handler)
                .setNegativeButton(R.string.no, handler)
                .show();
    }

    /**
     * Only when AndroidUtils.isPostM() is true: getActiveNotifications needs API 23. cancelAll is
     * called only if at least one notification is showing.
     */
    private void clearAllNotifications() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (AndroidUtils.isPostM()) {
            if (notificationManager.getActiveNotifications().length >= 1) {
                notificationManager.cancelAll();
            }
        }
    }

    /**
     * Builds an Oauth2ApiService against the login endpoint, with Optional.empty() as the second
     * builder argument, and sends the delete asynchronously with enqueue. Success, error codes and
     * failures are only logged, so logout continues regardless of the outcome.
     */
    private void deleteToken(String token) {
        serviceBuilderFactory.create(appConf.getLoginEndPoint(), Optional.empty()).build(Oauth2ApiService.class)
                .deleteToken(token).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    Timber.tag(TAG).d("Deleting token succeeded");
                } else {
                    Timber.tag(TAG).d("Deleting token response code: " + response.code());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Timber.tag(TAG).e("Deleting token failure ", t.getMessage());
            }
        });
    }

    /**
     * Applies only to non-release builds. The first_run flag defaults to true and is written as
     * false before any removal, so the wipe happens once per install's preferences. Each
     * removeAccount call is asynchronous and has no callback.
     */
    private void deleteAllAccountOnFirstRun() {
        if (AndroidUtils.isReleaseBuild()) {
            return;
        }

        SharedPreferences sharedPreferences = getSharedPreferences(Prefs.SHARED_PREFS, MODE_PRIVATE);
        boolean firstRun = sharedPreferences.getBoolean("first_run", true);

        if (firstRun) {
            Timber.tag(TAG).i("Removing all account on first run");

            sharedPreferences.edit().putBoolean("first_run", false).apply();

            AccountManager accountManager = (AccountManager) getSystemService(Context.ACCOUNT_SERVICE);
            for (Account account : accountManager.getAccountsByType(appConf.getAccountType())) {
                Timber.tag(TAG).d("deleteAllAccountOnFirstRun Removing account: " + account);
                accountManager.removeAccount(account, null, null);
            }
        }
    }

    /**
     * Takes the first version constraint, fetched on the IO scheduler with the result delivered on
     * the main thread. An invalid constraint shows a dialog that cannot be cancelled.
     */
    private void checkVersion() {
        subscriptions.add(versionService.constraints().first()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(versionConstraint -> {
                            if (!versionConstraint.isValid()) {
                                new AlertDialog.Builder(this)
                                        .setMessage(R.string.version_outdated)
                                        .setTitle(R.string.version_outdated_title)
                                        .setPositiveButton(R.string.upgrade, (di, in) -> {
                                            String appPackageName = getPackageName();
                                            try {
                                                startActivity(new Intent(Intent.ACTION_VIEW,
                                                        Uri.parse("market://details?id=" + appPackageName)));
                                            } catch (android.content.ActivityNotFoundException anfe) {
                                                startActivity(new Intent(Intent.ACTION_VIEW,
                                                        Uri.parse("https://play.google.com/store/apps/details?id="
                                                                + appPackageName)));
                                            }
                                        })
                                        .setCancelable(false).show();
                            }
                        },

                        throwable -> Log.e(TAG, "Error CheckVersion()", throwable)));
    }
}
