/*
 * Shows one mail message. The header fields come from the Envelope in the fragment arguments. The
 * body is fetched in the background by rowid and rendered into a WebView, whose client loads
 * resources under the API endpoint itself, using a bearer token and a shared caching OkHttp
 * client. Menu items reply, forward, move, delete, show the source or reload with remote images,
 * mostly by starting ComposeActivity with the loaded Message as an extra. Attachments appear after
 * a storage permission grant; each is either queued with DownloadManager or downloaded through
 * RxDownloader and opened through a FileProvider URI. Several actions read the message field,
 * which is set only by loadMessage's delayed callback.
 */
package lv.inbox.mailapp.activity.message;

import android.accounts.Account;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;

import com.esafirm.rxdownloader.RxDownloader;
import com.github.dmstocking.optional.java.util.Optional;
import com.jakewharton.rxbinding.view.RxView;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.R;
import lv.inbox.mailapp.activity.PermissionGranted;
import lv.inbox.mailapp.activity.compose.ComposeActivity;
import lv.inbox.mailapp.activity.compose.ComposeFragment;
import lv.inbox.mailapp.activity.main.EnvelopeListFragment;
import lv.inbox.mailapp.activity.main.MainActivity;
import lv.inbox.mailapp.activity.message.action.FolderActionDispatch;
import lv.inbox.mailapp.activity.message.attachment.AttachmentListDialogFragment;
import lv.inbox.mailapp.dal.envelope.RXEnvelopeDataSource;
import lv.inbox.mailapp.rest.model.Attachment;
import lv.inbox.mailapp.rest.model.EmailAddress;
import lv.inbox.mailapp.rest.model.Envelope;
import lv.inbox.mailapp.rest.model.Message;
import lv.inbox.mailapp.rest.retrofit.CachedMessageApiService;
import lv.inbox.mailapp.rest.retrofit.MailApiService;
import lv.inbox.mailapp.rest.retrofit.ServiceBuilder;
import lv.inbox.mailapp.rest.retrofit.UriDownloader;
import lv.inbox.mailapp.rest.retrofit.converter.FileConverterFactory;
import lv.inbox.mailapp.util.AndroidUtils;
import lv.inbox.mailapp.util.DateUtil;
import lv.inbox.mailapp.util.Prefs;
import lv.inbox.mailapp.util.StringUtils;
import lv.inbox.mailapp.widget.BubbleSpan;
import lv.inbox.mailapp.widget.FullScreenLoadingProgress;
import lv.inbox.mailapp.widget.InboxFragment;
import lv.inbox.v2.folders.FolderListFragment;
import lv.inbox.v2.folders.MoveToDialogFragmentBuilder;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * Implements PermissionGranted so that onRequestPermissionsResult can route a grant back into
 * onPermissionGranted with the original request code.
 */
public class MessageFragment extends InboxFragment implements PermissionGranted {

	private static final String SHOW_REMOTE_IMAGES = MessageFragment.class.getName() + ".SHOW_REMOTE_IMAGES";
	private static final String TAG = MessageFragment.class.getName();
	/**
	 * Request code passed to askPermissionOn when "show attachments" is tapped, and matched again
	 * in onPermissionGranted to open the attachment list.
	 */
	public static final int MY_PERMISSIONS_REQUEST_DOWNLOAD_ATTACH = 2;
	/**
	 * Matches either the literal host text or an "<img" tag anywhere in the body. The find()
	 * result is stored in imageInMessage, which decides whether the "show remote images" menu item
	 * can appear.
	 */
	private static final Pattern IMAGE_IN_MESSAGE = Pattern.compile("https://b.ads.example|<img");
	/**
	 * Banner made visible when a loaded message reports an authentication failure; tapping it
	 * hides it again.
	 */
	private ConstraintLayout failedAuthNotification;

	/**
	 * Factory for the dispatcher that adds folder-specific menu items; onPrepareOptionsMenu uses
	 * it only on the first preparation.
	 */
	@Inject
	public FolderActionDispatch.Factory folderActions;

	@Inject
	public ServiceBuilder.Factory serviceBuilderFactory;

	@Inject
	public UriDownloader.Factory urlDownloaderFactory;

	@Inject 
	public CachedMessageApiService.Factory cachedMessageApiServiceFactory;

	/**
	 * Per-account data source, used to look up the envelope by rowid when loading and to change
	 * its state when deleting.
	 */
	@Inject
	public RXEnvelopeDataSource.Factory rxenvelopeDatasource;
	
	private Timber.Tree log = Timber.tag("MessageFragment");

	/**
	 * Built from this fragment in onCreate; supplies the account, account name, folder and whether
	 * the screen was opened from MainActivity.
	 */
	private FragmentArgs fragArgs;

	/**
	 * Local row id of the envelope, read from the arguments; it keys the message load, the move
	 * dialog and delete.
	 */
	private long rowid;

	/**
	 * Read from the "FOLDER_KEY" argument and handed to the move dialog as the source folder.
	 */
	private String folder;

