/*
 * Combines both decorations. URIs carry the account type and name plus the sync-adapter caller
 * flag, so the provider handles reads and writes as coming from that account's own sync adapter.
 */
package lv.inbox.mailapp.sync.contacts;

import android.accounts.Account;
import android.net.Uri;
import android.provider.ContactsContract;

public class LocalContactResolver extends ContactResolver {


    public LocalContactResolver(Account account) {
        super(account);
    }

    @Override
    public Uri syncAdapterURI(Uri srcUri) {
        return srcUri.buildUpon()
                .appendQueryParameter(entryColumnAccountType(), getAccount().type)
                .appendQueryParameter(entryColumnAccountName(), getAccount().name)
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
    }

}
