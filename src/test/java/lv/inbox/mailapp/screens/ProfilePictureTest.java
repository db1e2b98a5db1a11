/*
 * Checks that an image picked for the account's profile picture is uploaded as its avatar at the
 * next sync, scaled and cropped to a 256-pixel square. The test writes a 400x300 solid red JPEG to
 * the cache directory and hands its path to the main screen as the image picker's result. It then
 * runs a sync and decodes the bytes the server stored.
 */
package lv.inbox.mailapp.screens;

import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.esafirm.imagepicker.features.ImagePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import lv.inbox.mailapp.activity.main.MainActivity;
import lv.inbox.mailapp.util.Prefs;
import lv.inbox.testing.Accounts;
import lv.inbox.testing.AppTestRunner;
import lv.inbox.testing.Screens;
import lv.inbox.testing.Syncs;
import lv.inbox.testing.StandIns;

import stubs.mailserver.MailServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

// Native graphics: the upload encodes a real JPEG.
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfilePictureTest {

    private final Application app = RuntimeEnvironment.getApplication();

    // A picture picked from the drawer becomes the account's avatar on the server at the next sync,
    // cut to a 256-pixel square.
    @Test
    public void aPickedPictureReachesTheServerAtTheNextSync() throws Exception {
        MailServer server = StandIns.startMailServer();
        StandIns.setUpDevice(app);
        Account alice = Accounts.signIn(app, server, "alice@mail.example");
        // the profile data is fetched once, as at sign-in; an account without it uploads nothing
        Syncs.sync(app, alice, 0, null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra(Prefs.ACTIVE_USER, alice.name)).setup().get();
        // The picker's result carries only a file path, so any readable location serves, and the
        // cache directory is used.
        File picture = new File(app.getCacheDir(), "picked.jpg");
        // 400x300 is wider than it is tall, so reaching 256x256 needs a crop as well as scaling.
        // The solid colour keeps the centre red whichever part is kept.
        Bitmap red = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // Quality 90 is used for this first encode of the picked file.
            red.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        // the picker's answer, as the system hands it back
        main.onActivityResult(ImagePicker.RC_IMAGE_PICKER, Activity.RESULT_OK,
                new Intent().putExtra("imagepicker.paths", new String[]{picture.getPath()}));
        // This second sync is the one expected to upload, and the avatar is read right after it,
        // so the upload has to complete within the sync.
        Syncs.sync(app, alice, 0, null);

        byte[] uploaded = server.avatar(alice.name);
        // A null result means the server received no avatar for the account.
        assertNotNull("no avatar uploaded", uploaded);
        Bitmap avatar = BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length);
        assertEquals(256, avatar.getWidth());
        assertEquals(256, avatar.getHeight());
        // The centre pixel at 128,128 must have a red channel within 8 of 255, which allows for
        // loss from both JPEG encodes.
        assertEquals(255, Color.red(avatar.getPixel(128, 128)), 8);
    }
}
