/*
 * Dagger provider for CaldavFacadeInterface.Factory. The wrapped MailAppModule's caldavFacade() is
 * reached through the static caldavFacade, which both get() and outside callers use.
 */
package lv.inbox.mailapp;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import lv.inbox.mailapp.sync.calendar.caldav.CaldavFacadeInterface;

/**
 * Each get() calls caldavFacade() on the module again; nothing is cached. A null return throws
 * NullPointerException instead of being injected.
 */
public final class MailAppModule_CaldavFacadeFactory implements Factory<CaldavFacadeInterface.Factory> {
  /**
   * Fixed at construction. A null module makes every get() throw NullPointerException at the
   * module call.
   */
  private final MailAppModule module;

  public MailAppModule_CaldavFacadeFactory(MailAppModule module) {
    this.module = module;
  }

  @Override
  public CaldavFacadeInterface.Factory get() {
    return caldavFacade(module);
  }

  public static MailAppModule_CaldavFacadeFactory create(MailAppModule module) {
    return new MailAppModule_CaldavFacadeFactory(module);
  }

  public static CaldavFacadeInterface.Factory caldavFacade(MailAppModule instance) {
    return Preconditions.checkNotNull(instance.caldavFacade(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
