/*
 * Marks provider URIs as coming from a sync adapter but adds no account type or name. URIs built
 * here are therefore not narrowed to one account.
 */
package lv.inbox.mailapp.sync.contacts;

import android.accounts.Account;
import android.net.Uri;
import android.provider.ContactsContract;

public class ExportContactResolver extends ContactResolver {

    public ExportContactResolver(Account account) {
        super(account);
    }

    @Override
    public Uri syncAdapterURI(Uri srcUri) {
        return srcUri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
    }

}
