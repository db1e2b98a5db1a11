package lv.inbox.testing;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;

import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.MailAppComponent;
import stubs.mailserver.MailServer;

/**
 * A signed-in account made the way InboxAccountAuthenticatorActivity makes it on success, for tests
 * whose job is not sign-in: the refresh token as password, the access token cached, active user,
 * syncable for the mail authority.
 */
public final class Accounts {

    private Accounts() {
    }

    public static Account signedIn(Context context, MailServer server, String user) {
        MailAppComponent component = MailAppApplication.getComponent(context);
        String type = component.appConf().getAccountType();
        String[] tokens = server.issueTokens(user);
        Account account = new Account(user, type);
        AccountManager accountManager = AccountManager.get(context);
        accountManager.addAccountExplicitly(account, tokens[1], null);
        accountManager.setAuthToken(account, type, tokens[0]);
        component.prefs().setActiveUser(user);
        ContentResolver.setIsSyncable(account, component.appConf().getContentAuthority(), 1);
        return account;
    }
}
