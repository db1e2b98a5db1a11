/*
 * Lets the user pick a mail account and one of its folders for a home-screen app widget, then
 * saves both under that widget's id and refreshes the widget. onCreate reads the widget id from
 * the launching intent, wires the two spinners and fills the account spinner from AccountManager.
 * Choosing an account loads that account's folder names into the folder spinner through
 * FolderRepository. The OK button saves the choice via WidgetConf, returns RESULT_OK with the
 * widget id, asks InboxAppWidgetProvider to redraw and closes. WidgetConf is the
 * shared-preferences store that other code can read back by widget id.
 */
package lv.inbox.mailapp.activity.widget;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.lifecycle.Observer;

import java.util.List;

import javax.inject.Inject;

import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.R;
import lv.inbox.mailapp.activity.AppStateFragmentActivity;
import lv.inbox.mailapp.util.AndroidUtils;
import lv.inbox.mailapp.util.Prefs;
import lv.inbox.v2.folders.data.FolderRepository;

public class WidgetConfigurationActivity extends AppStateFragmentActivity {

    private static final String TAG = WidgetConfigurationActivity.class.getName();

    // Widget ID
    private int addId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private Button okBtn;
    private Spinner accountSpinner;
    private ArrayAdapter<String> accountSpinnerAdapter;
    /**
     * Latest account and folder picked in the spinners; both stay null until a spinner reports a
     * selection, and the OK button will not go on while either is null.
     */
    private String selectedAccount;
    private String selectedFolder;
    private ArrayAdapter<String> folderArrayAdapter;
    private Spinner folderSpinner;

    /**
     * Per-widget settings store in which each value lives under a key of the form widgetId.suffix,
     * so widget 7 keeps its account under "7.account" and its folder under "7.mailbox", and two
     * widgets never share a key.
     */
    public static class WidgetConf {
        private static final String MAILBOX = "mailbox";

        private static final String ACCOUNT = "account";

        private final Context context;
        private final int widgetId;
        private SharedPreferences _prefs;

        public WidgetConf(int widgetId, Context context) {
            this.context = context;
            this.widgetId = widgetId;
        }

        private String getKey(String suffix) {
            return widgetId + "." + suffix;
        }

        public WidgetConf setAccount(String account) {
            // commit() writes synchronously, so the value is stored before the caller goes on to
            // refresh the widget.
            getPrefs().edit().putString(getKey(ACCOUNT), account).commit();
            return this;
        }

        public String getAccount() {
            // Returns null when nothing has been saved for this widget id.
            return getPrefs().getString(getKey(ACCOUNT), null);
        }

        public WidgetConf setMailbox(String mailbox) {
            getPrefs().edit().putString(getKey(MAILBOX), mailbox).commit();
            return this;
        }

        public String getMailbox() {
            return getPrefs().getString(getKey(MAILBOX), null);
        }

        /**
         * Opens the preferences file on first use and caches it; the file is named after the
         * activity's simple class name, so every WidgetConf instance uses the same file.
         */
        private SharedPreferences getPrefs() {
            if (_prefs == null) {
                // Outside pre-Honeycomb platforms the file is opened with MODE_MULTI_PROCESS,
                // which makes the platform reload it when another process has changed it;
                // otherwise MODE_PRIVATE is used.
                if (!AndroidUtils.isPreHoneyComb()) {
                    _prefs = context.getSharedPreferences(WidgetConfigurationActivity.class.getSimpleName(), Context.MODE_MULTI_PROCESS);
                } else{
                    _prefs = context.getSharedPreferences(WidgetConfigurationActivity.class.getSimpleName(), Context.MODE_PRIVATE);
                }
            }
            return _prefs;
        }
    }

    @Inject
    public FolderRepository folderRepository;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection has to run before anything reads folderRepository or the inherited appConf,
        // which loadAccounts uses at the end of onCreate.
        MailAppApplication.getComponent(this).inject(this);
        setContentView(R.layout.widget_configuration_layout);
        accountSpinner = (Spinner)findViewById(R.id.spinner_account_selector);
        folderSpinner = (Spinner) findViewById(R.id.spinner_folder);
        // Cancel the configuration if no valid widget id was passed in
		final Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// The widget host passes the widget id under EXTRA_APPWIDGET_ID; with no extras, or no
			// such key, addId stays INVALID_APPWIDGET_ID.
			addId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
		}
        
        // A RESULT_CANCELED result tells the widget host not to place the widget.
        if (addId == AppWidgetManager.INVALID_APPWIDGET_ID) {
        	Log.e(TAG, "INVALID_APPWIDGET_ID");
        	setResult(RESULT_CANCELED);
        	finish();
        }

        okBtn = (Button)findViewById(R.id.button_ok);
        okBtn.setOnClickListener(view -> {

            // Set OK result and get out
            if (selectedAccount == null || selectedFolder == null) {
                Toast.makeText(getContext(), R.string.select_account,
                        Toast.LENGTH_SHORT).show();
                return;
            }
            Intent resultValue = new Intent();
            // The result intent carries the same widget id so the host can match the result to the
            // widget being configured.
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    addId);
            setResult(RESULT_OK, resultValue);
            // Settings are committed before the refresh below, so a redraw that reads WidgetConf
            // for this id sees the new choice.
            new WidgetConf(addId, getContext()).setAccount(selectedAccount).setMailbox(selectedFolder);

            // Refresh the widget before exiting
            AppWidgetManager appWidgetManager = AppWidgetManager
                    .getInstance(getContext());
            InboxAppWidgetProvider.updateAppWidget(getContext(), appWidgetManager,
                    addId);

            finish();
        });
        folderArrayAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item);
        folderSpinner.setAdapter(folderArrayAdapter);

        folderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {


            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Stores the folder name exactly as the repository listed it; this is the value
                // saved as the widget's mailbox.
                selectedFolder = folderArrayAdapter.getItem(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
		accountSpinnerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
		accountSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        accountSpinner.setAdapter(accountSpinnerAdapter);

        accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Records the account and reloads its folder list; selectedFolder keeps its
                // earlier value until the folder spinner reports a new selection.
                String selectedAccount = accountSpinnerAdapter.getItem(position);
                WidgetConfigurationActivity.this.selectedAccount = selectedAccount;
                loadFolderListForAccount(selectedAccount);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        loadAccounts();
    }

    private void loadFolderListForAccount(String account) {
        Bundle bundle = new Bundle();
        bundle.putString(Prefs.ACTIVE_USER, account);
        // The returned observable is tied to this activity's lifecycle, and each emission clears
        // the adapter and replaces the whole folder list.
        folderRepository.listFor(account).observe(this, new Observer<List<String>>() {

            @Override
            public void onChanged(List<String> strings) {
                folderArrayAdapter.clear();
                folderArrayAdapter.addAll(strings);
            }
        });
    }

    private void loadAccounts() {
        AccountManager mgr = AccountManager.get(this);
        // Only accounts of the type named by appConf are listed; with none, the user gets a
        // message and the activity closes before any spinner is filled.
        Account[] accounts = mgr.getAccountsByType(appConf.getAccountType());
        if (accounts.length < 1) {
            Toast.makeText(this, R.string.no_accounts_found, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        for (Account account : accounts) {
            // The adapter holds account names, and these names are what the OK button saves as the
            // widget's account.
            accountSpinnerAdapter.add(account.name);
        }
    }

    @Override
    public String gemiusId() {
        return "Widget Configuration";
    }

}
