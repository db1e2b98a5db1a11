/*
 * Shows the raw source of one message fetched from the mail API. onCreate reads the folder,
 * message uid and account name from the intent and then starts loadMessageSource. That method
 * builds a service whose responses arrive as plain Strings, shows a loading overlay, fetches on an
 * io thread and updates views on the main thread. Text longer than 64000 characters is cut before
 * it goes into the TextView, and on failure a fixed message is shown instead. The subscription is
 * kept in the inherited subscriptions container.
 */
package lv.inbox.mailapp.activity.message;

import android.accounts.Account;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.widget.TextView;

import com.github.dmstocking.optional.java.util.Optional;

import javax.inject.Inject;

import lv.inbox.auth.AuthenticationHelper;
import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.R;
import lv.inbox.mailapp.activity.AppStateFragmentActivity;
import lv.inbox.mailapp.rest.retrofit.MailApiService;
import lv.inbox.mailapp.rest.retrofit.ServiceBuilder;
import lv.inbox.mailapp.util.Prefs;
import lv.inbox.mailapp.widget.FullScreenLoadingProgress;

import retrofit2.converter.scalars.ScalarsConverterFactory;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class MessageSourceActivity extends AppStateFragmentActivity {

    private static final String TAG = "MessageSourceActivity";

    @Inject
    public ServiceBuilder.Factory serviceBuilderFactory;

    private String folder;
    private long msguid;
    private FullScreenLoadingProgress loading;
    private TextView messageSource;
    private Account account;

    @Inject
    public AuthenticationHelper authenticationHelper;

    @Override
    public void onDestroy(){
      super.onDestroy();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection must run first, because serviceBuilderFactory and the inherited appConf are
        // used later in onCreate and in loadMessageSource.
        MailAppApplication.getComponent(this).inject(this);
        setContentView(R.layout.message_source_layout);
        messageSource = findViewById(R.id.message_source);
        messageSource.setBackgroundColor(getThemedBackground());
        loading = new FullScreenLoadingProgress(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Intent intent = getIntent();
        folder = intent.getStringExtra("FOLDER_KEY");
        // Becomes 0 when the extra is missing.
        msguid = intent.getLongExtra("MSGUID_KEY", 0);
        // The name comes from the Prefs.ACTIVE_USER extra and the type from config, so the caller
        // must supply that extra.
        account = new Account(
              intent.getStringExtra(Prefs.ACTIVE_USER),
              appConf.getAccountType()
              );
        loadMessageSource();
    }

    private void loadMessageSource() {
        // ScalarsConverterFactory makes messageEml deliver the response body as a String instead
        // of a parsed model.
        MailApiService service = serviceBuilderFactory.create(appConf.getMapiEndpoint(),Optional.of(account))
                .setConverterFactory(ScalarsConverterFactory.create())
                .build(MailApiService.class);
        loading.show();
        // The request runs on an io thread, but results come back on the main thread because the
        // handlers touch views.
        subscriptions.add(service.messageEml(account.name, folder, msguid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        s -> {
                            messageSource.setText(cutoff(s));
                            loading.hide();
                        },
                        e -> {
                            Log.e(TAG, "Failed tp retreive message source", e);
                            messageSource.setText("Failed to fetch message source");
                            loading.hide();
                        },
                        () -> loading.hide())
        );
    }

    /**
     * A 70000-character source returns its first 64000 characters, and one of exactly 64000 is
     * returned unchanged.
     */
    private String cutoff(String s){
      if(s.length() <= 64000)
        return s;

      return s.substring(0, 64000);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
      // The action bar's Up button closes this screen, and every other item goes to the base
      // class.
      switch(item.getItemId())
      {
        case android.R.id.home:
          finish();
          return true;
      }
      return super.onOptionsItemSelected(item);
    }


    @Override
    public String gemiusId() {
      return "Message Source View";
    }


    /**
     * Resolves the theme's colorBackground, following references, and returns the packed color
     * from data; onCreate uses it as the text view's background.
     */
    @Override
    public int getThemedBackground() {
      TypedValue themeIsLight = new TypedValue();
      getTheme().resolveAttribute(android.R.attr.colorBackground, themeIsLight, true);
      return themeIsLight.data;
    }
}
