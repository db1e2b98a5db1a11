/*
 * Represents a local file picked for a message being composed, exposed through the
 * ComposeAttachment interface. uriToAttachment turns a content: or file: URI into an instance,
 * reading its name, size and MIME type and opening a stream on it. Only the URI string survives
 * Java serialization because the stream is transient, so update must be called with a Context to
 * reopen the stream before in() is read again. Members that describe a stored server message, such
 * as folder, id and msguid, return null or -1.
 */
package lv.inbox.mailapp.rest.model;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Serializable;

import rx.Observable;

import timber.log.Timber;

public class IsFileComposeAttachmentAdapter implements ComposeAttachment, Serializable {

    private final String name, mime;
    private final long length;
    /**
     * Transient: lost on serialization and restored only by update.
     */
    private transient InputStream in;
    private static final String TAG = "IsFileComposeAttachmentAdapter";
    /**
     * Kept as a string so the object stays serializable; getUri parses it anew on each call.
     */
    private String uri;

    public IsFileComposeAttachmentAdapter(InputStream in, String name, long length, String mime, Uri uri) {
        this.in = in;
        this.name = name;
        this.length = length;
        this.mime = mime;
        // A null Uri throws NullPointerException here.
        this.uri = uri.toString();
    }

    @Override
    public boolean isLocal() {
        return true;
    }

    @Override
    public boolean isRef() {
        return false;
    }

    @Override
    public Uri getUri() {
        return Uri.parse(uri);
    }

    @Override
    public String getFolder() {
        return null;
    }

    @Override
    public int getId() {
        return -1;
    }

    @Override
    public long getMsguid() {
        return -1;
    }

    @Override
    public String getName() {
        // Newlines and semicolons are removed, e.g. "a;b\n.txt" becomes "ab.txt".
        return this.name.replace("\n", "").replace(";", "");
    }

    @Override
    public String getDisplayName() {
        return getName();
    }

    @Override
    public String getMime() {
        return mime;
    }

    @Override
    public long getSize() {
        return length;
    }

    @Override
    public long mimeSize() {
        // Worked: 1000 bytes gives 1000 + 370 = 1370; the cast drops fractions, so 10 bytes gives
        // 13.
        return length + (long) (length * 0.37);
    }

    @Override
    public InputStream in() {
        return in;
    }

    @Override
    public void update(Context c) {

        Timber.tag(TAG).d("--------------___> UPDATEING ATTACHMENT!!!!!!");
        try {
            Uri uri = getUri();
            Timber.tag(TAG).d("Attachment URI: " + uri.toString());
            // Three URI shapes are handled: a bare absolute path, file: or scheme-less strings,
            // and content: URIs opened through the ContentResolver; any other scheme leaves the
            // old stream in place.
            if(uri.toString().startsWith("/"))
            {
                String file = uri.toString();
                in = new FileInputStream(new File(file));
            } else if (uri.getScheme() == null || uri.getScheme().equals("file")) {
                String file = uri.toString();
                in = new FileInputStream(new File(file.substring(7, file.length())));
            } else if (uri.getScheme().equals("content")) {
                in = c.getContentResolver().openInputStream(uri);
            } else {
                Timber.tag(TAG).e("UNKNOWN URI: " + getUri().getPath());
            }
            Timber.tag(TAG).d("Attachment update successfull: " + in);
        } catch (Exception e) {
            Timber.tag(TAG).e(e, e.getMessage());
        }
    }

    @Override
    public void setUri(Uri shareAttachmentUri) {
        this.uri = shareAttachmentUri.toString();
    }

    public static Observable<ComposeAttachment> uriToAttachment(Context c, Uri uri) {
        // The work runs on each subscription; every success emits exactly one attachment.
        return Observable.create(subscriber -> {
            Timber.tag("ComposeAttachment").d("ATTACH URI: " + uri);
            try {

                // A URI without a scheme makes getScheme return null and this call throw, which
                // the outer catch reports through onError.
                if (uri.getScheme().equals("content")) {
                    String name = null;
                    long size = -1;
                    // Name and size come from the provider's OpenableColumns; only the first row
                    // is read and the cursor is closed in every case.
                    Cursor c2 = c.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null);
                    try {
                        if (c2 != null && c2.moveToFirst()) {
                            name = c2.getString(0);
                            size = c2.getInt(1);
                        }
                    } finally {
                        if (c2 != null) c2.close();
                    }
                    // Fallback when the provider gives no display name, e.g. ".../document/42"
                    // yields "42".
                    if (name == null) name = uri.getLastPathSegment();
                    try {
                        // A length from the file descriptor replaces the cursor's size; if opening
                        // it fails, the cursor value, or -1, is kept.
                        AssetFileDescriptor d = c.getContentResolver().openAssetFileDescriptor(uri, "r");
                        size = d.getLength();
                        d.close();
                    } catch (Exception e) {
                        Timber.tag("ComposeAttachment").e(e, e.getMessage());
                    }
                    InputStream is = c.getContentResolver().openInputStream(uri);
                    String mime = c.getContentResolver().getType(uri);
                    Timber.tag("ComposeAttachment").d("IsFileComposeAttachmentAdapter(is, " + name + ", " + size + ", " + mime + ", " + uri + ")");
                    subscriber.onNext(new IsFileComposeAttachmentAdapter(is, name, size, mime, uri));
                } else if (uri.getScheme().equals("file")) {
                    // For file: URIs the stored URI is the bare path, which update later opens
                    // through its leading-slash branch.
                    String path = uri.getPath();
                    File f = new File(path);
                    Timber.tag("ComposeAttachment").d("IsFileComposeAttachmentAdapter(is, " + f.getName() + ", " + f.length() + ", " + getMimeTypeOfFile(f) + ", " + Uri.parse(path) + ")");
                    subscriber.onNext(new IsFileComposeAttachmentAdapter(new FileInputStream(f), f.getName(), f.length(), getMimeTypeOfFile(f), Uri.parse(path)));
                } else {
                    subscriber.onError(new Exception("Invalid schema recieved: " + uri.getScheme()));
                }
            } catch (Exception e) {
                subscriber.onError(e);
            }
            subscriber.onCompleted();
        });
    }

    public static String getMimeTypeOfFile(File f) {
        // The extension is taken from the path text and lowercased before lookup, so "PHOTO.JPG"
        // resolves the same as "photo.jpg".
        String extension = MimeTypeMap.getFileExtensionFromUrl(f.getPath());
        if (extension != null) {
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
            if (mime != null) {
                return mime;
            }
        }
        // Fallback for a missing extension or one the platform table does not know.
        return "application/octet-stream";
    }
}
