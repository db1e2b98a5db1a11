/*
 * Dagger provider for CachedMessageApiService.Factory. create wraps a MailAppModule, and get
 * delegates to the static cachedMessageServiceFactory, which calls the module method and checks
 * the result.
 */
package lv.inbox.mailapp;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import lv.inbox.mailapp.rest.retrofit.CachedMessageApiService;

/**
 * Each get() calls cachedMessageServiceFactory() on the module again; nothing is cached. A null return throws
 * NullPointerException instead of being injected.
 */
public final class MailAppModule_CachedMessageServiceFactoryFactory implements Factory<CachedMessageApiService.Factory> {
  private final MailAppModule module;

  public MailAppModule_CachedMessageServiceFactoryFactory(MailAppModule module) {
    this.module = module;
  }

  @Override
  public CachedMessageApiService.Factory get() {
    return cachedMessageServiceFactory(module);
  }

  public static MailAppModule_CachedMessageServiceFactoryFactory create(MailAppModule module) {
    return new MailAppModule_CachedMessageServiceFactoryFactory(module);
  }

  /**
   * Static, so component code can take the value straight from a module without building this
   * factory. get() goes through it, so both paths share the check.
   */
  public static CachedMessageApiService.Factory cachedMessageServiceFactory(MailAppModule instance) {
    return Preconditions.checkNotNull(instance.cachedMessageServiceFactory(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
