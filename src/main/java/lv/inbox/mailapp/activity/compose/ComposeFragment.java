/*
 * A mail compose screen that fills recipient token fields, a rich HTML body editor and an
 * attachment list from the launching intent, then hands the finished message to
 * MessageQueueingTask and closes the activity. onCreateView inflates the layout and calls
 * prepareView. prepareView first switches on the COMPOSE_ACTION extra (reply, reply all, forward,
 * continue a draft, or a new message) and then on the intent action (share, mailto, view). Steps
 * that need a runtime permission pass a request code to askPermissionOn, and a grant continues in
 * onPermissionGranted. Fields such as messageRef, action, queueId, personalFrom and addrsToSave
 * carry state between these asynchronous steps. Sending runs send, then actualSend, and then asks
 * for WRITE_CONTACTS so that the recipients can be stored as local contacts.
 */
package lv.inbox.mailapp.activity.compose;

import android.Manifest;
import android.accounts.Account;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.github.dmstocking.optional.java.util.Optional;
import com.tokenautocomplete.TokenCompleteTextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.inject.Inject;
import javax.mail.inbox.Address;
import javax.mail.inbox.AddressException;
import javax.mail.inbox.InternetAddress;

import jp.wasabeef.richeditor.RichEditor;

import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.R;
import lv.inbox.mailapp.activity.PermissionGranted;
import lv.inbox.mailapp.activity.contact.ContactsPickerActivity;
import lv.inbox.mailapp.activity.message.MessageFragment;
import lv.inbox.mailapp.activity.outbox.MessageQueueFragment;
import lv.inbox.mailapp.activity.outbox.service.MessageQueueingTask;
import lv.inbox.mailapp.dal.contact.ContactDataSource;
import lv.inbox.mailapp.rest.model.Attachment;
import lv.inbox.mailapp.rest.model.AttachmentRefAdapter;
import lv.inbox.mailapp.rest.model.ComposeAttachment;
import lv.inbox.mailapp.rest.model.Contact;
import lv.inbox.mailapp.rest.model.EmailAddress;
import lv.inbox.mailapp.rest.model.Envelope;
import lv.inbox.mailapp.rest.model.IsFileComposeAttachmentAdapter;
import lv.inbox.mailapp.rest.model.Message;
import lv.inbox.mailapp.rest.retrofit.IdentityApiService;
import lv.inbox.mailapp.rest.retrofit.MailApiService;
import lv.inbox.mailapp.rest.retrofit.ServiceBuilder;
import lv.inbox.mailapp.sync.contacts.ContactBuilder;
import lv.inbox.mailapp.sync.contacts.LocalAddressBook;
import lv.inbox.mailapp.sync.contacts.LocalStorageException;
import lv.inbox.mailapp.util.AndroidUtils;
import lv.inbox.mailapp.util.MailTo;
import lv.inbox.mailapp.util.Prefs;
import lv.inbox.mailapp.util.StringUtils;
import lv.inbox.mailapp.widget.FullScreenLoadingProgress;
import lv.inbox.mailapp.widget.InboxFragment;
import lv.inbox.v2.folders.data.FolderSync;

