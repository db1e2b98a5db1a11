/*
 * Dagger members injector for ReplyIntentService. It holds providers for AppConf and for the
 * RXEnvelopeDataSource factory. injectMembers takes one instance from each provider and writes it
 * into the matching public field of the service. The static inject methods let a component set
 * either field on its own.
 */
package lv.inbox.mailapp.notification;

import dagger.MembersInjector;

import javax.inject.Provider;

import lv.inbox.mailapp.dal.envelope.RXEnvelopeDataSource;
import lv.inbox.mailapp.util.AppConf;

public final class ReplyIntentService_MembersInjector implements MembersInjector<ReplyIntentService> {
  private final Provider<AppConf> appConfProvider;

  private final Provider<RXEnvelopeDataSource.Factory> rxenvelopeDatasourceProvider;

  public ReplyIntentService_MembersInjector(Provider<AppConf> appConfProvider, Provider<RXEnvelopeDataSource.Factory> rxenvelopeDatasourceProvider) {
    this.appConfProvider = appConfProvider;
    this.rxenvelopeDatasourceProvider = rxenvelopeDatasourceProvider;
  }

  public static MembersInjector<ReplyIntentService> create(Provider<AppConf> appConfProvider, Provider<RXEnvelopeDataSource.Factory> rxenvelopeDatasourceProvider) {
    return new ReplyIntentService_MembersInjector(appConfProvider, rxenvelopeDatasourceProvider);
  }

  @Override
  public void injectMembers(ReplyIntentService instance) {
    // Each injection asks the providers again, so whether the service gets a shared or a fresh
    // instance depends on how each provider is scoped.
    injectAppConf(instance, appConfProvider.get());
    injectRxenvelopeDatasource(instance, rxenvelopeDatasourceProvider.get());
  }

  public static void injectAppConf(ReplyIntentService instance, AppConf appConf) {
    instance.appConf = appConf;
  }

  public static void injectRxenvelopeDatasource(ReplyIntentService instance, RXEnvelopeDataSource.Factory rxenvelopeDatasource) {
    instance.rxenvelopeDatasource = rxenvelopeDatasource;
  }
}
