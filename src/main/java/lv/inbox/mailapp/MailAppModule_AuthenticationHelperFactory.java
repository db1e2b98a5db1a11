/*
 * Supplies AuthenticationHelper by calling the module on each get(); each call builds a new helper
 * with fresh Prefs and AppConf, so nothing is shared between requests.
 */
package lv.inbox.mailapp;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import lv.inbox.auth.AuthenticationHelper;

public final class MailAppModule_AuthenticationHelperFactory implements Factory<AuthenticationHelper> {
  private final MailAppModule module;

  public MailAppModule_AuthenticationHelperFactory(MailAppModule module) {
    this.module = module;
  }

  @Override
  public AuthenticationHelper get() {
    return authenticationHelper(module);
  }

  public static MailAppModule_AuthenticationHelperFactory create(MailAppModule module) {
    return new MailAppModule_AuthenticationHelperFactory(module);
  }

  /**
   * A null from the module's provider throws NullPointerException with this message instead of
   * being returned.
   */
  public static AuthenticationHelper authenticationHelper(MailAppModule instance) {
    return Preconditions.checkNotNull(instance.authenticationHelper(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
