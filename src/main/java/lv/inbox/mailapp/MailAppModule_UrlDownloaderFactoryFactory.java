/*
 * Supplies UriDownloader.Factory to Dagger from a MailAppModule. get() delegates to the static
 * urlDownloaderFactory helper, which asks the module each time and rejects null.
 */
package lv.inbox.mailapp;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import lv.inbox.mailapp.rest.retrofit.UriDownloader;

public final class MailAppModule_UrlDownloaderFactoryFactory implements Factory<UriDownloader.Factory> {
  private final MailAppModule module;

  public MailAppModule_UrlDownloaderFactoryFactory(MailAppModule module) {
    this.module = module;
  }

  @Override
  public UriDownloader.Factory get() {
    return urlDownloaderFactory(module);
  }

  public static MailAppModule_UrlDownloaderFactoryFactory create(MailAppModule module) {
    return new MailAppModule_UrlDownloaderFactoryFactory(module);
  }

  /**
   * If the module's urlDownloaderFactory() returns null, a NullPointerException with the message
   * below is thrown.
   */
  public static UriDownloader.Factory urlDownloaderFactory(MailAppModule instance) {
    return Preconditions.checkNotNull(instance.urlDownloaderFactory(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
