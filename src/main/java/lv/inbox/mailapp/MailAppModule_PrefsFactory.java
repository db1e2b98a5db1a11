/*
 * Supplies Prefs to Dagger from a MailAppModule. get() calls the static prefs helper, which
 * queries the module on each call and throws on null.
 */
package lv.inbox.mailapp;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import lv.inbox.mailapp.util.Prefs;

public final class MailAppModule_PrefsFactory implements Factory<Prefs> {
  private final MailAppModule module;

  public MailAppModule_PrefsFactory(MailAppModule module) {
    this.module = module;
  }

  @Override
  public Prefs get() {
    return prefs(module);
  }

  public static MailAppModule_PrefsFactory create(MailAppModule module) {
    return new MailAppModule_PrefsFactory(module);
  }

  /**
   * Preconditions.checkNotNull turns a null Prefs from the module into a NullPointerException.
   */
  public static Prefs prefs(MailAppModule instance) {
    return Preconditions.checkNotNull(instance.prefs(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
