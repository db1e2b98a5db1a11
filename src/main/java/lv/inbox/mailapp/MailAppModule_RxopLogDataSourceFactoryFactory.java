/*
 * Provides RXOpLogDataSource.Factory to Dagger from a MailAppModule. get() hands off to the static
 * rxopLogDataSourceFactory helper, which re-queries the module on every call and raises an error
 * if it returns null.
 */
package lv.inbox.mailapp;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import lv.inbox.mailapp.dal.oplog.RXOpLogDataSource;

public final class MailAppModule_RxopLogDataSourceFactoryFactory implements Factory<RXOpLogDataSource.Factory> {
  private final MailAppModule module;

  public MailAppModule_RxopLogDataSourceFactoryFactory(MailAppModule module) {
    this.module = module;
  }

  @Override
  public RXOpLogDataSource.Factory get() {
    return rxopLogDataSourceFactory(module);
  }

  public static MailAppModule_RxopLogDataSourceFactoryFactory create(MailAppModule module) {
    return new MailAppModule_RxopLogDataSourceFactoryFactory(module);
  }

  /**
   * A null from rxopLogDataSourceFactory() on the module becomes a NullPointerException with the
   * message below.
   */
  public static RXOpLogDataSource.Factory rxopLogDataSourceFactory(MailAppModule instance) {
    return Preconditions.checkNotNull(instance.rxopLogDataSourceFactory(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