	/**
	 * Envelope passed in the arguments; it fills the header views and decides whether link taps
	 * get the spam warning.
	 */
	private Envelope envelope;

	/**
	 * Stays null until loadMessage's delayed callback runs; reply, forward, source,
	 * showMainActivity and forwardAsAttachment all dereference it.
	 */
	private Message message;

	private FullScreenLoadingProgressWithBytesLoaded loading;

	/**
	 * Keeps the folder-action items from being added to the menu more than once across repeated
	 * onPrepareOptionsMenu calls.
	 */
	private boolean menuPrepared = false;

	/**
	 * False until a body is loaded, so the remote-images menu item stays hidden before then.
	 */
	private boolean imageInMessage;

	private TextView attachmentCount;

	/**
	 * Rebuilt on every message load from that message's attachments.
	 */
	private AttachmentListDialogFragment attachmentDialog;

	private LinearLayout showAttachmentsContainer;

	private TextView showAttachments;

	private TextView showDetails;

	private LinearLayout messageDetails;

	private Button showRemoteImagesButton;

	private WebView webView;

	private static OkHttpClient httpClient;

	/**
	 * Creates the client lazily, once per process. Only the first caller's context picks the cache
	 * directory; later calls ignore their argument. The method is synchronized so concurrent
	 * intercept calls cannot build two clients.
	 */
	private static synchronized OkHttpClient getHttpClient(Context context) {
		if (httpClient == null) {
			httpClient = new OkHttpClient.Builder()
					.cache(new Cache(new File(context.getCacheDir(), "http_cache"),
							1000*1024*1024)).build();
		}
		return httpClient;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Injection has to happen before anything touches the injected factories, which later
		// lifecycle methods use.
		MailAppApplication.getComponent(getContext()).inject(this);
		fragArgs = FragmentArgs.newInstance(this);
		loading = new FullScreenLoadingProgressWithBytesLoaded(getActivity());
		// Add message-specific options menu
		setHasOptionsMenu(true);
	}

