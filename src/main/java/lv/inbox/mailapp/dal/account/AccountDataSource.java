/*
 * Removes what is stored for one account: its folders through FolderRepository, then its envelope
 * and operation-log rows through the content provider, matched on the account column by account
 * name. After each delete, notifyChange on that URI tells registered observers to requery, and
 * passing false requests no network sync.
 */
package lv.inbox.mailapp.dal.account;

import android.accounts.Account;
import android.content.ContentResolver;

import lv.inbox.mailapp.dal.InboxContentUriResolver;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.v2.folders.data.FolderRepository;

public class AccountDataSource {
	
	public static void dropDataForAccount(ContentResolver contentResolver, Account account, AppConf appConf, FolderRepository folderRepo){
        folderRepo.deleteAccountJava(account);

		contentResolver.delete(InboxContentUriResolver.getEnvelopeListUri(appConf), "account = ?", new String[] {account.name});
		contentResolver.notifyChange(InboxContentUriResolver.getEnvelopeListUri(appConf), null, false);
		
		contentResolver.delete(InboxContentUriResolver.getOpLogUri(appConf), "account = ?", new String[] {account.name});
		contentResolver.notifyChange(InboxContentUriResolver.getOpLogUri(appConf), null, false);
	}

}
