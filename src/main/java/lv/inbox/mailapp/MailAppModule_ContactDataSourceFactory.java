/*
 * Dagger provider for ContactDataSource.Factory. create captures a MailAppModule, and get asks it
 * through the static contactDataSource, which checks the result.
 */
package lv.inbox.mailapp;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import lv.inbox.mailapp.dal.contact.ContactDataSource;

/**
 * Each get() calls contactDataSource() on the module again; nothing is cached. A null return throws
 * NullPointerException instead of being injected.
 */
public final class MailAppModule_ContactDataSourceFactory implements Factory<ContactDataSource.Factory> {
  private final MailAppModule module;

  public MailAppModule_ContactDataSourceFactory(MailAppModule module) {
    this.module = module;
  }

  @Override
  public ContactDataSource.Factory get() {
    return contactDataSource(module);
  }

  public static MailAppModule_ContactDataSourceFactory create(MailAppModule module) {
    return new MailAppModule_ContactDataSourceFactory(module);
  }

  /**
   * Also callable without a factory instance, with the same null check that get() applies.
   */
  public static ContactDataSource.Factory contactDataSource(MailAppModule instance) {
    return Preconditions.checkNotNull(instance.contactDataSource(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
