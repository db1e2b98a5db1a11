/*
 * Hands the dependency graph an AccountManager by asking the module on every get(), caching
 * nothing and rejecting a null result.
 */
package lv.inbox.mailapp;

import android.accounts.AccountManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class MailAppModule_AccountManagerFactory implements Factory<AccountManager> {
  private final MailAppModule module;

  public MailAppModule_AccountManagerFactory(MailAppModule module) {
    this.module = module;
  }

  @Override
  public AccountManager get() {
    return accountManager(module);
  }

  public static MailAppModule_AccountManagerFactory create(MailAppModule module) {
    return new MailAppModule_AccountManagerFactory(module);
  }

  /**
   * Static so a module holder can get the value without a factory object; a null from
   * accountManager() throws NullPointerException with this message.
   */
  public static AccountManager accountManager(MailAppModule instance) {
    return Preconditions.checkNotNull(instance.accountManager(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
