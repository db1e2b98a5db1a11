/*
 * Checks, under Robolectric with a plain Application, that Folder.getTranslationIdByFolder returns
 * the localized display string for the lists and social folders when it is given their full INBOX/
 * path instead of a bare name.
 */
package lv.inbox.mailapp.rest.model;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

/**
 * The framework Application replaces the app's own, so no app-level setup runs before the static
 * lookup.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FolderTest {

    @Test
    public void listsAndSocialAreNamedByTheirFullPath() {
        Context c = RuntimeEnvironment.getApplication();

        assertEquals(c.getString(lv.inbox.mailapp.R.string.lists), Folder.getTranslationIdByFolder("INBOX/lists", c));
        assertEquals(c.getString(lv.inbox.mailapp.R.string.social), Folder.getTranslationIdByFolder("INBOX/social", c));
    }
}
