/*
 * Supplies the ServiceBuilder.Factory from the lv.inbox.v2.rest package, which is a separate type
 * from the mailapp one of the same simple name. get() routes through the static
 * serviceBuilderFactoryV2 helper, which asks the module and refuses null.
 */
package lv.inbox.mailapp;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import lv.inbox.v2.rest.ServiceBuilder;

public final class MailAppModule_ServiceBuilderFactoryV2Factory implements Factory<ServiceBuilder.Factory> {
  private final MailAppModule module;

  public MailAppModule_ServiceBuilderFactoryV2Factory(MailAppModule module) {
    this.module = module;
  }

  @Override
  public ServiceBuilder.Factory get() {
    return serviceBuilderFactoryV2(module);
  }

  public static MailAppModule_ServiceBuilderFactoryV2Factory create(MailAppModule module) {
    return new MailAppModule_ServiceBuilderFactoryV2Factory(module);
  }

  /**
   * A null from serviceBuilderFactoryV2() on the module becomes a NullPointerException carrying
   * the message below.
   */
  public static ServiceBuilder.Factory serviceBuilderFactoryV2(MailAppModule instance) {
    return Preconditions.checkNotNull(instance.serviceBuilderFactoryV2(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
