/*
 * Narrows provider URIs to this resolver's account by adding its type and name as query
 * parameters. It does not set the sync-adapter caller flag.
 */
package lv.inbox.mailapp.sync.contacts;

import android.accounts.Account;
import android.net.Uri;

public class ImportContactResolver extends ContactResolver {


    public ImportContactResolver(Account account) {
        super(account);
    }

    @Override
    public Uri syncAdapterURI(Uri srcUri) {
        return srcUri.buildUpon()
                .appendQueryParameter(entryColumnAccountType(), getAccount().type)
                .appendQueryParameter(entryColumnAccountName(), getAccount().name)
                .build();
    }
}
