/*
 * Settings screen for turning contact and calendar sync on or off for the app's own account, and
 * for starting contact import or reset jobs and calendar reset jobs. onCreate injects dependencies
 * and then fetches the account asynchronously. Only when the account arrives does initUi wire the
 * views, so every handler relies on the account already being set. Toggle changes go through
 * SyncPermissions: switching on requests a permission, and the final toggle state is set in
 * onRequestPermissionsResult, while switching off reverts at once. Buttons send intents through
 * the inner facade to the contact or calendar service, whose status broadcasts are appended to one
 * shared log view.
 */
package lv.inbox.mailapp.activity.settings;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;

import lv.inbox.auth.SyncPermissions;
import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.R;
import lv.inbox.mailapp.activity.AppStateFragmentActivity;
import lv.inbox.mailapp.activity.main.MainActivity;
import lv.inbox.mailapp.sync.calendar.syncadapter.CalendarManageService;
import lv.inbox.rx.RxBroadcast;

public class SyncManagment extends AppStateFragmentActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

	// Configuration
	private static final String TAG = SyncManagment.class.getName();
	/**
	 * Null until the account fetch succeeds; assigned once in finishCreatingWithAccount before any
	 * view or listener that reads it exists.
	 */
	private Account account;
	private SyncPermissions permissions;

	// Contacts
	private Button resetButton;
	private Button importContactsButton;
	private TextView tvContactImportStatus;
	private ScrollView contactStatusScrollView;
	private ToggleButton contactSyncToogle;

	// Calendars
	private Button resetCalendarsButton;

	private ToggleButton calendarsSyncToogle;
	/**
	 * Created in initUi, so the button handlers that use it can only fire after the account is
	 * known.
	 */
	private SyncManagerServiceFacade managerServiceFacade;

	@Inject
	public void setPermissions(SyncPermissions sp) {
		permissions = sp;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Injection must run before the account fetch below, because authenticationHelper and
		// permissions are filled in here.
		MailAppApplication.getComponent(getContext()).inject(this);
		setContentView(R.layout.sync_managment_layout);

		// Fetch account
		subscriptions.add(authenticationHelper.getAccount(this)
				.subscribe(this::finishCreatingWithAccount, e -> {
					Log.e(TAG, "Got error while fetching account", e);
					// A toast is shown only when the error carries a message; the activity is
					// reloaded to the main screen in either case.
					if (e.getMessage() != null) {
						Toast.makeText(getContext(), "EFrror: " + e.getMessage(), Toast.LENGTH_SHORT).show();
					}

					// On fail to do anything, restart activity
					reloadActivity(new Intent(this, MainActivity.class));
				}));
	}

	/**
	 * Both conditions must hold: automatic sync on, and a syncable state above zero. An unknown
	 * state (negative) or not syncable (zero) counts as disabled.
	 */
	public static boolean isContactSyncEnabled(Account account) {
		return ContentResolver.getSyncAutomatically(account, ContactsContract.AUTHORITY)
				&& ContentResolver.getIsSyncable(account, ContactsContract.AUTHORITY) > 0;
	}

	private void finishCreatingWithAccount(Account account) {
		this.account = account;
		initUi();
	}

	private void initUi() {

		// Configure Action Bar
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDefaultDisplayHomeAsUpEnabled(true);

		managerServiceFacade = new SyncManagerServiceFacade();

		// Listen for contact service broadcast updates
		IntentFilter importFilter = new IntentFilter("lv.inbox.mailapp.activity.settings.ContactManageService.BROADCAST");
		// Each status line is appended with a "-> " prefix and its own newline, and the log is
		// then scrolled to the bottom.
		subscriptions.add(RxBroadcast.fromLocalBroadcast(this, importFilter)
				.subscribe(i -> {
					String status = i.getStringExtra("lv.inbox.mailapp.activity.settings.ContactManageService.STATUS");
					tvContactImportStatus.append("-> " + status + "\n");
					scrollStatusDown();
				}));

		// Listen for calendar service updates
		IntentFilter calendarFilter = new IntentFilter("lv.inbox.mailapp.sync.calendar.syncadapter.CalendarManageService.BROADCAST");
		// Calendar statuses go into the same text view as contact statuses, so both services share
		// one log.
		subscriptions.add(RxBroadcast.fromLocalBroadcast(this, calendarFilter)
				.subscribe(i -> {
					String status = i.getStringExtra("lv.inbox.mailapp.sync.calendar.syncadapter.CalendarManageService.STATUS");
					tvContactImportStatus.append("-> " + status + "\n");
					scrollStatusDown();
				}));

		contactStatusScrollView = findViewById(R.id.contact_manage_status_scroll);
		tvContactImportStatus = findViewById(R.id.tvContactImportStatus);
		importContactsButton = findViewById(R.id.button_contacts_import);
		resetButton = findViewById(R.id.button_contacts_reset);

		contactSyncToogle = findViewById(R.id.contact_sync_toogle);
		// The initial state is set before the listener is attached, so restoring it does not
		// trigger a permission request.
		contactSyncToogle.setChecked(isContactSyncEnabled(account));
		contactSyncToogle.setOnCheckedChangeListener((b, val) -> {
			// 1 = contacts permission request
			if (val) {
				// The toggle is not confirmed here; onRequestPermissionsResult sets it from the
				// outcome of resolve.
				permissions.ask(1, this);
			} else {
				permissions.revert(1, account);
				contactSyncToogle.setChecked(val);
			}
		});

		resetButton.setOnClickListener(v -> askResetRemoteOrLocal());
		importContactsButton.setOnClickListener(v -> selectAccountToImportFrom());
		resetCalendarsButton = findViewById(R.id.button_calendars_reset);
		resetCalendarsButton.setOnClickListener(v -> managerServiceFacade.resetCalendars(account));
		calendarsSyncToogle = findViewById(R.id.calendars_sync_toogle);
		// Same test as isContactSyncEnabled, but against the calendar authority.
		calendarsSyncToogle.setChecked(ContentResolver.getSyncAutomatically(account, CalendarContract.AUTHORITY)
				&& ContentResolver.getIsSyncable(account, CalendarContract.AUTHORITY) > 0);
		calendarsSyncToogle.setOnCheckedChangeListener((b, val) -> {
			// 2 = calendar permission request
			if (val) {
				permissions.ask(2, this);
			} else {
				permissions.revert(2, account);
				calendarsSyncToogle.setChecked(val);
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	// Misc actions
	private void scrollStatusDown() {
		// Posting defers the scroll until the appended text has been laid out; scrolling at once
		// would use the old content height.
		contactStatusScrollView.post(() -> {
			contactStatusScrollView.fullScroll(View.FOCUS_DOWN);
		});
	}

	private void askResetRemoteOrLocal() {
		AlertDialog.Builder builder = new AlertDialog.Builder(SyncManagment.this);
		builder.setCancelable(true);
		builder.setTitle("Reset remote or local");
		String[] choices = {"Reset Local", "Reset Remote"};
		// A mutable holder that the dialog lambdas can capture. It starts at 0 to match the
		// preselected "Reset Local" item.
		AtomicInteger selectedChoice = new AtomicInteger(0);
		builder.setSingleChoiceItems(choices, 0, (di, i) -> {
			selectedChoice.set(i);
		});
		builder.setPositiveButton(R.string.ok, (di, i) -> {
			// Index 0 calls resetLocal and index 1 calls resetRemote, following the order of the
			// choices array.
			switch (selectedChoice.get()) {
				case 0:
					managerServiceFacade.resetLocal(account);
					break; // local
				case 1:
					managerServiceFacade.resetRemote(account);
					break; // remote
			}
		});
		builder.setNegativeButton(R.string.cancel, (di, i) -> {
			// Do nothing
		});
		// This overrides the earlier setCancelable(true), so the dialog closes only through its
		// buttons.
		builder.setCancelable(false);
		builder.show();
	}

	private void selectAccountToImportFrom() {
		AccountManager am = AccountManager.get(this);
		Account[] accounts = am.getAccounts();

		final List<Account> accountsToDisplay = new ArrayList<>();
		final List<String> accountDisplayNames = new ArrayList<>();
		for (Account acc : accounts) {
			// Skips only an account whose name and type both match the current one; an account
			// with the same name but another type is still listed.
			if (!acc.name.equals(account.name) || !acc.type.equals(account.type)) {
				accountsToDisplay.add(acc);
				accountDisplayNames.add(acc.name + " (" + acc.type + ")");
			}
		}
		// A null entry is added last to stand for "Local Phone". The two lists stay parallel, so
		// dialog index i maps to accountsToDisplay.get(i). For example, with two other accounts,
		// indices 0 and 1 are those accounts and index 2 is null.
		accountsToDisplay.add(null);
		accountDisplayNames.add("Local Phone");

		AlertDialog.Builder builder = new AlertDialog.Builder(SyncManagment.this);
		builder.setTitle("Select to import from");

		// Holds the checked dialog indices. Being a HashSet, its iteration order need not match
		// the dialog order.
		final Set<Integer> mSelectedItems = new HashSet<>();


		builder.setMultiChoiceItems(accountDisplayNames.toArray(new String[accountDisplayNames.size()])
				, null, (di, item, isSelected) -> {
					if (isSelected) {
						mSelectedItems.add(item);
					} else if (mSelectedItems.contains(item)) {
						mSelectedItems.remove(item);
					}
				});
		// Pressing OK with nothing checked still starts an import, with an empty source array.
		builder.setPositiveButton(R.string.ok, (di, i) -> importFromSelectedAccounts(mSelectedItems, accountsToDisplay, di, i));
		builder.setNegativeButton(R.string.cancel, (di, i) -> {
		});
		builder.show();

	}

	private void importFromSelectedAccounts(Set<Integer> selectedItems, List<Account> accountsToDisplay, DialogInterface di, int i) {
		// Turns the indices into accounts, in set iteration order; the array may contain null for
		// the local phone entry.
		Account[] selectedAccounts = new Account[selectedItems.size()];
		int ix = 0;
		for (Integer item : selectedItems) {
			selectedAccounts[ix] = accountsToDisplay.get(item);
			ix++;
		}
		managerServiceFacade.importFrom(account, selectedAccounts);
	}

    /*
	Callbacks
	 */

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// When resolve returns false for a toggle the user just switched on, setChecked(false)
		// changes its state. This fires the toggle's listener, which then calls permissions.revert
		// for the same request code.
		boolean allow = this.permissions.resolve(requestCode, account, permissions, grantResults);
		switch (requestCode) {
			case 1:
				contactSyncToogle.setChecked(allow);
				break;
			case 2:
				calendarsSyncToogle.setChecked(allow);
				break;
		}
	}

	@Override
	public String gemiusId() {
		return "Sync Management";
	}

	/*
	Sub helpers
	 */

	public class SyncManagerServiceFacade {

		/**
		 * Private, so only the enclosing activity creates it (in initUi).
		 */
		private SyncManagerServiceFacade() {
		}

		public void resetLocal(Account account) {
			Intent importIntent = new Intent(SyncManagment.this, ContactManageService.class);
			importIntent.setAction("action_clear_local");
			// Reset requests carry only the target account, under the same key that the import
			// uses for its destination.
			importIntent.putExtra("key_import_to", account);
			startService(importIntent);
		}

		public void resetRemote(Account account) {
			Intent importIntent = new Intent(SyncManagment.this, ContactManageService.class);
			importIntent.setAction("action_clear_remote");
			importIntent.putExtra("key_import_to", account);
			startService(importIntent);
		}

		public void importFrom(Account account, Account[] fromWhatAccounts) {
			Intent importIntent = new Intent(SyncManagment.this, ContactManageService.class);
			importIntent.setAction("action_import");
			// The source array may include null, which stands for the local phone entry.
			importIntent.putExtra("key_import_from", fromWhatAccounts);
			importIntent.putExtra("key_import_to", account);
			startService(importIntent);
		}

		public void resetCalendars(Account account) {
			Intent importIntent = new Intent(SyncManagment.this, CalendarManageService.class);
			importIntent.setAction("action_reset");
			// The calendar service reads the account under "account", not under the contact
			// service's keys.
			importIntent.putExtra("account", account);
			startService(importIntent);
		}
	}

}
