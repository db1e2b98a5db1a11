/*
 * Supplies the module's stored Application on every get(), so all callers receive the same object.
 */
package lv.inbox.mailapp;

import android.app.Application;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class MailAppModule_ApplicationFactory implements Factory<Application> {
  private final MailAppModule module;

  public MailAppModule_ApplicationFactory(MailAppModule module) {
    this.module = module;
  }

  @Override
  public Application get() {
    return application(module);
  }

  public static MailAppModule_ApplicationFactory create(MailAppModule module) {
    return new MailAppModule_ApplicationFactory(module);
  }

  /**
   * The module returns the field set in its constructor, so this check fails only if the module
   * was built with a null application.
   */
  public static Application application(MailAppModule instance) {
    return Preconditions.checkNotNull(instance.application(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
