/*
 * Shows a device contact's photo as a round avatar, with a letter tile as placeholder and
 * fallback. loadInto first checks a process-wide LRU cache keyed by address. On a hit it loads the
 * cached URI, or null, through Picasso at once. On a miss it starts an AsyncTask that queries the
 * contacts provider off the main thread, caches what it finds, and loads the result only if the
 * view still wants that address. The requested map records the latest address per view, so late
 * results for recycled views are dropped.
 */
package lv.inbox.android.avatar;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.Map;
import java.util.WeakHashMap;

import com.github.dmstocking.optional.java.util.Optional;
import com.github.dmstocking.optional.java.util.function.Consumer;
import com.squareup.picasso.Picasso;

import eu.inbox.mailapp.R;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

import lv.inbox.mailapp.rest.model.EmailAddress;

public class LocalContactAvatarProvider implements AvatarProvider {

    public final Picasso picasso;
    public final Context context;
    public final LetterTileProvider letterTitle;
    // Contact photo URI per e-mail address; an empty Optional means no contact was found.
    public static final LruCache<String, Optional<Uri>> cache = new LruCache<>(1024);
    // Address most recently requested for each view; touched only on the main thread.
    private static final Map<ImageView, String> requested = new WeakHashMap<>();

    public LocalContactAvatarProvider(Context context, Picasso picasso, LetterTileProvider letterTileProvider) {
        this.context = context;
        this.picasso = picasso;
        this.letterTitle = letterTileProvider;
    }

    @Override
    public void loadInto(EmailAddress address, ImageView imageView) {
        int dimensionPixelSize = context.getResources().getDimensionPixelSize(R.dimen.letter_tile_size);
        Drawable letterTile = letterTitle.getLetterTile(address.getPersonal(), address.getAddress());

        TileLoader tileLoader = new TileLoader(picasso, context);
        TileData tileData = new TileData(address, imageView, letterTile, dimensionPixelSize);
        // A null here means the address was never looked up or has been evicted; the cache holds
        // 1024 entries, since LruCache counts each entry as 1 by default.
        Optional<Uri> uri = cache.get(address.getAddress());
        // Recorded before any load starts, so a later call for the same view overwrites it, and
        // onPostExecute can tell its result is stale.
        requested.put(imageView, address.getAddress());
        if (uri == null) {
            // A fresh TileLoader is made per call because an AsyncTask can be executed only once.
            tileLoader.execute(new TileData(address, imageView, letterTile, dimensionPixelSize));
        } else {
            // On a hit, loading happens synchronously; an empty Optional passes a null URI, for
            // which Picasso starts no request and just shows the letter tile placeholder.
            uri.ifPresentOrElse((Consumer<Uri>) u -> tileLoader.load(u, tileData), () -> tileLoader.load(null, tileData));
        }
    }

    /**
     * Takes a TileData, looks up the contact photo URI in the background and hands it to Picasso
     * on the main thread.
     */
    public static class TileLoader extends AsyncTask<TileData, Void, Uri> {
        public TileData tileData;
        public final Picasso picasso;
        public final Context context;

        public TileLoader(Picasso picasso, Context context) {
            this.picasso = picasso;
            this.context = context;
        }

        public void load(Uri uri, TileData tileData) {
            picasso.load(uri)
                .transform(new CropCircleTransformation())
                .placeholder(tileData.getDefaultDrawable())
                .into(tileData.getAvatar());
        }

        @Override
        public Uri doInBackground(TileData... tileData) {
            // Kept in a field because onPostExecute receives only the URI; only the first argument
            // is used.
            this.tileData = tileData[0];
            try {
                Uri photoUriFromEmail = getPhotoUriFromEmail(tileData[0].getAddress().getAddress());
                // A missing contact is cached as an empty Optional, so the query is not repeated
                // for that address.
                cache.put(this.tileData.getAddress().getAddress(), Optional.ofNullable(photoUriFromEmail));
                return photoUriFromEmail;
            } catch (Exception ex) {
                // An exception skips caching, so the next request for the address queries again;
                // returning null leaves only the placeholder.
                return null;
            }
        }

        @Override
        public void onPostExecute(Uri uri) {
            // The view may since have been reused for another address.
            if (tileData.getAddress().getAddress().equals(requested.get(tileData.getAvatar()))) {
                load(uri, tileData);
            }
        }

        /**
         * Matches Email rows whose DATA equals the address exactly, uses the contact id of the
         * first matching row and returns that contact's photo sub-URI, or null when nothing
         * matches.
         */
        public final Uri getPhotoUriFromEmail(String emailAddress) {
            String[] mProjection = {ContactsContract.CommonDataKinds.Email.CONTACT_ID};
            Uri uri = null;
            final Cursor phones = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, mProjection, ContactsContract.CommonDataKinds.Email.DATA + " = ?", new String[]{emailAddress}, null);
            try {
                if (phones != null) {
                    if (phones.moveToNext()) {
                        long contactId = phones.getLong(phones.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID));
                        Uri contact = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
                        uri = Uri.withAppendedPath(contact, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
                    }
                }
            } finally {
                // Closed in finally, so the cursor is released even if reading a column throws.
                if (phones != null)
                    phones.close();
            }
            return uri;
        }
    }

    public static class TileData {
        public final ImageView avatar;
        public final Drawable defaultDrawable;
        public final EmailAddress address;

        public TileData(EmailAddress address, ImageView avatar, Drawable defaultDrawable, int width) {
            this.avatar = avatar;
            this.defaultDrawable = defaultDrawable;
            this.address = address;
        }

        public Drawable getDefaultDrawable() {
            return defaultDrawable;
        }

        public ImageView getAvatar() {
            return avatar;
        }

        public EmailAddress getAddress() {
            return address;
        }
    }
}
