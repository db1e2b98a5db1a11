/*
 * Supplies an AvatarProvider on each get() by re-running the module's provider, so the
 * implementation follows the avatar style preference at the time of each call.
 */
package lv.inbox.mailapp;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import lv.inbox.android.avatar.AvatarProvider;

public final class MailAppModule_AvatarProviderFactory implements Factory<AvatarProvider> {
  private final MailAppModule module;

  public MailAppModule_AvatarProviderFactory(MailAppModule module) {
    this.module = module;
  }

  @Override
  public AvatarProvider get() {
    return avatarProvider(module);
  }

  public static MailAppModule_AvatarProviderFactory create(MailAppModule module) {
    return new MailAppModule_AvatarProviderFactory(module);
  }

  /**
   * The module never returns null on its two branches; checkNotNull enforces that non-null
   * contract.
   */
  public static AvatarProvider avatarProvider(MailAppModule instance) {
    return Preconditions.checkNotNull(instance.avatarProvider(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