import org.unbescape.html.HtmlEscape;
import org.unbescape.html.HtmlEscapeLevel;
import org.unbescape.html.HtmlEscapeType;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ComposeFragment extends InboxFragment implements ComposeActivity.BackPressListener, DateTimePickerDialog.DateTimeDialogListener, PermissionGranted {
    /**
     * Permission request codes that onPermissionGranted maps to follow-up steps. The value 2 is
     * also used by REQUEST_CODE_PICK_FILE. Permission results and activity results arrive through
     * different callbacks, so the two groups do not collide.
     */
    public static final int MY_PERMISSIONS_REQUEST_ACCESS_ATTACHS = 2;
    public static final int MY_PERMISSIONS_REQUEST_CONTACT_PICK_TO = 3;
    public static final int MY_PERMISSIONS_REQUEST_CONTACT_PICK_CC = 4;
    public static final int MY_PERMISSIONS_REQUEST_CONTACT_PICK_BCC = 5;
    public static final int MY_PERMISSIONS_REQUEST_CONTACT_SAVE = 6;
    public static final int MY_PERMISSIONS_REQUEST_ACCESS_ATTACHS_ACTION_SEND = 7;
    public static final int MY_PERMISSIONS_REQUEST_ACCESS_ATTACHS_ACTION_SEND_MULTIPLE = 8;
    /**
     * Activity request codes handled in onActivityResult. Each contact-picker code tells which
     * field (To, CC or BCC) receives the picked contacts.
     */
    private static final int REQUEST_CODE_PICK_FILE = 2;
    private static final int REQUEST_CONTACT_PICK_TO = 10;
    private static final int REQUEST_CONTACT_PICK_CC = 11;
    private static final int REQUEST_CONTACT_PICK_BCC = 12;
    /**
     * Values of the COMPOSE_ACTION extra. prepareView treats 0 or any other value as a new
     * message. ACTION_SAVE_DRAFT is passed to send by the back-press dialog and only changes the
     * toast shown after queueing.
     */
    public static final int ACTION_REPLY = 1;
    public static final int ACTION_REPLY_ALL = 2;
    public static final int ACTION_FORWARD = 3;
    public static final int ACTION_CONTINUE_FROM_DRAFT = 4;
    public static final int ACTION_SAVE_DRAFT = 5;
    /**
     * Intent extra keys, prefixed with the class name. prepareView reads them from the activity
     * intent, not from the fragment arguments.
     */
    public static final String MESSAGE = ComposeFragment.class.getName() + ".MESSAGE";
    public static final String ENVELOPE = ComposeFragment.class.getName() + ".ENVELOPE";
    public static final String COMPOSE_ACTION = ComposeFragment.class.getName() + ".COMPOSE_ACTION";
    private static final String TAG = ComposeFragment.class.getName();
    /**
     * HTML line break used to build quoted headers and signatures. It is also the body placed in
     * the editor when the editor returns no HTML.
     */
    private static final String PRE_BREAK = "<br />";
    /**
     * Target request code given to the date-time picker dialog. The result comes back through
     * onSuccess or onCancel.
     */
    private static final int REQUEST_DATETIME_PICKED = 1256;
    private ContactsCompletionView toEdit;
    private ContactsCompletionView ccEdit;
    private ContactsCompletionView bccEdit;
    private View composeView;
    private RelativeLayout ccLayout;
    private RelativeLayout bccLayout;
    private FileListAdapter fileListAdapter;
    private Message messageRef;
    private ScrollView scrollView;
    /**
     * Recipients collected by actualSend and kept until the WRITE_CONTACTS grant arrives in
     * onPermissionGranted. It starts empty, so a grant before any send adds no contacts.
     */
    private InternetAddress[] addrsToSave = new InternetAddress[0];
    /**
     * Compose action read in prepareView. onSuccess reuses it, so a delayed send keeps the reply,
     * forward or draft kind.
     */
    private int action;
    private FragmentArgs fragArgs;

    /**
     * Shared by the three address fields. Losing focus runs the typed text through
     * parseAddressInput. prepareView later replaces the listener on bccEdit, so this one stays
     * only on the To and CC fields.
     */
    private View.OnFocusChangeListener editFocusChangelistener = (view, hasFocus) -> {
        if (hasFocus) return;
        parseAddressInput((ContactsCompletionView) view);
    };
    /**
     * Outbox entry this message was opened from, read from the QUEUE_ID extra. -1 means none. It
     * selects the queue menu, and the delete item removes this entry.
     */
    private long queueId = -1;
    /**
     * Sender display name from the identity service. addSignature fills it asynchronously, and it
     * stays null if the request has not returned or has failed.
     */
    private String personalFrom;

    private RichEditor messageEditText;
    private MenuItem sendMenuItem;
    private FullScreenLoadingProgress loader;

    private ContactDataSource contactDataSource;
    /**
     * Set at the end of prepareView. Together with isAdded it gates attachment loading and
     * actualSend.
     */
    private boolean isReady = false;

    @Inject
    public IdentityApiService.Factory identityApiServiceFactory;
    @Inject
    public ServiceBuilder.Factory serviceBuilderFactory;
    @Inject
    public LocalAddressBook.Factory localAddressBookFactory;
    @Inject
    public ContactDataSource.Factory contactDataSourceFactory;
    @Inject
    public FolderSync folderSync;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection must run before prepareView, which uses the injected factories to build the
        // contact source and the identity and mail services.
        MailAppApplication.getComponent(getContext()).inject(this);
        setHasOptionsMenu(true);
        // Retains the fragment instance across configuration changes, so messageRef, the queue id
        // and the adapters survive a rotation.
        setRetainInstance(true);
        // Reads the account and other arguments stored by newInstance. prepareView and the send
        // path use them.
        fragArgs = FragmentArgs.newInstance(this);
        getActivity().setTitle(R.string.compose);

        loader = new FullScreenLoadingProgress(getActivity());
        ((ComposeActivity) getActivity()).setBackPressListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        composeView = inflater.inflate(R.layout.compose_layout, container, false);

        messageEditText = composeView.findViewById(R.id.compose_input_message);
        // Styles the WebView-based editor from the app's bundled asset stylesheet.
        messageEditText.loadCSS("file:///android_asset/style.css");
        messageEditText.setPadding(10, 10, 10, 10);
        messageEditText.setEditorHeight(200);

        scrollView = composeView.findViewById(R.id.scrollView);

        // The message data comes from the activity's intent, while the account comes from the
        // fragment arguments.
        prepareView(getActivity().getIntent(), fragArgs.getAccount());
        composeView.setBackgroundColor(getThemedBackground());
        return composeView;
    }

    @TargetApi(16)
    private void prepareView(final Intent fgIntent, final Account account) {
        // Contact lookups and the autocomplete column bindings are tied to the current account.
        contactDataSource = contactDataSourceFactory.create(account);
        final String[] from = contactDataSource.getAutocompleteUiBindings();
        final int[] to = new int[]{R.id.contact_name, R.id.contact_email};
        final SimpleCursorAdapter adapter = new AutoCompleteCursorAdapter(contactDataSource, getContext(), R.layout.contact_item, null, from, to, 0);
        // Each typed prefix queries the contact source by name or email. A null constraint is
        // turned into an empty string so the lookup still gets a value.
        adapter.setFilterQueryProvider(charSequence -> {
            if (charSequence == null) charSequence = "";
            return contactDataSource.findByNameOrEmail(charSequence.toString());
        });
        // All three recipient fields share one adapter and the same setup: multi-line, duplicates
        // refused by the token view, and a tap on a token deletes it.
        toEdit = (ContactsCompletionView) composeView.findViewById(R.id.compose_input_to);
        toEdit.setAdapter(adapter);
        toEdit.setSingleLine(false);
        toEdit.allowDuplicates(false);
        toEdit.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);
        toEdit.setOnFocusChangeListener(editFocusChangelistener);
        toEdit.setLongClickable(true);

        ccEdit = (ContactsCompletionView) composeView.findViewById(R.id.compose_input_cc);
        ccEdit.setAdapter(adapter);
        ccEdit.setSingleLine(false);
        ccEdit.allowDuplicates(false);
        ccEdit.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);
        ccEdit.setOnFocusChangeListener(editFocusChangelistener);
        ccEdit.setLongClickable(true);

        bccEdit = (ContactsCompletionView) composeView.findViewById(R.id.compose_input_bcc);
        bccEdit.setAdapter(adapter);
        bccEdit.setSingleLine(false);
        bccEdit.allowDuplicates(false);
        bccEdit.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);
        bccEdit.setOnFocusChangeListener(editFocusChangelistener);
        bccEdit.setLongClickable(true);


        // The CC and BCC rows start hidden by the layout. showCC and showBcc reveal them.
        bccLayout = (RelativeLayout) composeView.findViewById(R.id.bcc_layout);
        ccLayout = (RelativeLayout) composeView.findViewById(R.id.cc_layout);

        Button addToButton = (Button) composeView.findViewById(R.id.add_to_button);
        Button addCCButton = (Button) composeView.findViewById(R.id.add_cc_button);
        Button addBCCButton = (Button) composeView.findViewById(R.id.add_bcc_button);

        // Each button first asks for READ_CONTACTS. On a grant, onPermissionGranted opens the
        // contact picker with the request code for that field.
        addToButton.setOnClickListener(view -> askPermissionOn(MY_PERMISSIONS_REQUEST_CONTACT_PICK_TO, Manifest.permission.READ_CONTACTS, ComposeFragment.this));
        addCCButton.setOnClickListener(view -> askPermissionOn(MY_PERMISSIONS_REQUEST_CONTACT_PICK_CC, Manifest.permission.READ_CONTACTS, ComposeFragment.this));
        addBCCButton.setOnClickListener(view -> askPermissionOn(MY_PERMISSIONS_REQUEST_CONTACT_PICK_BCC, Manifest.permission.READ_CONTACTS, ComposeFragment.this));

        // The flat file adapter holds the attachments, and the expandable adapter presents them in
        // a collapsible group. A child click offers to remove the attachment.
        fileListAdapter = new FileListAdapter(getActivity(), R.layout.message_view_attachment_item);
        ExpandableListView listView = (ExpandableListView) composeView.findViewById(R.id.compose_attachments_list);
        final ExpandableListAdapter expandableListAdapter = new ExpandableListAdapter(fileListAdapter, getContext());
        listView.setAdapter(expandableListAdapter);
        listView.setOnChildClickListener((expandableListView, view, gropP, childPos, id) -> {
            Object childData = expandableListAdapter.getChild(gropP, childPos);
            chooseActionForSelectedFile((ComposeAttachment) childData);
            return true;
        });
        // Relays change and invalidation notices from fileListAdapter, so every
        // notifyDataSetChanged on the file list also refreshes the expandable view.
        fileListAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                expandableListAdapter.notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                super.onInvalidated();
                expandableListAdapter.notifyDataSetInvalidated();
            }
        });


        // The source message for reply, reply-all and forward comes in the intent. For a draft it
        // is replaced once getMessageRefAndContinue finishes loading.
        messageRef = (Message) fgIntent.getSerializableExtra(MESSAGE);
        // Replaces the shared focus listener on the BCC field. When the field loses focus while
        // empty, the row hides, unless a source message with a BCC list is loaded.
        bccEdit.setOnFocusChangeListener((view, b) -> {
            if (b || ((EditText) view).getText().length() != 0) return;
            if (messageRef == null || messageRef.getBCCs() == null) bccLayout.setVisibility(View.GONE);
        });

        // Only the draft branch uses this envelope, to fetch the full message by folder and uid.
        Envelope messageToEdit = (Envelope) fgIntent.getSerializableExtra(ENVELOPE);
        // An empty editor gets one line break as its starting body.
        String messageText = messageEditText.getHtml();
        if (messageText == null) {
            messageText = PRE_BREAK;
        }
        messageEditText.setHtml(messageText);
        messageEditText.getSettings().setLoadsImagesAutomatically(prefs.haveToShowImages());

        // 0 when the extra is absent, which falls through to the new-message branch.
        action = fgIntent.getIntExtra(COMPOSE_ACTION, 0);
        Log.d(TAG, "ACTION: " + action + ", " + fgIntent.getExtras());

        switch (action) {
            case ACTION_REPLY:
                getActivity().setTitle(R.string.replying);
                prepareReply();
                break;
            case ACTION_REPLY_ALL:
                getActivity().setTitle(R.string.replying_all);
                prepareReplyAll();
                break;
            case ACTION_FORWARD:
                getActivity().setTitle(R.string.forwarding);
                prepareForward();
                break;
            case ACTION_CONTINUE_FROM_DRAFT:
                getActivity().setTitle(R.string.compose);
                loader.show();
                // The loader stays up while the draft downloads. prepareCompose and hiding the
                // loader run on the main thread after the message arrives.
                getMessageRefAndContinue(messageToEdit, () -> {
                    prepareCompose();
                    loader.hide();
                });
                break;
            default:
                // A new message starts on the To field and gets the identity signature appended.
                toEdit.requestFocus();
                addSignature();
                break;
        }

        // This second switch is independent of the compose action and fills fields from share,
        // mailto and view intents.
        String fgAction = fgIntent.getAction();

        if (fgAction != null)
        switch (fgAction) {
            case Intent.ACTION_SEND:
                // The shared stream is attached by onActionSend after the storage grant.
                // onActionSendTo runs right away for addresses, subject and text, and it also
                // tries EXTRA_STREAM as a list.
                askPermissionOn(MY_PERMISSIONS_REQUEST_ACCESS_ATTACHS_ACTION_SEND, Manifest.permission.READ_EXTERNAL_STORAGE, this);
                onActionSendTo(fgIntent);
                break;
            case Intent.ACTION_SEND_MULTIPLE:
                // Multiple shared files are loaded only after the storage grant, through
                // onActionSendMultiple.
                askPermissionOn(MY_PERMISSIONS_REQUEST_ACCESS_ATTACHS_ACTION_SEND_MULTIPLE, Manifest.permission.READ_EXTERNAL_STORAGE, this);
                break;
            case Intent.ACTION_SENDTO:
                onActionSendTo(fgIntent);
                break;
            case Intent.ACTION_VIEW:
                onActionView(fgIntent);
                break;
        }

        // Set last, so attachment loading and actualSend refuse to run while the view is only
        // partly set up.
        isReady = true;
    }

    private void addSignature() {
        Account account = fragArgs.getAccount();
        // Fetches the account identity on an IO thread and applies it on the main thread. The
        // subscription is tracked in subscriptions.
        subscriptions.add(identityApiServiceFactory.create(account)
                .read()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(identity -> {
                    Log.d(TAG, "IDENTITY string : " + identity);
                    if (identity.getSignature() != null) {
                        // A signature that is empty after trimming adds nothing. A non-empty one
                        // is inserted untrimmed.
                        String signature = identity.getSignature().trim();
                        if (!signature.equals("")) {
                            // Looks up the editor again from composeView before reading its
                            // current HTML.
                            messageEditText = (RichEditor) composeView.findViewById(R.id.compose_input_message);
                            String currentText = messageEditText.getHtml();
                            if (currentText == null) {
                                currentText = "";
                            }

                            String finalCurrentText = currentText;
                            // The HTML is read now and rewritten after 200 ms. With sigFirst the
                            // signature goes above the existing text. Otherwise it is appended
                            // after two breaks. Example: body "<br />", signature "Ann", not
                            // first, gives "<br /><br /><br />Ann".
                            messageEditText.postDelayed(() -> {
                                if (identity.isSigFirst()) {
                                    messageEditText.setHtml(PRE_BREAK + identity.getSignature() + "<br /><br />" + finalCurrentText);
                                } else {
                                    messageEditText.setHtml(finalCurrentText + "<br /><br />" + identity.getSignature());
                                }
                            }, 200);
                        }
                    }
                    // Runs whether or not a signature exists, so personalFrom gets the full name
                    // on every successful response.
                    personalFrom = identity.getFullname();
                }, e -> {
                    Log.e(TAG, "Failure to retrieve data", e);
                    // A failed identity request leaves personalFrom null and shows a toast.
                    showExceptionToast(e);
                }));
    }

    private List<InternetAddress> getAddressFromEditField(ContactsCompletionView addressEdit) throws AddressException {
        List<InternetAddress> toAddr = new LinkedList<InternetAddress>();
        String[] tostr = addressEdit.getText().toString().split(",");
        for (String address : tostr) {
            String addr = address.trim();
            // entries starting with '+' are skipped
            if (!addr.equals("") && !addr.startsWith("+")) {
                Log.d(TAG, "address from field: " + addr);
                toAddr.add(new InternetAddress(addr));
            }
        }
        return toAddr;
    }

    private void parseAddressInput(ContactsCompletionView toEdit) {
        // Only comma-separated entries containing '@' are parsed.
        String[] tostr = toEdit.getText().toString().split(",");
        for (String plainEmailAddress : tostr) {
            String addressString = plainEmailAddress.trim();
            if (addressString.contains("@")) {
                InternetAddress address = new InternetAddress(addressString);
                new Contact(null, address.getPersonal(), address.getAddress(), null);
            }
        }
    }

    private void launchContactSelector(int type) {
        Intent intent = new Intent(getActivity(), ContactsPickerActivity.class);
        // The request code passed in decides which field onActivityResult fills with the picked
        // contacts.
        startActivityForResult(intent, type);
    }

    private boolean isReady() {
        // Both checks are needed: prepareView must have finished, and the fragment must still be
        // attached to an activity.
        return isReady && isAdded();
    }

    private void getMessageRefAndContinue(final Envelope request, Runnable done) {
        Account account = fragArgs.getAccount();

        // An access token is fetched first, and the message request is chained on it with flatMap.
        // The work runs on IO, and the result is delivered on the main thread.
        subscriptions.add(authenticationHelper.getAccessTokenSync(account)
                .flatMap(s -> {
                    MailApiService mailApiService = serviceBuilderFactory.create(appConf.getMapiEndpoint(), Optional.of(account))
                            .build(MailApiService.class);
                    Log.d(TAG, "ACTION_CONTINUE_FROM_DRAFT Gettting message " + account.name + ", folder=" + request.getFolder() + ", " + request.getMsguid());
                    // Loads the draft by folder and uid with the format "html" and the fixed
                    // arguments shown.
                    return mailApiService.message(
                            account.name,
                            request.getFolder(),
                            request.getMsguid(),
                            "html",
                            true,
                            false,
                            128000L);
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(message -> {
                            // messageRef is replaced before done runs, because prepareCompose
                            // reads it.
                            messageRef = message;
                            Log.d(TAG, "ACTION_CONTINUE_FROM_DRAFT Message has been loaded, body=" + message.getMessageText());
                            done.run(); // prepare view here
                        },
                        error -> {
                            // On failure the loader is hidden and the error message is shown. done
                            // does not run, so the fields stay empty.
                            loader.hide();
                            Toast.makeText(getActivity().getApplicationContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
                        },
                        () -> loader.hide()));
    }

    private void chooseActionForSelectedFile(ComposeAttachment childData) {
        // Cancel does nothing. Delete removes the tapped attachment through removementFileClicked.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
        });
        builder.setPositiveButton(R.string.delete, (dialog, which) -> removementFileClicked(childData));
        builder.setMessage(R.string.choose_your_action);
        builder.show();

    }

    private void onActionSendTo(Intent intent) {
        Uri mailtoUri = intent.getData();
        Log.d(TAG, "Got mailto string: " + mailtoUri);
        // A mailto URI supplies the body, the CC list (as one comma-joined text), the subject, and
        // each To address as its own token.
        if (MailTo.isMailTo(mailtoUri)) {
            final MailTo mailTo = MailTo.parse(mailtoUri);
            Log.d(TAG, "Got mailto body: " + mailTo.toString() + ", body: " + mailTo.getBody() + ", to: " + Arrays.toString(mailTo.getTo()) + ", subject: " + mailTo.getSubject());
            setBody(mailTo.getBody());
            List<String> ccs = new ArrayList<>();
            for (Address address : mailTo.getCc()) {
                ccs.add(address.toEncodedString());
            }
            if (!ccs.isEmpty()) setCC(StringUtils.join(ccs, ","));
            setSubject(mailTo.getSubject());
            for (Address address : mailTo.getTo())
                setTo(address.toEncodedString());
        }
        // The extras below run after the mailto values. EXTRA_TEXT, subject, CC and BCC replace
        // what mailto set, while EXTRA_EMAIL adds To tokens next to the mailto ones.
        setQueue(intent);
        // Each address becomes its own token; setTo keeps one address.
        List<String> toEmails = addressExtra(intent, Intent.EXTRA_EMAIL);
        if (toEmails != null) {
            for (String email : toEmails) setTo(email);
        }

        List<String> bccEmails = addressExtra(intent, Intent.EXTRA_BCC);
        if (bccEmails != null) {
            // BCC and CC are set as comma-joined plain text, not tokens. getAddressFromEditField
            // parses that text at send time.
            setBCC(StringUtils.join(bccEmails, ","));
        }

        List<String> ccEmails = addressExtra(intent, Intent.EXTRA_CC);
        if (ccEmails != null) {
            setCC(StringUtils.join(ccEmails, ","));
        }

        String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        if (subject != null) {
            setSubject(subject);
        }

        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (text != null) {
            setHtmlBody(text);
        }
        Log.d(TAG, "ATTACHMENTS: " + intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        // Also attaches any EXTRA_STREAM list. This happens for SENDTO, VIEW and SEND intents
        // without waiting for a permission grant.
        onActionSendMultiple(intent);
    }

    /**
     * Other apps give the address extras as String[], as the platform documents them; the outbox
     * gives a list.
     */
    private static List<String> addressExtra(Intent intent, String name) {
        String[] array = intent.getStringArrayExtra(name);
        // getStringArrayExtra returns null when the extra holds a list instead of an array, which
        // sends the call to the list lookup.
        return array != null ? Arrays.asList(array) : intent.getStringArrayListExtra(name);
    }

    private void setQueue(Intent intent) {
        // A missing QUEUE_ID leaves -1, which means the message is not an outbox entry.
        queueId = intent.getLongExtra("QUEUE_ID", -1);
    }

    private void onActionView(Intent intent) {
        Log.d(TAG, "Handling onActionView Recieved onActionView: " + intent.getDataString());
        // View intents are handled the same way as SENDTO, so a mailto link opened with
        // ACTION_VIEW fills the fields.
        onActionSendTo(intent);
    }

    private void loadAttachmentView(Observable<ComposeAttachment> attachmentObservable) {
        // Each attachment is loaded on IO and added on the main thread, and null items are
        // skipped. Errors are only logged. On completion the list is refreshed and the loader is
        // hidden.
        subscriptions.add(attachmentObservable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(attachment -> {
                            if (attachment != null)
                                fileListAdapter.add(attachment);
                        },
                        e -> {
                            Log.e(TAG, "Got error on attachment handling");
                        },
                        () -> {
                            fileListAdapter.notifyDataSetChanged();
                            loader.hide();
                        }));
    }

    private void onActionSendMultiple(Intent intent) {
        // Posting to the view defers the work until the current main-thread task has finished.
        composeView.post(() -> {
            ArrayList<Parcelable> items = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            Log.d(TAG, "ON ACTION SEND onActionSendMultiple: " + intent + ", " + "items " + items);
            if (items == null) return;
          List<Observable<ComposeAttachment>> merge = new LinkedList<>();
          for (Parcelable x: items)  {
            Uri uri = (Uri) x;
            // Files inside this app's own storage are left out. The list path makes no exception
            // for the forward .eml.
            if (isPrivateUri(uri)) {
                Log.w(TAG, "Skipping attachment from application storage: " + uri);
                continue;
            }
            merge.add(IsFileComposeAttachmentAdapter.uriToAttachment(getContext(), uri));
          }
            // Merging runs all URI conversions concurrently, so attachments may be added in a
            // different order than they were shared.
            loadAttachmentView(Observable.merge(merge));
        });
    }

    /**
     * Text from the first ClipData item replaces the body; the single EXTRA_STREAM URI is then
     * attached unless it is missing or private, other than the app's own forward as attachment.
     */
    private void onActionSend(Intent intent) {
        Parcelable newStreamItem = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        Log.d(TAG, "ON ACTION SEND onActionSend: " + intent);
        // ClipData on an intent needs API 16. On older releases only EXTRA_STREAM is read.
        if (Build.VERSION.SDK_INT >= 16 /*Build.VERSION_CODES.JELLY_BEAN*/) {
            ClipData clipData = intent.getClipData();
            Log.d(TAG, "ON ACTION SEND onActionSend clip=" + clipData);
            if (clipData != null) {
                ClipData.Item item = clipData.getItemAt(0);
                Log.d(TAG, "ON ACTION SEND onActionSend clipItem=" + item);
                if (item != null) {
                    CharSequence txt = item.getText();
                    Log.d(TAG, "ON ACTION SEND onActionSend text=" + txt);
                    if (txt != null) {
                        setHtmlBody(txt.toString());
                    }
                }
            }
        }

        Log.d(TAG, "ON ACTION SEND onActionSend item=" + intent);

        if (newStreamItem == null) {
            return;
        }

        Uri uri = (Uri) newStreamItem;
        // A private URI is attached only when it is exactly the forward file for the current
        // messageRef.
        if (isPrivateUri(uri) && !isOwnForward(uri)) {
            Log.w(TAG, "Skipping attachment from application storage: " + uri);
            return;
        }
        loadAttachmentView(IsFileComposeAttachmentAdapter.uriToAttachment(getContext(), uri));
    }

    /**
     * Returns true for URIs that point into this app. A null URI, a file path that cannot be
     * resolved, or a content URI without an authority also counts as private. Any other scheme
     * returns false.
     */
    private boolean isPrivateUri(Uri uri) {
        if (uri == null) return true;
        String scheme = uri.getScheme();
        if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            String path = uri.getPath();
            if (path == null) return true;
            try {
                // Canonical paths resolve ".." and symbolic links before the prefix test. Adding
                // the separator keeps a sibling directory from matching: with data dir
                // /data/user/0/app, the path /data/user/0/app/files/a is private, but
                // /data/user/0/app2/a is not.
                String canonical = new File(path).getCanonicalPath();
                String dataDir = new File(getContext().getApplicationInfo().dataDir).getCanonicalPath();
                return canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator);
            } catch (IOException e) {
                return true;
            }
        }
        if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            String authority = uri.getAuthority();
            if (authority == null) return true;
            // A content URI is private when its provider belongs to this package. An authority
            // that does not resolve to any provider counts as not private.
            ProviderInfo info = getContext().getPackageManager().resolveContentProvider(authority, 0);
            return info != null && getContext().getPackageName().equals(info.packageName);
        }
        return false;
    }

    /**
     * The .eml that MessageFragment.forwardAsAttachment saved for messageRef: the one private file
     * this app hands itself to attach.
     */
    private boolean isOwnForward(Uri uri) {
        // Only the path is compared, and messageRef must be loaded, since the expected file is
        // built from its folder and uid under the current account name.
        return messageRef != null && MessageFragment.forwardFile(getContext(), fragArgs.getAccountName(),
                messageRef.getFolder(), messageRef.getMsguid()).getPath().equals(uri.getPath());
    }

    private void prepareReply() {
        // Without a source message the reply stops after a toast, leaving a blank form.
        if (messageRef == null) {
            Log.e(TAG, "MessageRef is null, probably no internet");
            Toast.makeText(getActivity(), R.string.could_not_fetch_message, Toast.LENGTH_SHORT).show();
            return;
        }
        final EditText subjectEdit = (EditText) composeView.findViewById(R.id.compose_input_subject);
        subjectEdit.setText("RE: " + messageRef.getSubject());

        // Reply-To addresses take precedence. The From addresses are used only when the Reply-To
        // list is empty. Null entries are skipped.
        if (messageRef.getReplyTo().length > 0) {
            for (EmailAddress r : messageRef.getReplyTo()) {
                if (r != null)
                    toEdit.addObject(emailAddressToContact(r));
            }
        } else if (messageRef.getFroms().length > 0) {
            for (EmailAddress f : messageRef.getFroms()) {
                if (f != null)
                    toEdit.addObject(emailAddressToContact(f));
            }
        }

        // The quote leaves out Subject and To. The body is set before addSignature, so the
        // signature is placed relative to the quoted text.
        StringBuilder message = getQuotedMessage(getString(R.string.reply_message), true);
        messageEditText.setHtml(message.toString());
        messageEditText.focusEditor();
        addSignature();
    }

    private void prepareReplyAll() {
        if (messageRef == null) {
            Log.e(TAG, "MessageRef is null, probably no internet");
            Toast.makeText(getActivity(), R.string.could_not_fetch_message, Toast.LENGTH_SHORT).show();
            return;
        }
        final EditText subjectEdit = (EditText) composeView.findViewById(R.id.compose_input_subject);
        subjectEdit.setText("RE: " + messageRef.getSubject());

        if (messageRef.getTo() != null) {
            for (EmailAddress f : messageRef.getTo()) {
                Log.d(TAG, "Found to address: " + f.getAddress() + ", my address: " + fragArgs.getAccount());
                // Own account addresses are skipped, as are addresses that already appear anywhere
                // in the To field's text (a substring check).
                if ((!f.getAddress().equals(fragArgs.getAccountName())) && (!toEdit.getText().toString().contains(f.getAddress()))) {
                    toEdit.addObject(emailAddressToContact(f));
                } else {
                    Log.d(TAG, "Found my address in to, skipping: " + f.getAddress());
                }
            }
        }
        // Reply-To and From addresses are added without the own-address or substring checks.
        for (EmailAddress f : messageRef.getReplyTo()) {
            toEdit.addObject(emailAddressToContact(f));
        }

        for (EmailAddress f : messageRef.getFroms()) {
            toEdit.addObject(emailAddressToContact(f));
        }

        // CC and BCC entries are compared with the To field's text, not their own field's. The row
        // is shown on each pass, so any non-empty list reveals it even if every entry was filtered
        // out.
        for (EmailAddress c : messageRef.getCCs()) {
            if ((!c.getAddress().equals(fragArgs.getAccountName())) && (!toEdit.getText().toString().contains(c.getAddress())))
                ccEdit.addObject(emailAddressToContact(c));
            showCC();
        }
        for (EmailAddress c : messageRef.getBCCs()) {
            if ((!c.getAddress().equals(fragArgs.getAccountName())) && (!toEdit.getText().toString().contains(c.getAddress())))
                bccEdit.addObject(emailAddressToContact(c));
            showBcc();
        }

        StringBuilder message = getQuotedMessage(getString(R.string.reply_message), true);
        messageEditText.setHtml(message.toString());
        messageEditText.focusEditor();
        addSignature();
    }

    private StringBuilder getQuotedMessage(String msg) {
        // Forwarding uses this overload, which includes the Subject and To header lines.
        return getQuotedMessage(msg, false);
    }

    private String escapeEmail(String unescaped) {
        return HtmlEscape.escapeHtml(unescaped, HtmlEscapeType.HTML4_NAMED_REFERENCES_DEFAULT_TO_DECIMAL, HtmlEscapeLevel.LEVEL_1_ONLY_MARKUP_SIGNIFICANT);
    }

    /**
     * Builds the HTML quote: a break, the caption, the header lines, one more break, then the
     * original HTML body inside a blockquote. Header values are escaped. The body is inserted
     * as-is because it is already HTML.
     */
    private StringBuilder getQuotedMessage(String msg, boolean skipSubject) {

        StringBuilder message = new StringBuilder();
        message.append(PRE_BREAK);
        message.append(msg);
        message.append(PRE_BREAK);
        if (!skipSubject) {
            message.append("<b>Subject: </b>");
            message.append(escapeEmail(messageRef.getSubject()));
            message.append(PRE_BREAK);
        }
        message.append("<b>Date: </b>");
        message.append(messageRef.getRecievedDateTimeAsIs());
        message.append(PRE_BREAK);
        message.append("<b>From: </b>");
        message.append(escapeEmail(messageRef.toMailPrintableAddress()));
        message.append(PRE_BREAK);
        if (!skipSubject) {
            message.append("<b>To: </b>");
            for (EmailAddress att : messageRef.getTo()) {
                message.append(escapeEmail(att.toMailPrintableAddress()));
                message.append(", ");
            }
            try {
                // Removes the last comma of the To list, leaving its trailing space: "x, y, "
                // becomes "x, y ". If no comma is found, delete throws, and the exception is
                // swallowed.
                int starPos = message.lastIndexOf(",");
                message.delete(starPos, starPos + 1);
            } catch (Exception ignored) {
            }
            message.append(PRE_BREAK);
        }

        if (messageRef.getCCs().length > 0) {
            message.append("<b>CC: </b>");
            for (EmailAddress att : messageRef.getCCs()) {
                message.append(escapeEmail(att.toMailPrintableAddress()));
                message.append(", ");
            }
            // The CC list keeps its trailing ", " before the break.
            message.append(PRE_BREAK);
        }

        message.append(PRE_BREAK);
        message.append("<blockquote>");
        message.append(messageRef.getMessageText());

        message.append("</blockquote>");
        return message;
    }

    private void prepareForward() {
        if (messageRef == null) {
            Log.e(TAG, "MessageRef is null, probably no internet");
            Toast.makeText(getActivity(), R.string.could_not_fetch_message, Toast.LENGTH_SHORT).show();
            return;
        }
        final EditText subjectEdit = (EditText) composeView.findViewById(R.id.compose_input_subject);
        // Forwarding leaves all recipient fields empty and quotes the full header, subject
        // included.
        subjectEdit.setText("FWD: " + messageRef.getSubject());

        StringBuilder message = getQuotedMessage(getString(R.string.forwared_message));
        messageEditText.setHtml(message.toString());

        messageEditText.requestFocus();

        // The original attachments are added as references to the source message's folder and uid,
        // not as local files.
        for (Attachment a : messageRef.getAttachments()) {
            fileListAdapter.add(new AttachmentRefAdapter(a, messageRef.getFolder(), messageRef.getMsguid()));
        }
        fileListAdapter.notifyDataSetChanged();
        toEdit.requestFocus();
        addSignature();
    }

    /**
     * Restores a draft: subject, recipients as tokens, and attachments as references. The CC and
     * BCC rows are shown only when those lists are non-empty.
     */
    private void prepareCompose() {
        if (messageRef == null) {
            Log.e(TAG, "MessageRef is null, probably no internet");
            Toast.makeText(getActivity(), R.string.could_not_fetch_message, Toast.LENGTH_SHORT).show();
            return;
        }
        final EditText subjectEdit = (EditText) composeView.findViewById(R.id.compose_input_subject);
        subjectEdit.setText(messageRef.getSubject());

        // The body is applied after 500 ms, and the editor then takes focus.
        messageEditText.postDelayed(() -> {
            messageEditText.setHtml(messageRef.getMessageText());
            messageEditText.requestFocus();
        }, 500);

        for (EmailAddress f : messageRef.getTo()) {
            toEdit.addObject(emailAddressToContact(f));
        }

        if (messageRef.getCCs().length > 0) {
            for (EmailAddress f : messageRef.getCCs()) {
                ccEdit.addObject(emailAddressToContact(f));
            }
            showCC();
        }

        if (messageRef.getBCCs().length > 0) {
            for (EmailAddress f : messageRef.getBCCs()) {
                bccEdit.addObject(emailAddressToContact(f));
            }
            showBcc();
        }

        for (Attachment a : messageRef.getAttachments()) {
            fileListAdapter.add(new AttachmentRefAdapter(a, messageRef.getFolder(), messageRef.getMsguid()));
        }
        fileListAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "onOptionsItemSelected: " + item.getItemId());
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

            case R.id.compose_add_attachment:
                // From API 16, attaching waits for READ_EXTERNAL_STORAGE through
                // onPermissionGranted. Older releases open the picker directly.
                if (Build.VERSION.SDK_INT >= 16 /*Build.VERSION_CODES.JELLY_BEAN*/) {
                    askPermissionOn(MY_PERMISSIONS_REQUEST_ACCESS_ATTACHS, Manifest.permission.READ_EXTERNAL_STORAGE, this);
                } else {
                    addAttachment();
                }
                return true;
            case R.id.compose_send:
                // The send item is kept so setMenuItemState can re-enable it. It is disabled until
                // sending fails or a dialog is dismissed.
                sendMenuItem = item;
                setMenuItemState(false);
                askSendIfEmptySubject(action, new Date());
                return true;
            case R.id.menu_send_later:
                // Opens the date-time picker. The chosen time arrives in onSuccess, which calls
                // send with it.
                showDelayDialog(action);
                return true;
            case R.id.flush_queue:
                // The flush and delete items exist only in the queue menu chosen in
                // onCreateOptionsMenu. Both close the activity afterwards.
                MessageQueueFragment.flushQueue(fragArgs.getAccount(), appConf.getContentAuthority(), getContext());
                getActivity().finish();
                return true;
            case R.id.message_queue_action_delete:
                MessageQueueFragment.deleteMessage(new long[]{queueId}, fragArgs.getAccount(), getContext(), folderSync);
                getActivity().finish();
                return true;

            case R.id.compose_add_cc:
                showCC();
                return true;
            case R.id.compose_add_bcc:
                showBcc();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void askSendIfEmptySubject(int action, Date when) {
        final EditText editText = ((EditText) composeView.findViewById(R.id.compose_input_subject));
        // With a subject the message goes out at once. An empty subject needs confirmation first.
        if (editText.getText().length() > 0) { // subject not empty, send!
            send(action, new Date());
        } else { // subject is empty
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.warning);
            builder.setMessage(R.string.sure_to_send_with_empty_subject);
            builder.setNegativeButton(R.string.cancel, (dialog, which) -> setMenuItemState(true));
            builder.setPositiveButton(R.string.ok, (dialog, which) -> send(action, when));
            // Dismissing the dialog in any way, including after OK, re-enables the send item.
            builder.setOnDismissListener(dialogInterface -> setMenuItemState(true));
            builder.show();
        }
    }

    @Override
    public void onActivityResult(int reqCode, int result, Intent data) {
        // Cancelled results and results without data are ignored for every request code.
        if (result != Activity.RESULT_OK) return;
        if (data == null) {
            return;
        }
        switch (reqCode) {
            case REQUEST_CODE_PICK_FILE:
                Log.d(TAG, "Activity result: " + data.getExtras());
                addAttachmentsFromResultIntent(data);
                break;
            case REQUEST_CONTACT_PICK_TO:
                Contact[] contacts = intentToContact(data);
                Log.d(TAG, "Activity result TO: " + Arrays.toString(contacts));
                // Each picked contact becomes a token in the field that matches the request code.
                for (Contact contact : intentToContact(data)) {
                    addRcipient(toEdit, contact);
                }
                break;
            case REQUEST_CONTACT_PICK_CC:
                Contact[] contactCC = intentToContact(data);
                Log.d(TAG, "Activity result CC: " + Arrays.toString(contactCC));
                for (Contact contact : contactCC) {
                    addRcipient(ccEdit, contact);
                }
                break;
            case REQUEST_CONTACT_PICK_BCC:
                Contact[] contactBCC = intentToContact(data);
                Log.d(TAG, "Activity result BCC: " + Arrays.toString(contactBCC));
                for (Contact contact : contactBCC) {
                    addRcipient(bccEdit, contact);
                }
                break;
        }
    }

    @TargetApi(16)
    private void addAttachmentsFromResultIntent(Intent data) {
        // On KitKat and later, a multi-file pick arrives as ClipData. When ClipData is present,
        // data.getData is not read.
        if (AndroidUtils.isPostKitKat()) {
            ClipData clipData = data.getClipData();
            if (clipData != null) {
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    ClipData.Item item = clipData.getItemAt(i);
                    Uri uri = item.getUri();
                    if (uri != null) {
                        addSelectedFileToView(uri);
                    }
                }
                return;
            }
        }
        Uri uri = data.getData();
        if (uri != null) {
            addSelectedFileToView(uri);
        }
    }

    /**
     * Adds the contact as a token and focuses the field. A null contact only shows a toast.
     */
    private void addRcipient(ContactsCompletionView toEdit, Contact contact) {
        if (contact == null) {
            Toast.makeText(getContext(), R.string.contact_has_no_email, Toast.LENGTH_SHORT).show();
            return;
        }

        toEdit.addObject(contact);
        toEdit.requestFocus();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // An entry opened from the outbox gets the queue menu.
        inflater.inflate(queueId != -1 ? R.menu.compose_menu_queue : R.menu.compose_menu, menu);
    }

    public void removementFileClicked(ComposeAttachment selected) {
        // Removes the attachment, and the notification refreshes the expandable list through the
        // observer registered in prepareView.
        fileListAdapter.remove(selected);
        fileListAdapter.notifyDataSetChanged();
    }

    private void setTo(String toStrings) {
        if (toStrings == null) return;

        // Adds a single address as a token. A string that EmailAddress.from cannot turn into an
        // address is ignored.
        EmailAddress emailAddress = EmailAddress.from(toStrings);
        if (emailAddress != null)
            toEdit.addObject(emailAddressToContact(emailAddress));
    }

    private void setCC(String ccStrings) {
        if (ccStrings == null) return;
        // Replaces the field's text rather than adding a token, then reveals and focuses the row.
        ccEdit.setText(ccStrings);
        showCC();
    }

    private void setBCC(String bccStrings) {
        if (bccStrings == null) return;
        bccEdit.setText(bccStrings);
        showBcc();
    }

    private void setSubject(String subject) {
        if (subject == null) return;
        final EditText subjectEdit = (EditText) composeView.findViewById(R.id.compose_input_subject);
        subjectEdit.setText(subject);
    }

    /**
     * setBody and setHtmlBody both replace the whole editor content with the given HTML, and both
     * ignore null.
     */
    private void setBody(String body) {
        if (body == null) return;
        RichEditor messageEditText = (RichEditor) composeView.findViewById(R.id.compose_input_message);
        messageEditText.setHtml(body);
    }

    private void setHtmlBody(String body) {
        if (body == null) return;
        RichEditor messageEditText = (RichEditor) composeView.findViewById(R.id.compose_input_message);
        messageEditText.setHtml(body);
    }


    private void showCC() {
        ccLayout.setVisibility(View.VISIBLE);
        ccEdit.requestFocus();
    }

    private void showBcc() {
        bccLayout.setVisibility(View.VISIBLE);
        bccEdit.requestFocus();
    }

    private void addAttachment() {
        // Lets the user pick any openable document through a chooser. The result goes to
        // addAttachmentsFromResultIntent.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(Intent.createChooser(intent, null), REQUEST_CODE_PICK_FILE);
    }

    private void addSelectedFileToView(Uri uri) {
        // A pick that arrives before prepareView has finished, or after detaching, is dropped.
        if (!isReady()) {
            Log.e(TAG, "View is not ready");
            return;
        }
        Log.d(TAG, "Selected: " + uri);
        loadAttachmentView(IsFileComposeAttachmentAdapter.uriToAttachment(getContext(), uri));
    }

    /**
     * Rebuilds the list: attachments with a URI are loaded again asynchronously, references are
     * re-added directly, and any others are dropped.
     */
    private void reAddAttachments(ComposeAttachment[] attachments) {
        fileListAdapter.clear();
        for (ComposeAttachment a : attachments) {
            if (a.getUri() != null) {
                addSelectedFileToView(a.getUri());
            } else if (a.isRef()) {
                fileListAdapter.add(a);
            }
        }
    }

    /**
     * Combines token contacts and typed addresses into one array, tokens first. Each string may
     * parse into several addresses. Tokens keep the contact name as the personal part. An entry
     * that fails to parse is skipped with a toast, so the result can be shorter than the input.
     */
    private InternetAddress[] listOfContactsToInternetAddressArray(List<Contact> list, List<InternetAddress> listContacts) throws AddressException {
        final List<InternetAddress> ret = new LinkedList<InternetAddress>();
        for (Contact contact : list) {
            try {
                for (Address addr : Address.parse(contact.getEmail()))
                    ret.add(new InternetAddress(addr.getAddress(), contact.getName()));
            } catch (Exception e) {
                Toast.makeText(getContext(), R.string.address_is_invalid, Toast.LENGTH_SHORT).show();
            }
        }

        for (InternetAddress address : listContacts) {
            try {
                for (Address addr : Address.parse(address.getAddress()))
                    ret.add(new InternetAddress(addr.getAddress(), addr.getPersonal()));
            } catch (Exception e) {
                Toast.makeText(getContext(), R.string.address_is_invalid, Toast.LENGTH_SHORT).show();
            }
        }

        Log.d(TAG, "Sanitized address list: " + ret + ", " + listContacts);
        return ret.toArray(new InternetAddress[0]);
    }

    private ComposeAttachment[] getAttachments() {
        // Sums the attachment sizes, and a total above the configured maximum throws. The
        // exception message states the total and the limit, and actualSend shows it as a toast.
        int size = fileListAdapter.getCount();
        Log.d(TAG, "Preparing attachments: " + size);
        ComposeAttachment[] listOfAttachments = new ComposeAttachment[size];
        long attSize = 0;
        for (int i = 0; i < listOfAttachments.length; i++) {
            listOfAttachments[i] = fileListAdapter.getItem(i);
            attSize += listOfAttachments[i].getSize();
        }
        if (attSize > appConf.getMaxMessageSize()) {
            throw new IllegalArgumentException(
                    getContext().getString(R.string.message_size_limit) + " " + StringUtils.bytesToHumanReadable(attSize) +
                            " " + getContext().getString(R.string.of) + " " + StringUtils.bytesToHumanReadable(appConf.getMaxMessageSize()));
        }

        return listOfAttachments;
    }


    public void send(int action, Date date) {
        // The Wi-Fi-only check applies only on mobile data and only when attachments exist.
        // Otherwise the stored preference is passed through unchanged.
        if (AndroidUtils.isMobileData(getContext())) { // mobile network
            if (prefs.isAttachmentsAllowedOnlyWifi() && fileListAdapter.getCount() > 0) { // should not use mobile network here because user has said it
                AlertDialog.Builder attachmentDataNetwork = new AlertDialog.Builder(getActivity());
                attachmentDataNetwork.setTitle(R.string.attachment_data_network);
                attachmentDataNetwork.setMessage(R.string.attachment_sending_via_data_network_is_disabled);
                // Three choices: permanently allow mobile data and send, queue with the stored
                // preference, or allow mobile data for this message only. Cancelling re-enables
                // the send item.
                attachmentDataNetwork.setPositiveButton(R.string.enable_and_send, (dialogInterface, i) -> {
                    prefs.setAttachmentDataNewtork(Prefs.ATTACHMENT_DATA_NETWORK_WIFI_AND_MOBILE);
                    actualSend(action, date, Prefs.ATTACHMENT_DATA_NETWORK_WIFI_AND_MOBILE);
                });
                attachmentDataNetwork.setNeutralButton(R.string.just_put_in_outbox, (dialog, which) ->
                        actualSend(action, date, prefs.getAttachmentDataNewtork()));
                attachmentDataNetwork.setNegativeButton(R.string.send_just_this, (dialog, which) ->
                        actualSend(action, date, Prefs.ATTACHMENT_DATA_NETWORK_WIFI_AND_MOBILE));
                attachmentDataNetwork.setOnCancelListener(dialog -> setMenuItemState(true)
                );
                attachmentDataNetwork.show();
            } else {
                actualSend(action, date, prefs.getAttachmentDataNewtork());
            }
        } else {
            actualSend(action, date, prefs.getAttachmentDataNewtork());
        }
    }

    public void actualSend(int action, Date date, int attachmentsViaMobile) {
        // Refuses to run if the view is not ready or the fragment is detached.
        if (!isReady()) {
            Log.e(TAG, "View is not ready");
            return;
        }

        Log.d(TAG, "SEND ACTION: " + action);

        InternetAddress[] toAddresses;
        InternetAddress[] ccAddresses;
        InternetAddress[] bccAddresses;
        // Each field combines its tokens with any typed text; an entry that does not parse is left
        // out with a toast in listOfContactsToInternetAddressArray.
        try {
            // Any AddressException stops the send with a toast and re-enables the send item.
            toAddresses = listOfContactsToInternetAddressArray(toEdit.getObjects(), getAddressFromEditField(toEdit));
        } catch (AddressException e) {
            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            setMenuItemState(true);
            return;
        }

        try {
            ccAddresses = listOfContactsToInternetAddressArray(ccEdit.getObjects(), getAddressFromEditField(ccEdit));
        } catch (AddressException e) {
            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            setMenuItemState(true);
            return;
        }

        try {
            bccAddresses = listOfContactsToInternetAddressArray(bccEdit.getObjects(), getAddressFromEditField(bccEdit));
        } catch (AddressException e) {
            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            setMenuItemState(true);
            return;
        }

        // At least one recipient is required in any field, including for a draft saved from the
        // back dialog.
        if (toAddresses.length == 0 && ccAddresses.length == 0 && bccAddresses.length == 0) {
            Toast.makeText(getContext(), R.string.address_is_invalid, Toast.LENGTH_SHORT).show();
            setMenuItemState(true);
            return;
        }

        final EditText subjectEdit = (EditText) composeView.findViewById(R.id.compose_input_subject);
        String subject = subjectEdit.getText().toString();

        String body = messageEditText.getHtml();

        Log.d(TAG, "Sending message: " + body);

        ComposeAttachment[] attach;
        try {
            // The size check throws IllegalArgumentException. The catch is broad so that any
            // failure here leaves the form editable.
            attach = getAttachments();
        } catch (Exception e) {
            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            setMenuItemState(true);
            return;
        }
        loader.show();

        // Reply, forward and draft messages carry the source folder and uid. A new message passes
        // null and 0.
        MessageQueueingTask.MessageData messageData = new MessageQueueingTask.MessageData(
                personalFrom, toAddresses, ccAddresses, bccAddresses, subject, body, attach,
                messageRef == null ? null : messageRef.getFolder(),
                messageRef == null ? 0 : messageRef.getMsguid(), attachmentsViaMobile);
        Intent serviceIntent = new Intent(getContext(), MessageQueueingTask.class);
        // The send time in epoch milliseconds, either now or the time picked in the delay dialog.
        serviceIntent.putExtra("send_on", date.getTime());
        MessageQueueingTask.fillIntent(serviceIntent, messageData, fragArgs.getAccount(), action);
        // The callback ignores results that arrive after the fragment has detached. Otherwise it
        // hides the loader, shows the draft or outbox toast, and closes the activity.
        new MessageQueueingTask(folderSync, getContext(), result -> {
            if (!isAdded()) return;
            loader.hide();
            if (action == ACTION_SAVE_DRAFT) {
                Toast.makeText(getContext(), R.string.message_has_been_saved_to_draft, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getContext(), R.string.message_has_been_added_to_outbox, Toast.LENGTH_LONG).show();
            }
            getActivity().finish();
        }).execute(serviceIntent);

        // check ask contacts
        InternetAddress[] arrays = new InternetAddress[toAddresses.length + ccAddresses.length + bccAddresses.length];
        System.arraycopy(toAddresses, 0, arrays, 0, toAddresses.length);
        System.arraycopy(ccAddresses, 0, arrays, toAddresses.length, ccAddresses.length);
        System.arraycopy(bccAddresses, 0, arrays, toAddresses.length + ccAddresses.length, bccAddresses.length);
        addrsToSave = arrays;
        // Asked after queueing has started, so the contacts are saved only if WRITE_CONTACTS is
        // granted.
        askPermissionOn(MY_PERMISSIONS_REQUEST_CONTACT_SAVE, Manifest.permission.WRITE_CONTACTS, this);
    }

    private void showDelayDialog(int action) {
        DateTimePickerDialog dlg = new DateTimePickerDialog();
        // The dialog reports back to this fragment through DateTimeDialogListener. onSuccess uses
        // the action field, not this parameter.
        dlg.setTargetFragment(this, REQUEST_DATETIME_PICKED);
        dlg.show(getSupportActivity().getSupportFragmentManager(), "dialog");
    }

    private void addContactFromAddress(InternetAddress[] internetEmailAddresses) {
        // The permission is checked again before writing to the address book.
        if (!hasPermissions(new String[]{Manifest.permission.WRITE_CONTACTS})) {
            Log.e(TAG, "Some bizzare thing happened, contacts granted but perms not here");
            return;
        }
        LocalAddressBook localAddressBook = localAddressBookFactory.createLocal(fragArgs.getAccount());

        Observable<Object> objectObservable = Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(Subscriber<? super Object> subscriber) {
                for (Address address : internetEmailAddresses) {
                    try {
                        String name = address.getPersonal();
                        if (name == null) name = address.getAddress().split("@")[0];
                        ContactBuilder builder = new ContactBuilder();
                        builder.addEmail(address.getAddress(), true);
                        builder.setName(name, "", "");
                        localAddressBook.addIfNotExists(builder.build());
                    } catch (Exception e) {
                        Log.e(TAG, "Failure to add contact", e);
                    }
                }

                try {
                    // One commit after the loop writes all the additions.
                    localAddressBook.commit();
                } catch (LocalStorageException e) {
                    Log.e(TAG, "Failure to commit contacts", e);
                }
                subscriber.onCompleted();
            }
        });


        objectObservable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o -> {
                }, throwable -> {
                    Log.e(TAG, "Failure to add contact", throwable);
                    showExceptionToast(throwable);
                });
    }

    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.discard_message);
        builder.setMessage(R.string.changes_will_be_lost);
        // Discard closes without saving. Save copy goes through send with ACTION_SAVE_DRAFT, so it
        // passes the same network and address checks as a normal send.
        builder.setNegativeButton(R.string.discard, (dialog, which) -> getActivity().finish());
        builder.setPositiveButton(R.string.save_copy, (dialog, which) -> send(ACTION_SAVE_DRAFT, new Date()));
        builder.show();
    }

    private Contact[] intentToContact(Intent data) {
        // The contact picker returns a "key_result" list of bundles, each holding a display name
        // and an address. Each bundle becomes a Contact.
        ArrayList<Bundle> results = data.getParcelableArrayListExtra("key_result");
        Contact[] resList = new Contact[results.size()];
        for (int i = 0; i < resList.length; i++) {
            resList[i] = new Contact();
            Bundle bundle = results.get(i);
            resList[i] = new Contact(null, bundle.getString("key_display_name"), bundle.getString("key_address"), "0");
        }
        return resList;
    }

    private Contact emailAddressToContact(EmailAddress emailAddress) {
        return new Contact(null, emailAddress.getPersonal(), emailAddress.getAddress(), null);
    }

    public static ComposeFragment newInstance(FragmentArgs.ArgBuilder builder) {
        final ComposeFragment fragment = new ComposeFragment();
        // onCreate reads these arguments back through FragmentArgs.newInstance.
        fragment.setArguments(builder.build());
        return fragment;
    }

    @Override
    public void onSuccess(Date date) {
        Log.d(TAG, "Senging with date: " + date.toString());
        // A delayed send takes the same path as a normal send, with the picked date.
        send(ComposeFragment.this.action, date);
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is checked. A denial does nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // A zero-delay timer hop to the UI thread runs the follow-up after this callback has
            // returned.
            new Timer().schedule(
                    new TimerTask() {
                        @Override
                        public void run() {
                            ComposeFragment.this.getActivity().runOnUiThread(() -> ComposeFragment.this.onPermissionGranted(requestCode));
                        }
                    },
                    0
            );
        }

    }

    @Override
    public void onPermissionGranted(int requestCode) {
        // Each permission code continues with its pending step: open a picker, save contacts, or
        // attach shared files from the activity intent.
        switch (requestCode) {
            case ComposeFragment.MY_PERMISSIONS_REQUEST_ACCESS_ATTACHS:
                addAttachment();
                break;
            case ComposeFragment.MY_PERMISSIONS_REQUEST_CONTACT_PICK_TO:
                launchContactSelector(REQUEST_CONTACT_PICK_TO);
                break;
            case ComposeFragment.MY_PERMISSIONS_REQUEST_CONTACT_PICK_CC:
                launchContactSelector(REQUEST_CONTACT_PICK_CC);
                break;
            case ComposeFragment.MY_PERMISSIONS_REQUEST_CONTACT_PICK_BCC:
                launchContactSelector(REQUEST_CONTACT_PICK_BCC);
                break;
            case ComposeFragment.MY_PERMISSIONS_REQUEST_CONTACT_SAVE:
                addContactFromAddress(addrsToSave);
                break;
            case ComposeFragment.MY_PERMISSIONS_REQUEST_ACCESS_ATTACHS_ACTION_SEND:

                this.onActionSend(getActivity().getIntent());
                break;
            case ComposeFragment.MY_PERMISSIONS_REQUEST_ACCESS_ATTACHS_ACTION_SEND_MULTIPLE:
                this.onActionSendMultiple(getActivity().getIntent());
                break;
        }
    }

    private void setMenuItemState(boolean state) {
        // sendMenuItem is null until the send item has been tapped, so earlier calls do nothing.
        if (sendMenuItem != null) {
            sendMenuItem.setEnabled(state);
        }
    }
}
