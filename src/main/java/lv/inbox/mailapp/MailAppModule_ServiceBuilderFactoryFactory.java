/*
 * Gives Dagger the ServiceBuilder.Factory from the mailapp retrofit package, taken from a
 * MailAppModule. get() defers to the static serviceBuilderFactory helper, which calls the module
 * each time and rejects null.
 */
package lv.inbox.mailapp;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import lv.inbox.mailapp.rest.retrofit.ServiceBuilder;

public final class MailAppModule_ServiceBuilderFactoryFactory implements Factory<ServiceBuilder.Factory> {
  private final MailAppModule module;

  public MailAppModule_ServiceBuilderFactoryFactory(MailAppModule module) {
    this.module = module;
  }

  @Override
  public ServiceBuilder.Factory get() {
    return serviceBuilderFactory(module);
  }

  public static MailAppModule_ServiceBuilderFactoryFactory create(MailAppModule module) {
    return new MailAppModule_ServiceBuilderFactoryFactory(module);
  }

  /**
   * When the module returns null, Preconditions.checkNotNull throws a NullPointerException with
   * the message below.
   */
  public static ServiceBuilder.Factory serviceBuilderFactory(MailAppModule instance) {
    return Preconditions.checkNotNull(instance.serviceBuilderFactory(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
