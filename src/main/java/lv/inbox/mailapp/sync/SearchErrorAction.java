/*
 * Forwards an error from an Rx stream to the adapter's handleSearchSyncError, together with the
 * account captured at construction. The argument is cast to Throwable.
 */
package lv.inbox.mailapp.sync;

import android.accounts.Account;

import rx.functions.Action1;

public final class SearchErrorAction implements Action1 {
  public final MailSyncAdapter adapter;
  public final Account account;

  public SearchErrorAction(MailSyncAdapter adapter, Account account) {
    this.adapter = adapter;
    this.account = account;
  }

  @Override public final void call(Object p1) {
    adapter.handleSearchSyncError(this.account, (Throwable) p1);
  }
}
