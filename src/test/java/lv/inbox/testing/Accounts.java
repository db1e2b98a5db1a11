package lv.inbox.testing;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;

import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.util.AppConf;

import stubs.mailserver.MailServer;

/**
 * A signed-in account made the way InboxAccountAuthenticatorActivity makes it on success, for
 * tests whose job is not sign-in: refresh token as password, access token as auth token, the
 * active user, syncable for the mail provider.
 */
public final class Accounts {

    private Accounts() {
    }

    public static Account signedIn(Context context, MailServer server, String user) {
        AppConf appConf = MailAppApplication.getComponent(context).appConf();
        String[] tokens = server.issueTokens(user);
        Account account = new Account(user, appConf.getAccountType());
        AccountManager am = AccountManager.get(context);
        am.addAccountExplicitly(account, tokens[1], null);
        am.setAuthToken(account, appConf.getAccountType(), tokens[0]);
        MailAppApplication.getComponent(context).prefs().setActiveUser(user);
        ContentResolver.setIsSyncable(account, appConf.getContentAuthority(), 1);
        return account;
    }
}
