/*
 * Turns each value from an Rx stream into a call to the sync adapter's handleFullResyncResult,
 * together with the adapter, data source, folder, account and target folder captured when the
 * action was built.
 */
package lv.inbox.mailapp.sync;

import android.accounts.Account;

import lv.inbox.mailapp.dal.envelope.EnvelopeDataSource;
import lv.inbox.mailapp.rest.model.MsgUIDSet;

import rx.functions.Action1;

public final class FullResyncAction implements Action1 {
  public final MailSyncAdapter adapter;
  public final EnvelopeDataSource envelopeDataSource;
  public final String folderName;
  public final Account account;
  public final String targetFolder;

  public FullResyncAction(MailSyncAdapter adapter, EnvelopeDataSource envelopeDataSource, String folderName, Account account,  String targetFolder) {
    this.adapter = adapter;
    this.envelopeDataSource = envelopeDataSource;
    this.folderName = folderName;
    this.account = account;
    this.targetFolder = targetFolder;
  }

  /**
   * Action1 is used raw, so the parameter is an Object and is cast; an emission that is not a
   * MsgUIDSet throws ClassCastException here.
   */
  @Override public final void call(Object p1) {
    adapter.handleFullResyncResult(this.envelopeDataSource, this.folderName, this.account, this.targetFolder, (MsgUIDSet) p1);
  }
}