	@Override
	public void onPause() {
		// Hides the loading dialog so it is not left showing while the fragment is paused.
		loading.hide();
		super.onPause();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The arguments must hold a serialized Envelope and a rowid; the code uses them without
		// null checks.
		Bundle arguments = getArguments();

		envelope = (Envelope) arguments.getSerializable(EnvelopeListFragment.MESSAGE_ENVELOPE);
		rowid = arguments.getLong(EnvelopeListFragment.ENVELOPE_ROWID);
		folder = arguments.getString("FOLDER_KEY");

		View rootView = inflater.inflate(R.layout.message_view_layout, container, false);

		attachmentCount = rootView.findViewById(R.id.attachments_label);

		// Grab UI components to update.
		ImageView flag = rootView.findViewById(R.id.message_view_flag);
		ImageView important = rootView.findViewById(R.id.message_view_important);
		if (envelope.isImportant()) {
			important.setVisibility(View.VISIBLE);
		} else {
			important.setVisibility(View.GONE);
		}

		// A replied dot takes precedence over a forwarded one; with neither flag set, the icon is
		// hidden.
		flag.setVisibility(View.VISIBLE);
		if (envelope.isAnswered()) {
			flag.setImageDrawable(getResources().getDrawable(R.drawable.dot_replied));
		} else if (envelope.isForwarded()) {
			flag.setImageDrawable(getResources().getDrawable(R.drawable.dot_forwarded));
		} else {
			flag.setVisibility(View.GONE);
		}
		TextView from = rootView.findViewById(R.id.message_view_from);
		TextView fromLabel = rootView.findViewById(R.id.from_label_textview);
		TextView subject = rootView.findViewById(R.id.message_view_subject);
		TextView to = rootView.findViewById(R.id.message_view_to);
		TextView cc = rootView.findViewById(R.id.message_view_cc);
		TextView dateRecieved = rootView.findViewById(R.id.message_view_date_recieved);
		webView = rootView.findViewById(R.id.message_content_view);

		// The WebView client is installed only when the token observable emits a token. The token
		// is captured by the client for every intercepted request.
		authenticationHelper.getAccessToken(authenticationHelper.getCachedAccount(), getActivity()).forEach(token -> {
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public WebResourceResponse shouldInterceptRequest(WebView view, String urlLocal) {
					urlLocal = urlLocal.replaceFirst("access_token=[^&]+&", "");
					log.d("Requesting to load: "  + urlLocal);
					// Only URLs under the API endpoint are fetched here with the bearer header;
					// all others go through WebView's default loading.
					if (urlLocal.startsWith(appConf.getMapiEndpoint())) {
						log.d("Loading: "  + urlLocal);
						try {
							// One shared client and cache object serves every intercepted
							// request. It uses the "http_cache" directory, capped at
							// 1000*1024*1024 = 1,048,576,000 bytes.
							OkHttpClient client = getHttpClient(getContext());
							Headers headers = new Headers.Builder()
									.add("Authorization", "Bearer " + token).build();

							// The max-age of 30 days lets the shared cache answer with stored
							// responses up to 30 days old instead of going to the network.
							Request request = new Request.Builder().url(urlLocal).get().headers(headers)
									.cacheControl(
											new CacheControl.Builder().maxAge(30, TimeUnit.DAYS).build())
									.build();
							Response response = client.newCall(request).execute();
							log.d("Loaded, response code: " + response.code());
							InputStream input = null;
							String contentTypeValue = null;
							String encodingValue = null;
							ResponseBody body = response.body();
							// A missing body leaves the content type, encoding and stream all null
							// in the returned response.
							if (body != null) {
								MediaType contentType = body.contentType();
								if (contentType != null) {
									contentTypeValue = contentType.toString();
									Charset charset = contentType.charset();
									if (charset != null) {
										encodingValue = charset.toString();
									}
								}
								input = body.byteStream();
							}
							log.d("Loaded: " + urlLocal + ", contentTypeValue="+contentTypeValue+", encodingValue=" + encodingValue);
							return new WebResourceResponse(contentTypeValue, encodingValue, input);
						} catch (Exception e) {
							log.e("Failed to load custom resource, falling back to default", e);
							return super.shouldInterceptRequest(view, urlLocal);
						}
					} else {
						return super.shouldInterceptRequest(view, urlLocal);
					}
				}
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String urlLocal) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					intent.setData(Uri.parse(urlLocal));
					try {
						if (envelope.getFolder().equalsIgnoreCase("INBOX/spam")) {
							showSpamFolderLinkWarning();
							return true;
						} else {
							startActivity(intent);
							return true;
						}
					} catch (Exception e) {
						return false;
					}
				}
			});
		});
		getActivity().registerForContextMenu(webView);

		LinearLayout ccContainer = rootView.findViewById(R.id.message_view_cc_container);
		// An empty To list hides both the label and the value.
		EmailAddress[] tos = envelope.getTo();
		String toString = addressesToFullStringString(tos);
		if (toString.length() > 0) {
			to.setText(toString);
		} else {
			rootView.findViewById(R.id.message_view_to_label).setVisibility(View.GONE);
			to.setVisibility(View.GONE);
		}
		EmailAddress[] fromA = envelope.getFroms();
		// The collapsed sender line uses bubble spans; the details toggle switches it to the plain
		// comma-separated form.
		SpannableStringBuilder fromStringBuilder = addressesToString(fromA);
		if (fromStringBuilder.length() > 0) {
			from.setText(fromStringBuilder);
		} else {
			from.setVisibility(View.GONE);
		}
		EmailAddress[] ccA = envelope.getCCs();
		String ccS = addressesToFullStringString(ccA);
		if (ccS.length() > 0) {
			cc.setText(ccS);
		} else {
			rootView.findViewById(R.id.message_view_cc_label).setVisibility(View.GONE);
			ccContainer.setVisibility(View.GONE);

		}
		TextView bcc = rootView.findViewById(R.id.message_view_bcc);
		LinearLayout bccContainer = rootView.findViewById(R.id.message_view_bcc_container);
		EmailAddress[] bccA = envelope.getBCCs();
		// The BCC array is read for its length directly, so getBCCs must not return null here,
		// unlike the null-tolerant helpers.
		if (bccA.length > 0) {
			bcc.setText(addressesToFullStringString(bccA));
		} else {
			rootView.findViewById(R.id.message_view_bcc_label).setVisibility(View.GONE);
			bccContainer.setVisibility(View.GONE);
		}
		subject.setText(envelope.getSubject());

		// Tapping the sender opens ComposeActivity with a SENDTO mailto: URI for the sender's
		// address and the active account name.
		subscriptions.add(RxView.clicks(from).subscribe(unused -> {
			Intent composeAnswer = new Intent();
			composeAnswer.setAction(Intent.ACTION_SENDTO);
			composeAnswer.setData(Uri.parse("mailto:" + envelope.getFromAddress()));
			composeAnswer.setClass(getActivity(), ComposeActivity.class);
			composeAnswer.putExtra(Prefs.ACTIVE_USER, fragArgs.getAccount().name);
			startActivity(composeAnswer);
		}));

		showAttachmentsContainer = rootView.findViewById(R.id.show_attachments_container);
		showAttachments = rootView.findViewById(R.id.show_attachments);
		showAttachments.setText(getUnderLineString(getResources().getString(R.string.show)));

		// The attachment list is not shown here; it opens from onPermissionGranted once storage
		// permission is granted.
		showAttachments.setOnClickListener(v -> {
			askPermissionOn(MY_PERMISSIONS_REQUEST_DOWNLOAD_ATTACH, android.Manifest.permission.WRITE_EXTERNAL_STORAGE,this);
		});

		showDetails = rootView.findViewById(R.id.show_details);
		messageDetails = rootView.findViewById(R.id.message_details);
		showDetails.setText(getUnderLineString(getResources().getString(R.string.details)));
		// Toggles the details block. Collapsing restores the bubble-span sender and hides its
		// label; expanding shows the full address string and the "from" label.
		showDetails.setOnClickListener(view -> {

			if (messageDetails.getVisibility() == LinearLayout.VISIBLE) {
				showDetails.setText(getUnderLineString(getResources().getString(R.string.details)));
				messageDetails.setVisibility(LinearLayout.GONE);
				EmailAddress[] froms = envelope.getFroms();
				SpannableStringBuilder tv = addressesToString(froms);

				if (tv.length() > 0) {
					from.setText(tv);
				} else {
					from.setVisibility(View.INVISIBLE);
				}
				fromLabel.setVisibility(View.GONE);
			} else {
				showDetails.setText(getUnderLineString(getResources().getString(R.string.hide)));
				messageDetails.setVisibility(LinearLayout.VISIBLE);
				EmailAddress[] froms = envelope.getFroms();
				String tv = addressesToFullStringString(froms);
				from.setText(tv);
				fromLabel.setVisibility(View.VISIBLE);
			}
		});

		dateRecieved.setText(DateUtil.dateToLongString(envelope.getRecievedDateTime(), getActivity()));

		// Reloads the same message with image loading turned on, whatever the preference says.
		showRemoteImagesButton = (Button) rootView.findViewById(R.id.show_remote_images);
		showRemoteImagesButton.setOnClickListener(view -> {
			loadMessage(true);
		});
		failedAuthNotification = rootView.findViewById(R.id.failed_auth_notification);
		failedAuthNotification.setOnClickListener(v -> failedAuthNotification.setVisibility(View.GONE));
		// The first load follows the user's preference for showing images.
		loadMessage(prefs.haveToShowImages());
		return rootView;
	}

	/**
	 * Neutral button only; closing the dialog does nothing else, so a spam link is never opened.
	 */
	private void showSpamFolderLinkWarning() {
		new AlertDialog.Builder(getContext())
				.setMessage(R.string.you_cannot_open_links_from_spam_folder)
				.setNeutralButton(R.string.ok, (dialog1, which) -> {})
				.show();
	}

	/**
	 * Looks up the envelope by rowid, gets a token for that envelope's account, then asks the
	 * cached message API for the body in "html". The last argument passed is 500*1024 = 512,000.
	 * The result is delivered on the main thread.
	 */
	private void loadMessage(boolean showImages) {
		Observable<Message> messageObservable = rxenvelopeDatasource.create(fragArgs.getAccount().name)
				.getEnvelopeByRowId(rowid)
				.flatMap(envelope -> {
					Account account = envelope.getAccount();
					return authenticationHelper.getAccessTokenSync(account)
							.flatMap(token -> cachedMessageApiServiceFactory.create(account)
									.message(account.name, envelope.getFolder(), envelope.getMsguid(), "html", true, false, 500*1024L));
				});
		subscriptions.add(messageObservable
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(message -> {
					// The auth-failure banner is shown, but rendering still continues with
					// whatever body came back.
					if (message.hasAuthFail())
						showAuthFailWarning();
					// Rendering is delayed by 100 ms. The isAdded check stops a detached fragment
					// from touching views or resources, and the message field is only assigned
					// after that check.
					webView.postDelayed(() -> {
						if(!isAdded()){
							return;
						}
						MessageFragment.this.message = message;
						WebSettings settings = webView.getSettings();
						settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
						settings.setSupportZoom(true);
						settings.setBuiltInZoomControls(true);
						if (! AndroidUtils.isPreJB()) {
							settings.setDisplayZoomControls(false);
						}
						settings.setUseWideViewPort(true);
						// JavaScript stays off for message bodies regardless of the showImages
						// choice.
						settings.setJavaScriptEnabled(false);
						// Loading images is switched per load; reloading with true is the only way
						// remote images become visible here.
						if (showImages) {
							settings.setLoadsImagesAutomatically(true);
						} else {
							settings.setLoadsImagesAutomatically(false);
						}
						settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
						settings.setDefaultTextEncodingName("utf-8");
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							// enable both <img src="http://"> and <img src=https://">
							settings.setMixedContentMode(0);
						}

						// The scan runs on the raw body before the HTML wrapper is added.
						Matcher matcher = IMAGE_IN_MESSAGE.matcher(message.getMessageText());

						imageInMessage = matcher.find();

						String messageText = message.getMessageText();
						String data = getHtmlForWebView(messageText) + "<link rel=\"stylesheet\" type=\"text/css\" href=\"style.css\" />";
						webView.loadDataWithBaseURL("file:///android_asset/", data, "text/html", "UTF-8", null);
						webView.setInitialScale(100);

						Attachment[] attachments = message.getAttachments();
						// The list is replaced on each load.
						attachmentDialog = AttachmentListDialogFragment.create(attachments, getId());

						// For example, 3 attachments select the plural form for 3, filled with the
						// number 3.
						attachmentCount.setText(getResources()
								.getQuantityString(R.plurals.attachments_count, attachments.length, attachments.length));
						// The attachments row is only ever made visible here, never hidden again
						// on a later load.
						if (attachments.length > 0) {
							showAttachmentsContainer.setVisibility(View.VISIBLE);
						}
					},100);
				}, e -> {
					Log.e(TAG, "Failed to load message", e);
					webView.loadDataWithBaseURL(null,"Failed to load message", "text/html", "utf-8",null);
		}));
	}

	private void showAuthFailWarning() {
		failedAuthNotification.setVisibility(View.VISIBLE);
	}

	public void OnAttachmentDownloadClicked(Attachment attachment, Context context) {
		DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		if (downloadManager != null) {
			authenticationHelper.getAccessToken(fragArgs.getAccount(), getActivity()).forEach(token -> {
				Uri downloadUri = Uri.parse(attachment.href.split("\\?access_token")[0]);

				String defaultPath = prefs.getSaveAttachmentDefaultPath();
				String actualPath = prefs.getSaveAttachmentPath();

				// Where isPost9 holds, the default save path is used. Otherwise the user's chosen
				// path is tried first, and if building or queuing that request throws, the default
				// path is used.
				if (AndroidUtils.isPost9()) {
					DownloadManager.Request request = makeRequest(downloadUri, token, defaultPath, attachment.name, attachment.mime.toLowerCase());
					downloadManager.enqueue(request);

				} else {
					try {
						DownloadManager.Request request = makeRequest(downloadUri, token, actualPath, attachment.name, attachment.mime.toLowerCase());
						downloadManager.enqueue(request);
					} catch (Exception e) {
						DownloadManager.Request request = makeRequest(downloadUri, token, defaultPath, attachment.name, attachment.mime.toLowerCase());
						downloadManager.enqueue(request);
					}

				}
			});
		}

	}
	/**
	 * Builds the destination as a file: URI from the folder and the cleaned name. The MIME type is
	 * looked up from the lowercased destination's extension, falling back to the attachment's own
	 * type. The completion notification stays visible.
	 */
	private DownloadManager.Request makeRequest(Uri downloadUri, String token, String path, String attachment, String mime) {
		String sanitizedAttachment = sanitizeFileName(attachment);
		String downloadedTo = "Downloading " + downloadUri + ", to folder: " + path;
		File file = new File(path, sanitizedAttachment);
		Uri destinationFile = Uri.parse("file:" + file.toString());
		String mimeType = getMimeType(destinationFile.toString().toLowerCase());
		if (mimeType == null) {
			mimeType = mime;
		}
		return new DownloadManager.Request(downloadUri)
				.addRequestHeader("Authorization", "Bearer " + token)
				.setDestinationUri(destinationFile)
				.setMimeType(mimeType)
				.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
				.setDescription("Downloaded to: " + path);
	}

	/**
	 * Drops empty and whitespace-only pieces between dots, then URI-encodes the result. For
	 * example, "a b..pdf" splits into "a b", "" and "pdf", joins to "a b.pdf", and encodes to
	 * "a%20b.pdf".
	 */
	private String sanitizeFileName(String attachment) {
		String[] split = attachment.split("\\.");
		List<String> list = new LinkedList<>();
		for (String s : split) {
			if (! s.trim().equals("")) {
				list.add(s.trim());
			}
		}
		String join = StringUtils.join(list, ".");
		return Uri.encode(join);
	}

	/**
	 * Uses the same save-path choice as the download action, but through RxDownloader, which emits
	 * the saved path. The saved file is then opened with ACTION_VIEW and a read grant; download
	 * errors are only logged.
	 */
	public void OnAttachmentShowClicked(Attachment attachment, Context context){
		Observable<String> obs = authenticationHelper.getAccessToken(fragArgs.getAccount(), getActivity())
				.flatMap(token -> {
					Uri downloadUri = Uri.parse(attachment.href.split("\\?access_token")[0]);
					String defaultPath = prefs.getSaveAttachmentDefaultPath();
					String actualPath = prefs.getSaveAttachmentPath();

					if (AndroidUtils.isPost9()) {
						return RxDownloader.getInstance(getContext()).download(makeRequest(downloadUri, token, defaultPath, attachment.name, attachment.mime.toLowerCase()));
					} else {
						try {
							return RxDownloader.getInstance(getContext()).download(makeRequest(downloadUri, token, actualPath, attachment.name, attachment.mime.toLowerCase()));
						} catch (Exception e) {
							return RxDownloader.getInstance(getContext()).download(makeRequest(downloadUri, token, defaultPath, attachment.name, attachment.mime.toLowerCase()));
						}

					}
				});
		subscriptions.add(obs.subscribe(path -> {
			String downloadedTo = "Downloaded to: " + path;
			Intent target = new Intent();
			target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			target.setAction(Intent.ACTION_VIEW);
			try {
				Uri downloadedFile = Uri.parse(path);
				// Guesses the type from the file extension first, then falls back to the
				// attachment's declared MIME type.
				String contentTypeValue = getMimeType(downloadedFile.toString().toLowerCase());
				if (contentTypeValue == null) {
					contentTypeValue = attachment.mime.toLowerCase();
				}
				// The content URI comes from the FileProvider authority named in the string
				// resource, so the viewer app can read the private file.
				target.setDataAndType(
				  FileProvider
					.getUriForFile(context,
					  context.getString(R.string.file_provider),
					  new File(downloadedFile.getPath())),
				  contentTypeValue);
				context.startActivity(target);
			} catch (ActivityNotFoundException e) {
				new AlertDialog.Builder(context)
				  .setMessage(context.getString(R.string.attachment_handler_not_found_for_type) + ": " + attachment.mime.toLowerCase())
				  .setNeutralButton(R.string.ok, (dialog, which) -> {
				  })
				  .show();
			}
		}, 
		e -> {
			Log.e(TAG,"Failure to download attachment",e);
		}));
	}
	

	@Override
	public void onPrepareOptionsMenu(@NonNull Menu menu) {
		// The remote-images item shows only when the preference is off and the body matched the
		// image pattern.
		if (menu.findItem(R.id.message_view_action_show_remote_images) != null) {

			boolean showImages = prefs.haveToShowImages();
			menu.findItem(R.id.message_view_action_show_remote_images).setVisible(! showImages && imageInMessage);
		}

		// The reply-all check runs on every preparation because the message may load after the
		// menu was first built; the folder actions are added only once.
		addReplyAllMenu(menu);
		if (menuPrepared) {
			return;
		}
		folderActions
		  .create(getActivity(), fragArgs.getAccount(), fragArgs.getFolder(), rowid)
		  .onPrepareOptionsMenu(menu);

		menuPrepared = true;
	}

	/**
	 * Shows reply-all when there is any CC, more than one To, or any BCC. For example, one To and
	 * no CC or BCC leaves the item as it was. The To array is assumed to be non-null.
	 */
	private void addReplyAllMenu(Menu menu) {
		boolean canReplyToAll = false;
		if(message != null){
			canReplyToAll = ( message.getCCs() != null && message.getCCs().length > 0 ||
			  message.getTo().length > 1 ||
			  message.getBCCs() != null && message.getBCCs().length > 0);
			if (canReplyToAll) {
				if (menu.findItem(R.id.message_view_action_reply_all) != null) {

					menu.findItem(R.id.message_view_action_reply_all).setVisible(true);
				}
			}
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				try {
					// If navigating back throws, for example because the message has not loaded
					// yet, the error is logged and the item is reported as not handled.
					showMainActivity();
				} catch (Exception ex) {
					Log.e(TAG, ex.getMessage(), ex);
					return false;
				}
				return true;
			case R.id.message_view_action_reply:
				reply();
				return true;
			case R.id.message_view_action_reply_all:
				replyAll();
				return true;
			case R.id.message_view_action_forward:
				forward();
				return true;
			case R.id.message_view_action_move:
				showMoveToDialog(new long[]{rowid});
				return true;
			case R.id.message_view_action_delete:
				delete();
				return true;
			case R.id.message_view_action_show_remote_images:
				showRemoteImages();
				return true;
			case R.id.menu_forward_as_attachment:
				forwardAsAttachment();
				return true;
			case R.id.message_view_action_show_source:
				showMessageSource();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	private void showRemoteImages() {
		loadMessage(true);
	}

	private void forwardAsAttachment() {
		loading.show();
		Account account = fragArgs.getAccount();
		authenticationHelper.getAccessTokenSync(account).flatMap(token -> {
			String messageFolder = message.getFolder();
			long msguid = message.getMsguid();
			File file = forwardFile(getContext(), account.name, messageFolder, msguid);
			return serviceBuilderFactory.create(appConf.getMapiEndpoint(), Optional.of(account))
			  .setConverterFactory(FileConverterFactory.create(file))
			  .build(MailApiService.class)
			  .messageEmlAsByteStream(account.name, messageFolder, msguid);
		})
		  .subscribeOn(Schedulers.io())
		  .observeOn(AndroidSchedulers.mainThread())
		  .subscribe(file -> {
		  	loading.hide();
			  // A null file ends the flow quietly once the dialog is hidden.
			  if (file == null) return;
			  final String path = "file://" + file.getPath();
			  Intent intent = new Intent();
			  intent.setClass(getActivity(), ComposeActivity.class);
			  intent.putExtra(Prefs.ACTIVE_USER, account.name);
			  intent.setAction(Intent.ACTION_SEND);
			  intent.putExtra(ComposeFragment.MESSAGE, message);
			  intent.putExtra(Intent.EXTRA_SUBJECT, "FWD: " + message.getSubject());
			  intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
			  
			  this.startActivity(intent);
		  },  e -> {
			  loading.hide();
			  Log.e(TAG,"Error while loading message", e);
		  });
	}

	/**
	 * The cache file forwardAsAttachment saves a message's .eml in, named by the SHA-1 of
	 * "account-folder-msguid": the same message always maps to the same file.
	 */
	public static File forwardFile(Context context, String account, String folder, long msguid) {
		return new File(context.getCacheDir(), StringUtils.sha1Encode(account + "-" + folder + "-" + msguid) + ".eml");
	}

	/**
	 * Opens the raw source view keyed by the loaded message's folder, UID and the active account
	 * name.
	 */
	private void showMessageSource() {
		Intent i = new Intent(getActivity(), MessageSourceActivity.class);
		i.putExtra("FOLDER_KEY", message.getFolder());
		i.putExtra("MSGUID_KEY", message.getMsguid());
		i.putExtra(Prefs.ACTIVE_USER, fragArgs.getAccountName());
		startActivity(i);
	}

	/**
	 * When opened from MainActivity, finishing returns to it. Otherwise MainActivity is started on
	 * the message's folder, with CLEAR_TOP collapsing any copy above it, and a slide-out animation
	 * is played.
	 */
	private void showMainActivity() {
		if (fragArgs.isFromMainActivity()) {
			getActivity().finish();
		} else {
			Intent intent = new Intent(getActivity(), MainActivity.class);
			intent.putExtra(FolderListFragment.Companion.getSELECTED_FOLDER_NAME(), message.getFolder());
			intent.putExtra(Prefs.ACTIVE_USER, fragArgs.getAccountName());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

			startActivity(intent);
			getActivity().overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
		}
	}

	/**
	 * Across the compose launches in this fragment, COMPOSE_ACTION is 1 for reply, 2 for reply all
	 * and 3 for forward, always with the loaded message as an extra.
	 */
	private void reply() {
		Intent intent = new Intent();
		intent.setClass(getActivity(), ComposeActivity.class);
		intent.putExtra(ComposeFragment.MESSAGE, message);
		intent.putExtra(ComposeFragment.COMPOSE_ACTION, 1);
		intent.putExtra(Prefs.ACTIVE_USER, fragArgs.getAccountName());
		startActivity(intent);
	}

	private void forward() {
		Intent intent = new Intent();
		intent.setClass(getActivity(), ComposeActivity.class);
		intent.putExtra(ComposeFragment.MESSAGE, message);
		intent.putExtra(ComposeFragment.COMPOSE_ACTION, 3);
		intent.putExtra(Prefs.ACTIVE_USER, fragArgs.getAccountName());
		startActivity(intent);
	}

	private void replyAll() {
		Intent intent = new Intent();
		intent.setClass(getActivity(), ComposeActivity.class);
		intent.putExtra(ComposeFragment.MESSAGE, message);
		intent.putExtra(ComposeFragment.COMPOSE_ACTION, 2);
		intent.putExtra(Prefs.ACTIVE_USER, fragArgs.getAccountName());
		startActivity(intent);

	}

	/**
	 * Only this message's rowid is passed, together with the folder taken from the arguments.
	 */
	private void showMoveToDialog(long[] rowids) {
		MoveToDialogFragmentBuilder.newMoveToDialogFragment(fragArgs.getAccount(), rowids,folder)
				.show(getFragmentManager(), "FolderChooser");
	}

	/**
	 * Three choices: cancel does nothing, the positive button downloads through DownloadManager,
	 * and the neutral button downloads and opens the file.
	 */
	public void onAttachAction(final Attachment attachment, final Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setNegativeButton(R.string.cancel, (dialog,which) -> {});
		builder.setPositiveButton(R.string.download_attachment,
		  (dialog, id) -> OnAttachmentDownloadClicked(attachment, context));
		builder.setNeutralButton(R.string.show_attachment,
		  (dialog, id) -> {
			  OnAttachmentShowClicked(attachment, context);
		  });
		builder.setMessage(attachment.name);
		builder.show();
	}

	/**
	 * Sets the envelope to state 4 in the background and finishes the activity right away, without
	 * waiting for the update to report back.
	 */
	private void delete() {
		Observable<Integer> observable = rxenvelopeDatasource.create(fragArgs.getAccountName()).setEnvelopeState(rowid, 4);
		observable.subscribeOn(Schedulers.io())
		  .observeOn(AndroidSchedulers.mainThread())
		  .forEach(integer -> {
			  Timber.tag(TAG).d("Hidden: " + rowid);
		  });
		getActivity().finish();
	}

	/**
	 * The underline span covers the whole text, from 0 to its length.
	 */
	private SpannableString getUnderLineString(String s) {
		SpannableString spanString = new SpannableString(s);
		spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
		return spanString;
	}

	/**
	 * Concatenates one bubble span per address with no separator; a null array gives an empty
	 * builder.
	 */
	private SpannableStringBuilder addressesToString(EmailAddress[] adresses) {

		SpannableStringBuilder sb = new SpannableStringBuilder();
		if (adresses != null) {
			for (EmailAddress adress : adresses) {
				sb.append(addressToString(adress));
			}
		}
		return sb;
	}

	/**
	 * Joins printable addresses with ", ". For example, "a@x" and "b@y" become "a@x, b@y". No
	 * extra separator is added when the text so far already ends in a comma, and null gives "".
	 */
	private String addressesToFullStringString(EmailAddress[] adresses) {

		StringBuilder sb = new StringBuilder();
		if (adresses != null) {
			for (EmailAddress adress : adresses) {
				if(sb.length() > 0 && !sb.toString().trim().endsWith(",")) {
					sb.append(", ");
				}
			  sb.append(adress.toMailPrintableAddress());
			}
		}
		return sb.toString();
	}

	private CharSequence addressToString(EmailAddress adress) {
		return new BubbleSpan(getActivity()).spanBuilderFromString(adress.toMailAddress(), adress.getPersonal());
	}

	/**
	 * Theme colors are injected only for plain-text bodies, or while no message is stored yet, so
	 * HTML mail keeps its own colors. Every body is wrapped with a blockquote style and a
	 * device-width viewport.
	 */
	private String getHtmlForWebView(String bodyText) {
		// get colors from the theme
		int[] colorsAndroidAttrs = new int[] { android.R.attr.colorBackground, android.R.attr.colorForeground, android.R.attr.textColorHighlight};

		TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(colorsAndroidAttrs);

		// getResourceId returns -1 when the theme value is not a resource reference, and that
		// skips the color CSS.
		int colorBackgroundIndex = typedArray.getResourceId(0, -1);
		int colorForegroundIndex = typedArray.getResourceId(1, -1);
		int linkColorForegroundIndex = typedArray.getResourceId(2, -1);
		typedArray.recycle();

		String bodyHTML = bodyText;
		String css = "";

		if (message == null || !message.isHtml()) {
			if (colorBackgroundIndex > 0 && colorForegroundIndex > 0) {

				try {
					String bgColor = toHtmlColor(getContext().getResources().getColor(colorBackgroundIndex));
					String fgColor = toHtmlColor(getContext().getResources().getColor(colorForegroundIndex));
					String linkForeColor = toHtmlColor(getContext().getResources().getColor(linkColorForegroundIndex));
					css = "body { background-color: " + bgColor + ";color: " + fgColor + ";}a:link { color: " + linkForeColor + "; }";

				} catch (Exception e) {
					// theme colors unavailable, no custom colors
					css = "";
				}
			}
		}
		String head = "<html><head><style type=\"text/css\">" + css + "blockquote {\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0border-left: 1px solid #CCC;\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0margin: 0pt 0pt 0pt 0.8ex;\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0padding-left: 1ex;\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0};";
		String out = head;

		out +="</style><meta name=\"viewport\" content=\"width=device-width\"/></head><body>" + bodyHTML + "</body></html>";
		return out;
	}

	/**
	 * Formats the ARGB int as hex and drops the first two characters, the alpha. For example,
	 * 0xFF336699 becomes "FF336699" and then "336699".
	 */
	private String toHtmlColor(int color) {
		String hex = String.format("%X", color);
		hex= hex.substring(2);
		return hex;
	}

	/**
	 * Arguments come from the builder, so FragmentArgs.newInstance can read them back in onCreate.
	 */
	public static MessageFragment newInstance(FragmentArgs.ArgBuilder builder) {
		MessageFragment f = new MessageFragment();
		f.setArguments(builder.build());
		return f;
	}

	@Override
	public void onPermissionGranted(int type) {
		// Only the attachment request code is handled; other codes are ignored. The grant arrives
		// after the permission callback, so the fragment may have been detached.
		switch (type) {
			case MY_PERMISSIONS_REQUEST_DOWNLOAD_ATTACH:
				if (!isAdded()) {
					return;
				}
				Log.e(TAG, "Permission has been granted");
				// Builds a fresh dialog from the loaded message's attachments, so the message must
				// be loaded by the time permission is granted.
				AttachmentListDialogFragment attachmentDialog = AttachmentListDialogFragment.create(message.getAttachments(), getId());
				attachmentDialog.show(getFragmentManager(), "Attachments");
				break;
		}
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// If request is cancelled, the result arrays are empty.
		// The grant is handled after this callback, back on the UI thread.
		if (grantResults.length > 0
		  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			new Timer().schedule(new TimerTask() {
				@Override
				public void run() {
					getActivity().runOnUiThread(() -> onPermissionGranted(requestCode));
				}
			}, 0);

		}
	}

	/**
	 * A loading dialog whose update method appends a human-readable byte count to the "loading"
	 * text.
	 */
	public static class FullScreenLoadingProgressWithBytesLoaded extends FullScreenLoadingProgress {

		private final Context context;

		public FullScreenLoadingProgressWithBytesLoaded(Context context) {
			super(context);
			this.context = context;
		}

		public void update(long bytesWritten) {
			getProgressDialog().setMessage(context.getString(R.string.loading) + " " + StringUtils.bytesToHumanReadable(bytesWritten));
		}
	}

	/**
	 * Looks up the type by file extension, so "file:/d/report.pdf" gives "application/pdf"; an
	 * unknown extension gives null and callers then use the attachment's declared type.
	 */
	public static String getMimeType(String url) {
		String type = null;
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		if (extension != null) {
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		}
		return type;
	}

}
