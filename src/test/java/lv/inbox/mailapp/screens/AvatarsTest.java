/*
 * Drives the avatar provider that the app's dependency module builds through three sources: a
 * device contact's photo, an image fetched from a Gravatar-style server, and a generated letter
 * tile. Each test writes the avatar_style preference before the module builds the provider, lets
 * the provider load into a fresh ImageView, and samples pixels from what it shows. The photo and
 * tile tests compare against colours they know in advance. The server test compares against the
 * server's own image for the same address and size.
 */
package lv.inbox.mailapp.screens;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;

import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;

import lv.inbox.android.avatar.AvatarProvider;
import lv.inbox.android.avatar.GravatarAvatarProvider;
import lv.inbox.android.avatar.LetterTileProvider;
import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.MailAppModule;
import lv.inbox.mailapp.MailAppModule_AvatarProviderFactory;
import lv.inbox.mailapp.rest.model.EmailAddress;
import lv.inbox.testing.AppTestRunner;
import lv.inbox.testing.Screens;
import lv.inbox.testing.StandIns;

import stubs.contacts.ContactsProviderStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sender's avatar in the lists, as the app's module provides it for the avatar style chosen. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AvatarsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        StandIns.startMailServer();
        StandIns.setUpDevice(app);
    }

    @Test
    public void aLocalContactShowsItsPhoto() throws Exception {
        // Registers the contacts provider under the real ContactsContract authority, so the
        // inserts below and the app's contact lookups reach it.
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        // An empty raw contact; its generated id ties the email row and the photo row below to one
        // contact.
        long raw = ContentUris.parseId(app.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
        ContentValues email = new ContentValues();
        email.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
        email.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
        email.put(ContactsContract.CommonDataKinds.Email.ADDRESS, "carol@example.com");
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, email);
        ContentValues photo = new ContentValues();
        photo.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
        photo.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
        // The photo column takes encoded image bytes, so a solid red 32x32 PNG is stored; whatever
        // scaling is applied, the centre pixel shown must then be red.
        photo.put(ContactsContract.CommonDataKinds.Photo.PHOTO, png(Color.RED));
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, photo);

        // The default style with a matching contact, so the contact photo is expected, not a tile
        // or a server image.
        Bitmap shown = shownFor("default", "carol@example.com");
        assertEquals(Color.RED, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
    }

    @Test
    public void aGravatarStyleShowsTheServersImage() throws Exception {
        // No contact exists for this address, so in identicon style the image can only come from
        // the server.
        Bitmap shown = shownFor("identicon", "dave@example.com");
        // Asks the server directly with the MD5 hash of the address and the same d and s
        // parameters, taking the size from the bitmap shown: a 96 px bitmap gives s=96. This
        // assumes the provider requested the size it shows.
        Bitmap served = fetch("http://127.0.0.1:8765/avatar/" + GravatarAvatarProvider.md5Hex("dave@example.com")
                + "?d=identicon&s=" + shown.getWidth());
        // the circle crop keeps the centre as served
        assertEquals(served.getPixel(served.getWidth() / 2, served.getHeight() / 2),
                shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
    }

    @Test
    public void anAddressWithoutPhotoShowsItsLetterTile() {
        // commit, not apply, so the style is written before the module reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("avatar_style", "default").commit();
        ImageView view = new ImageView(app);
        // Built after the preference is written, as in shownFor.
        MailAppModule_AvatarProviderFactory.avatarProvider(new MailAppModule((MailAppApplication) app))
                .loadInto(new EmailAddress("Erin Eve", "erin@example.com"), view);
        // The drawable is set asynchronously, so the test polls instead of checking at once.
        Screens.await("the tile set", () -> view.getDrawable() != null);
        // The ImageView is not in a window and has no size, so it is measured and laid out at
        // 48x48 by hand before being drawn into a bitmap of the same size.
        view.measure(View.MeasureSpec.makeMeasureSpec(48, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(48, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 48, 48);
        Bitmap shown = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shown));
        // the tile's colour above the letters
        assertEquals(new LetterTileProvider().pickColor("erin@example.com"), shown.getPixel(24, 6));
    }

    /**
     * Sets the style, builds a provider and loads the address with no display name, then waits up
     * to 10 s for a BitmapDrawable; a drawable of any other type does not end the wait. If the
     * deadline passes, it fails with the drawable's description.
     */
    private Bitmap shownFor(String style, String address) throws InterruptedException {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("avatar_style", style).commit();
        AvatarProvider avatars = MailAppModule_AvatarProviderFactory.avatarProvider(new MailAppModule((MailAppApplication) app));
        ImageView view = new ImageView(app);
        avatars.loadInto(new EmailAddress(null, address), view);
        // A wall-clock deadline, because the looper's idle time is simulated and cannot bound a
        // real wait.
        long deadline = System.currentTimeMillis() + 10000;
        while (!(view.getDrawable() instanceof BitmapDrawable) && System.currentTimeMillis() < deadline) {
            // Picasso batches its results for 200 ms on the clock Robolectric keeps
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // A real sleep gives background loading threads time to finish, which advancing the
            // simulated clock alone does not.
            Thread.sleep(10);
        }
        assertTrue("no image shown: " + view.getDrawable(), view.getDrawable() instanceof BitmapDrawable);
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /**
     * Encodes a 32x32 bitmap filled with one colour as PNG, which is lossless, so the colour
     * decodes back exactly.
     */
    private static byte[] png(int color) {
        Bitmap b = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Reads the image over plain HTTP and decodes it. Bytes that do not decode give null, which
     * then fails at getPixel.
     */
    private static Bitmap fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(in);
        }
    }
}
