/*
 * Runs on Robolectric with a plain Application, building GravatarAvatarProvider from a fixed
 * default-image value, a Picasso instance and a LetterTileProvider.
 */
package lv.inbox.android.avatar;

import android.app.Application;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import lv.inbox.mailapp.rest.model.EmailAddress;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GravatarAvatarProviderTest {

    // An address without a name gets its letter tile at once, and the image is asked at the
    // configured base with a whole-pixel size.
    @Test
    public void anAddressWithoutANameShowsItsTileAndAsksAWholePixelSize() {
        Application app = RuntimeEnvironment.getApplication();
        GravatarAvatarProvider avatars = new GravatarAvatarProvider(() -> "identicon",
                new Picasso.Builder(app).build(), app, new LetterTileProvider());
        ImageView view = new ImageView(app);

        avatars.loadInto(new EmailAddress(null, "ann@example.com"), view);

        // The tile is checked right after loadInto returns, before any image could have loaded.
        assertNotNull(view.getDrawable());
        String uri = avatars.getUri("ann@example.com");
        // The address must become a 32-digit lowercase hex hash and the supplier's "identicon"
        // becomes d. s must be digits only, so a size such as 40.5 fails.
        assertTrue(uri, uri.matches("http://127\\.0\\.0\\.1:8765/avatar/[0-9a-f]{32}\\?d=identicon&s=[0-9]+"));
    }
}
