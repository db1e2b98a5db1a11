/*
 * Supplies AppConf by calling the module on each get(); since appConf() constructs anew, every
 * request gets a separate AppConf.
 */
package lv.inbox.mailapp;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import lv.inbox.mailapp.util.AppConf;

public final class MailAppModule_AppConfFactory implements Factory<AppConf> {
  private final MailAppModule module;

  public MailAppModule_AppConfFactory(MailAppModule module) {
    this.module = module;
  }

  @Override
  public AppConf get() {
    return appConf(module);
  }

  public static MailAppModule_AppConfFactory create(MailAppModule module) {
    return new MailAppModule_AppConfFactory(module);
  }

  /**
   * checkNotNull throws NullPointerException carrying the message if the module returns null.
   */
  public static AppConf appConf(MailAppModule instance) {
    return Preconditions.checkNotNull(instance.appConf(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
