/*
 * Lets Dagger obtain the module's Picasso instance via get(), which calls the static picasso
 * helper. That helper asks the module each time and refuses a null result.
 */
package lv.inbox.mailapp;

import com.squareup.picasso.Picasso;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class MailAppModule_PicassoFactory implements Factory<Picasso> {
  private final MailAppModule module;

  public MailAppModule_PicassoFactory(MailAppModule module) {
    this.module = module;
  }

  @Override
  public Picasso get() {
    return picasso(module);
  }

  public static MailAppModule_PicassoFactory create(MailAppModule module) {
    return new MailAppModule_PicassoFactory(module);
  }

  /**
   * A null Picasso from the module becomes a NullPointerException carrying the message below.
   */
  public static Picasso picasso(MailAppModule instance) {
    return Preconditions.checkNotNull(instance.picasso(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
