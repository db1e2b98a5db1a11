/*
 * Adapts a MailAppModule into a Dagger Factory for RXOutboxDataSource. get() delegates to the
 * static rxOutboxDataSource helper, which asks the module again on each call and fails fast on
 * null.
 */
package lv.inbox.mailapp;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import lv.inbox.mailapp.dal.outbox.RXOutboxDataSource;

public final class MailAppModule_RxOutboxDataSourceFactory implements Factory<RXOutboxDataSource> {
  private final MailAppModule module;

  public MailAppModule_RxOutboxDataSourceFactory(MailAppModule module) {
    this.module = module;
  }

  @Override
  public RXOutboxDataSource get() {
    return rxOutboxDataSource(module);
  }

  public static MailAppModule_RxOutboxDataSourceFactory create(MailAppModule module) {
    return new MailAppModule_RxOutboxDataSourceFactory(module);
  }

  /**
   * If the module's rxOutboxDataSource() returns null, a NullPointerException with the message
   * below is raised here.
   */
  public static RXOutboxDataSource rxOutboxDataSource(MailAppModule instance) {
    return Preconditions.checkNotNull(instance.rxOutboxDataSource(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
