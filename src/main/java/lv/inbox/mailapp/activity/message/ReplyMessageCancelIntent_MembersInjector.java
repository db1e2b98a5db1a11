/*
 * Sets the two @Inject fields of ReplyMessageCancelIntent from Providers held since construction.
 * injectMembers calls the static per-field methods in field order, and each one calls get() once
 * per injection, so every injection receives whatever the Providers return at that moment. create
 * is a static factory with the same effect as the constructor. The static inject methods assign
 * one public field directly and can also be called on their own to set a single dependency.
 */
package lv.inbox.mailapp.activity.message;

import dagger.MembersInjector;

import javax.inject.Provider;

import lv.inbox.mailapp.dal.envelope.RXEnvelopeDataSource;
import lv.inbox.mailapp.util.AppConf;

public final class ReplyMessageCancelIntent_MembersInjector
    implements MembersInjector<ReplyMessageCancelIntent> {
  private final Provider<AppConf> appConfProvider;

  private final Provider<RXEnvelopeDataSource.Factory> rxenvelopeDatasourceProvider;

  public ReplyMessageCancelIntent_MembersInjector(
      Provider<AppConf> appConfProvider,
      Provider<RXEnvelopeDataSource.Factory> rxenvelopeDatasourceProvider) {
    this.appConfProvider = appConfProvider;
    this.rxenvelopeDatasourceProvider = rxenvelopeDatasourceProvider;
  }

  public static MembersInjector<ReplyMessageCancelIntent> create(
      Provider<AppConf> appConfProvider,
      Provider<RXEnvelopeDataSource.Factory> rxenvelopeDatasourceProvider) {
    return new ReplyMessageCancelIntent_MembersInjector(
        appConfProvider, rxenvelopeDatasourceProvider);
  }

  @Override
  public void injectMembers(ReplyMessageCancelIntent instance) {
    injectAppConf(instance, appConfProvider.get());
    injectRxenvelopeDatasource(instance, rxenvelopeDatasourceProvider.get());
  }

  public static void injectAppConf(ReplyMessageCancelIntent instance, AppConf appConf) {
    instance.appConf = appConf;
  }

  public static void injectRxenvelopeDatasource(
      ReplyMessageCancelIntent instance, RXEnvelopeDataSource.Factory rxenvelopeDatasource) {
    instance.rxenvelopeDatasource = rxenvelopeDatasource;
  }
}
