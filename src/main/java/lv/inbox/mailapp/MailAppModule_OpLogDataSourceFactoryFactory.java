/*
 * Provides OpLogDataSource.Factory to Dagger from a MailAppModule. get() defers to the static
 * opLogDataSourceFactory helper, so whether callers share one instance depends only on what the
 * module returns.
 */
package lv.inbox.mailapp;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import lv.inbox.mailapp.dal.oplog.OpLogDataSource;

public final class MailAppModule_OpLogDataSourceFactoryFactory implements Factory<OpLogDataSource.Factory> {
  private final MailAppModule module;

  public MailAppModule_OpLogDataSourceFactoryFactory(MailAppModule module) {
    this.module = module;
  }

  @Override
  public OpLogDataSource.Factory get() {
    return opLogDataSourceFactory(module);
  }

  public static MailAppModule_OpLogDataSourceFactoryFactory create(MailAppModule module) {
    return new MailAppModule_OpLogDataSourceFactoryFactory(module);
  }

  /**
   * Null from the module ends here in a NullPointerException that carries the message below.
   */
  public static OpLogDataSource.Factory opLogDataSourceFactory(MailAppModule instance) {
    return Preconditions.checkNotNull(instance.opLogDataSourceFactory(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
