/*
 * Lets a signed-in user write a feedback message, attach files, and mail it with a logcat dump to
 * a configured feedback address. onCreate resolves the account from an intent extra and sets up
 * two listeners: a TextWatcher that toggles the Send menu item, and a DataSetObserver that redraws
 * the attachment row whenever fileListAdapter changes. Picked files come back through
 * onActivityResult, are turned into ComposeAttachment objects by uriToAttachment, and are added to
 * the adapter. send() gathers those attachments plus the log dump, builds a request with
 * MailerRequestBuilder, and posts it on an IO thread, finishing the activity on success.
 */
package lv.inbox.mailapp.activity.settings;

import android.accounts.Account;
import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.mail.inbox.InternetAddress;

import lv.inbox.auth.AuthenticationHelper;
import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.R;
import lv.inbox.mailapp.activity.AppStateFragmentActivity;
import lv.inbox.mailapp.activity.compose.FileListAdapter;
import lv.inbox.mailapp.activity.outbox.service.MediaContentResolver;
import lv.inbox.mailapp.rest.model.ComposeAttachment;
import lv.inbox.mailapp.rest.model.IsFileComposeAttachmentAdapter;
import lv.inbox.mailapp.rest.retrofit.MailerApiService;
import lv.inbox.mailapp.rest.retrofit.MailerRequestBuilder;
import lv.inbox.mailapp.util.AndroidUtils;
import lv.inbox.mailapp.util.Prefs;
import lv.inbox.mailapp.widget.FullScreenLoadingProgress;
import lv.inbox.mailapp.widget.TimedFeedbackRequester;

