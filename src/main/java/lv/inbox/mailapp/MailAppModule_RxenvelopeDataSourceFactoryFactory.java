/*
 * Makes the module's RXEnvelopeDataSource.Factory available to Dagger. create() wraps the module;
 * get() forwards to the static rxenvelopeDataSourceFactory helper, which calls the module each
 * time, stores nothing and rejects a null return.
 */
package lv.inbox.mailapp;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import lv.inbox.mailapp.dal.envelope.RXEnvelopeDataSource;

public final class MailAppModule_RxenvelopeDataSourceFactoryFactory implements Factory<RXEnvelopeDataSource.Factory> {
  private final MailAppModule module;

  public MailAppModule_RxenvelopeDataSourceFactoryFactory(MailAppModule module) {
    this.module = module;
  }

  @Override
  public RXEnvelopeDataSource.Factory get() {
    return rxenvelopeDataSourceFactory(module);
  }

  public static MailAppModule_RxenvelopeDataSourceFactoryFactory create(MailAppModule module) {
    return new MailAppModule_RxenvelopeDataSourceFactoryFactory(module);
  }

  /**
   * Preconditions.checkNotNull throws a NullPointerException with the message below when the
   * module yields null, so consumers never receive null.
   */
  public static RXEnvelopeDataSource.Factory rxenvelopeDataSourceFactory(MailAppModule instance) {
    return Preconditions.checkNotNull(instance.rxenvelopeDataSourceFactory(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
