/*
 * Contract for filling an image view with an e-mail address's avatar.
 */
package lv.inbox.android.avatar;

import android.widget.ImageView;

import lv.inbox.mailapp.rest.model.EmailAddress;

public interface AvatarProvider {
    void loadInto(EmailAddress emailAddress, ImageView imageView);
}