import okhttp3.RequestBody;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SendFeedbackActivity extends AppStateFragmentActivity {

   /**
    * Used both when launching the file picker and when routing its result in onActivityResult.
    */
   private static final int REQUEST_CODE_PICK_FILE = 2;
   private static final String TAG = "SendFeedbackActivity";
   private EditText feedbackCompose;
   private Account account;
   private LinearLayout attachmentContainer;
   private FileListAdapter fileListAdapter;
   private FullScreenLoadingProgress loader;
   /**
    * Stays null until onPrepareOptionsMenu runs, which is why the text watcher checks for null
    * before touching it.
    */
   private MenuItem sendMenuItem;
   /**
    * Both injected fields are null until the inject call in onCreate has run.
    */
   @Inject
   public AuthenticationHelper authenticationHelper;
   @Inject
   public MailerApiService.Factory mailerApiServiceFactory;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Injection must come before the next lines, because appConf is an inherited field set by
      // this same call.
      MailAppApplication.getComponent(this).inject(this);

      // If the extra is absent, the account name is null, and getFeedbackMessage reports it as
      // "N/A".
      String defaultAccountName = getIntent().getStringExtra(Prefs.ACTIVE_USER);
      account = new Account(defaultAccountName, appConf.getAccountType());

      setContentView(R.layout.feedback_layout);

      ActionBar actionbar = getSupportActionBar();
      actionbar.setDisplayHomeAsUpEnabled(true);
      actionbar.setDefaultDisplayHomeAsUpEnabled(true);

      loader = new FullScreenLoadingProgress(this);

      feedbackCompose = (EditText) findViewById(R.id.feedback_compose);
      feedbackCompose.addTextChangedListener(new TextWatcher() {
         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after) {
         }

         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count) {
         }

         @Override
         public void afterTextChanged(Editable s) {
            // Text can change before the menu exists; the watcher does nothing in that case.
            if (sendMenuItem == null) {
               return;
            }

            // Send is enabled only while the body is non-empty, so clearing the text disables it
            // again.
            if (s.length() > 0) {
               sendMenuItem.setEnabled(true);
            } else {
               sendMenuItem.setEnabled(false);
            }
         }
      });
      attachmentContainer = (LinearLayout) findViewById(R.id.compose_attachment_container);
      fileListAdapter = new FileListAdapter(this, R.layout.message_view_attachment_item);
      // On every change the observer removes all views and adds one view per adapter item. For
      // example, after the second of three files is removed, two views are re-added.
      fileListAdapter.registerDataSetObserver(new DataSetObserver() {
         @Override
         public void onChanged() {
            super.onChanged();

            attachmentContainer.removeAllViews();
            int size = fileListAdapter.getCount();
            for (int o = 0; o < size; o++) {
               View fileView = fileListAdapter.getView(o, null, null);
               attachmentContainer.addView(fileView);
               // The position is copied into a final local so the lambda can capture it. The item
               // is fetched by that position when the click happens.
               final int index = o;
               fileView.setOnClickListener(v -> chooseActionForSelectedFile(fileListAdapter.getItem(index)));
            }
         }

         @Override
         public void onInvalidated() {
            super.onInvalidated();

            attachmentContainer.removeAllViews();
         }
      });

      setTitle(R.string.send_feedback);
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      // Keeps a handle on the Send item so the text watcher and send() can toggle it. It is reset
      // to disabled each time the menu is prepared.
      sendMenuItem = menu.findItem(R.id.feedback_send);
      sendMenuItem.setEnabled(false);
      return true; // Return true so the menu gets displayed.
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()) {
         case android.R.id.home:
            finish();
            return true;
         // Breaks instead of returning, so the event also reaches the superclass handler after the
         // picker is launched.
         case R.id.compose_add_attachment:
            addAttachment();
            break;
         case R.id.feedback_send:
            // Disabled before sending so that a second tap cannot start a duplicate request while
            // the first is pending.
            sendMenuItem = item;
            sendMenuItem.setEnabled(false);
            send();
            return true;
      }

      return super.onOptionsItemSelected(item);
   }

   /**
    * Offers a chooser for any openable content type; the picked data comes back to
    * onActivityResult under REQUEST_CODE_PICK_FILE.
    */
   private void addAttachment() {
      Intent in = new Intent(Intent.ACTION_GET_CONTENT);
      in.addCategory(Intent.CATEGORY_OPENABLE);
      in.setType("*/*");

      startActivityForResult(Intent.createChooser(in, null), REQUEST_CODE_PICK_FILE);
   }

   /**
    * The positive button removes the attachment; the negative button just closes the dialog.
    */
   private void chooseActionForSelectedFile(final ComposeAttachment file) {
      final AlertDialog.Builder builder = new AlertDialog.Builder(this);

      builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
      });

      builder.setPositiveButton(R.string.delete, (dialog, which) -> removementFileClicked(file));
      builder.setMessage(R.string.choose_your_action);
      builder.show();
   }

   /**
    * notifyDataSetChanged fires the observer set up in onCreate, which rebuilds the attachment row
    * without the removed file.
    */
   public void removementFileClicked(ComposeAttachment mimePart) {
      fileListAdapter.remove(mimePart);
      fileListAdapter.notifyDataSetChanged();
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.feedback_menu, menu);
      return true;
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent result) {
      // Cancelled picks and results with no data are ignored.
      if (resultCode != RESULT_OK) {
         return;
      }
      if (result == null) {
         return;
      }
      switch (requestCode) {
         case REQUEST_CODE_PICK_FILE:
            addAttachmentsFromResultIntent(result);
      }

   }

   @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
   private void addAttachmentsFromResultIntent(Intent result) {
      // On newer platforms a multi-selection arrives as ClipData. If it is present, every item
      // with a URI is added and getData() is not consulted. Otherwise the code falls back to the
      // single URI from getData().
      if (AndroidUtils.isPostKitKat()) {
         ClipData clipData = result.getClipData(); // Method for Multi Select
         if (clipData != null) {
            int size = clipData.getItemCount();
            for (int i = 0; i < size; i++) {
               ClipData.Item item = clipData.getItemAt(i);
               Uri uri = item.getUri();
               if (uri != null) {
                  addSelectedFileToView(uri);
               }
            }
            return;
         }
      }

      Uri pickedImage = result.getData();  // Single Select Method
      if (pickedImage != null) {
         addSelectedFileToView(pickedImage);
      }
   }


   /**
    * A URI that converts to null is skipped without notice; exceptions are only logged, so the
    * user sees nothing.
    */
   private void addSelectedFileToView(Uri data) {
      try {
         ComposeAttachment mp = uriToAttachment(data);
         if (mp != null) {
            fileListAdapter.add(mp);
            fileListAdapter.notifyDataSetChanged();
         }
      } catch (Exception e) {
         Log.e(TAG, e.getMessage(), e);
      }
   }


   /**
    * Handles the content and file schemes; any other scheme, or any exception (including a URI
    * with no scheme), gives null. For content URIs, the name is the last path segment of the
    * resolved path, or null if the path cannot be resolved. The MIME type comes from the content
    * resolver. For file URIs, name, length and MIME type come from the File itself. The input
    * stream opened here is handed to the returned attachment.
    */
   private ComposeAttachment uriToAttachment(Uri uri) {
      try {
         if (uri.getScheme().equals("content")) {
            // Stays -1 to mark an unknown size if the asset descriptor cannot be opened.
            long size = -1;
            String resolvedPath = MediaContentResolver.getPath(getContext(), uri);
            Uri jpegPath = resolvedPath != null ? Uri.parse(resolvedPath) : null;
            String path = jpegPath != null ? jpegPath.getLastPathSegment() : null;
            try {
               AssetFileDescriptor fd = getContext().getContentResolver().openAssetFileDescriptor(uri, "r");
               size = fd.getLength();
               fd.close();
            } catch (Exception e) {
               Log.e(TAG, e.getMessage(), e);
            }
            InputStream is = getContext().getContentResolver().openInputStream(uri);
            String mimeType = getContext().getContentResolver().getType(uri);
            return new IsFileComposeAttachmentAdapter(is, path, size, mimeType, uri);

         } else if (uri.getScheme().equals("file")) {

            String path = uri.getPath();
            File file = new File(path);
            FileInputStream fis = new FileInputStream(file);
            return new IsFileComposeAttachmentAdapter(fis, file.getName(), file.length(),
                  IsFileComposeAttachmentAdapter.getMimeTypeOfFile(file), Uri.parse(path));
         } else {
            Log.e(TAG, "Invalid schema recieved: " + uri.getScheme());
            return null;
         }
      } catch (Exception ex) {
         Log.e(TAG, ex.getMessage(), ex);
         return null;
      }
   }

   /**
    * Sending needs body text or at least one attachment, so empty text with one file is accepted.
    * With both empty, a toast is shown and Send is re-enabled so the user can try again.
    */
   private void send() {
      int files = fileListAdapter.getCount();
      if (feedbackCompose.getText().length() == 0 && files == 0) {
         Toast.makeText(this, R.string.message_body_cannot_be_empty, Toast.LENGTH_LONG).show();
         sendMenuItem.setEnabled(true);
         return;
      }

      List<ComposeAttachment> attachments = new LinkedList<>();
      for (int i = 0; i < files; i++) {
         attachments.add(fileListAdapter.getItem(i));
      }

      try {
         // A failed log dump is only logged; the feedback is still sent, just without adb.log.
         File dumpTxt = dumpLogcat();
         FileInputStream fis = new FileInputStream(dumpTxt);
         IsFileComposeAttachmentAdapter adb = new IsFileComposeAttachmentAdapter(fis, "adb.log", dumpTxt.length(), "plain/text", Uri.parse(dumpTxt.toString()));
         attachments.add(adb);
      } catch (Exception e) {
         Log.e(TAG, "error while dumping adb", e);
      }

      MailerRequestBuilder requestBuilder = new MailerRequestBuilder();
      try {
         // Stays 0 if the package lookup fails, so the subject then ends with ", 0".
         int versionCode = 0;
         try {
            PackageInfo info = getPackageManager().getPackageInfo(getApplicationInfo().packageName, PackageManager.GET_CONFIGURATIONS);
            versionCode = info.versionCode;
         } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
         }
         // Only tells pre-ICS from later devices. For example, the subject becomes the configured
         // subject followed by ", AndroidBuild: PostICS, 57" for version code 57.
         String manufacturer = AndroidUtils.isPreICS() ? "PreICS" : "PostICS";

         // The only recipient is the configured feedback address; cc and bcc are empty. The body
         // is the HTML built by getFeedbackMessage, and the attachments include the log dump when
         // it succeeded.
         requestBuilder.prepareMessage(null, new InternetAddress[]{new InternetAddress(appConf.getFeedbackEmail())},
               new InternetAddress[]{}, new InternetAddress[]{},
               appConf.getFeedbackSubject() + ", AndroidBuild: " + manufacturer + ", " + versionCode, getFeedbackMessage(),
               attachments.toArray(new ComposeAttachment[attachments.size()]));

         MailerApiService mailerApiService = mailerApiServiceFactory.create(account);
         RequestBody message = requestBuilder.build();

         loader.show();
         // doOnNext turns a non-successful HTTP response into an error, so status 500 reaches the
         // error handler as "Http status 500" instead of the success path. The request runs on the
         // IO scheduler, and the callbacks run on the main thread so they can touch views.
         subscriptions.add(mailerApiService.send(message)
               .doOnNext(r -> { if (!r.isSuccessful()) throw new RuntimeException("Http status " + r.code()); })
               .subscribeOn(Schedulers.io())
               .observeOn(AndroidSchedulers.mainThread())
               .subscribe(m -> {
                  // Records that feedback was sent, then closes the screen.
                  new TimedFeedbackRequester(SendFeedbackActivity.this).setFeedbackHasBeenSent();
                  finish();
               },
                     e -> {
                        // Shows the failure reason and hides the loader.
                        Log.e(TAG, "Failed to send message: ", e);
                        Toast.makeText(this, getContext().getString(R.string.message_send_failed) + e.getMessage(), Toast.LENGTH_LONG).show();
                        loader.hide();
                     },
                     () -> loader.hide()));

      } catch (Exception e) {
         // Reached when building the request fails, for example on an invalid feedback address;
         // Send is re-enabled so the user can retry.
         Log.e(TAG, "Failed to send feedback message", e);
         sendMenuItem.setEnabled(true);
      }
   }

   /**
    * The device info map is rendered with its toString, giving text like {KEY=value, ...}. The
    * account name and client id are added to that map first, and the user's text follows it.
    */
   private String getFeedbackMessage() {
      String message = feedbackCompose.getText().toString();

      String accountName = account.name;
      if (accountName == null) {
         accountName = "N/A";
      }

      String clientID = AndroidUtils.getId(getContext());
      Map<String, String> deviceInfo = AndroidUtils.getDeviceInfo();
      deviceInfo.put("ACCOUNT", accountName);
      deviceInfo.put("CLIENT_ID", clientID);

      return "<b>Device Data:</b><br />"
            + deviceInfo.toString()
            + "<br /><br /><b>User message:</b><br />"
            + message;
   }

   @Override
   public String gemiusId() {
      return "Feedback";
   }

   /**
    * Runs logcat with -d, which dumps the current log and exits, writing to app.log in the app's
    * external files directory. Any earlier file is deleted first so the file holds only this dump.
    * waitFor blocks the calling thread, which here is the one running send(), until logcat exits.
    */
   private File dumpLogcat() throws IOException, InterruptedException {
      File external = getContext().getExternalFilesDir(null);
      File x = new File(external, "app.log");
      if (x.exists()) {
         x.delete();
      }
      Runtime.getRuntime().exec("/system/bin/logcat -d -f " + x.toString()).waitFor();
      return x;
   }

}
