/*
 * Dagger provider for IdentityApiService.Factory. A MailAppModule is captured by create, and each
 * get() passes it to the static identityApiServiceFactory, which calls the module and checks the
 * result.
 */
package lv.inbox.mailapp;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import lv.inbox.mailapp.rest.retrofit.IdentityApiService;

/**
 * Each get() calls identityApiServiceFactory() on the module again; nothing is cached. A null return throws
 * NullPointerException instead of being injected.
 */
public final class MailAppModule_IdentityApiServiceFactoryFactory implements Factory<IdentityApiService.Factory> {
  private final MailAppModule module;

  public MailAppModule_IdentityApiServiceFactoryFactory(MailAppModule module) {
    this.module = module;
  }

  @Override
  public IdentityApiService.Factory get() {
    return identityApiServiceFactory(module);
  }

  public static MailAppModule_IdentityApiServiceFactoryFactory create(MailAppModule module) {
    return new MailAppModule_IdentityApiServiceFactoryFactory(module);
  }

  /**
   * Static, so component code can ask a module directly, with the same null check that get()
   * applies.
   */
  public static IdentityApiService.Factory identityApiServiceFactory(MailAppModule instance) {
    return Preconditions.checkNotNull(instance.identityApiServiceFactory(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
