/*
 * Chooses a ContactDataSource on every call, so a permission granted or revoked later takes effect
 * on the next call. Without the permission, lookups find nothing instead of failing.
 */
package lv.inbox.mailapp.dal.contact;

import android.accounts.Account;
import android.content.Context;

import lv.inbox.mailapp.util.AndroidUtils;

/**
 * Picks the contact source the way MailAppModule.contactDataSource() does: the device's contacts
 * when READ_CONTACTS is granted, otherwise a source that finds nothing.
 */
public class ContactHelper {

    public static ContactDataSource getContactprovider(Context context, Account account) {
        if (AndroidUtils.hasReadContactsPerm(context)) {
            return new ContactProviderDataSource(context, account);
        }
        return new NoopContactDataSource();
    }
}
