/*
 * Fills a MessageActivity's injected fields from Dagger providers. injectMembers first sets the
 * three fields declared in AppStateFragmentActivity through that class's own injector, then sets
 * the activity's two envelope factories and its avatar provider. Each provider's get is called
 * once per injection.
 */
package lv.inbox.mailapp.activity.message;

import dagger.MembersInjector;

import javax.inject.Provider;

import lv.inbox.android.avatar.AvatarProvider;
import lv.inbox.auth.AuthenticationHelper;
import lv.inbox.mailapp.activity.AppStateFragmentActivity_MembersInjector;
import lv.inbox.mailapp.dal.envelope.EnvelopeDataSource;
import lv.inbox.mailapp.dal.envelope.RXEnvelopeDataSource;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class MessageActivity_MembersInjector implements MembersInjector<MessageActivity> {
  // Providers are held instead of values, so each injectMembers call gets its values at that
  // moment; whether get returns the same object every time depends on the provider.
  private final Provider<AppConf> appConfProvider;

  private final Provider<Prefs> prefsProvider;

  private final Provider<AuthenticationHelper> authenticationHelperProvider;

  private final Provider<EnvelopeDataSource.Factory> envelopeDatasourceProvider;

  private final Provider<RXEnvelopeDataSource.Factory> rxenvelopeDatasourceProvider;

  private final Provider<AvatarProvider> avatarProvider;

  // Stores the six providers in the same order that create receives them.
  public MessageActivity_MembersInjector(Provider<AppConf> appConfProvider,
      Provider<Prefs> prefsProvider, Provider<AuthenticationHelper> authenticationHelperProvider,
      Provider<EnvelopeDataSource.Factory> envelopeDatasourceProvider,
      Provider<RXEnvelopeDataSource.Factory> rxenvelopeDatasourceProvider,
      Provider<AvatarProvider> avatarProvider) {
    this.appConfProvider = appConfProvider;
    this.prefsProvider = prefsProvider;
    this.authenticationHelperProvider = authenticationHelperProvider;
    this.envelopeDatasourceProvider = envelopeDatasourceProvider;
    this.rxenvelopeDatasourceProvider = rxenvelopeDatasourceProvider;
    this.avatarProvider = avatarProvider;
  }

  // Static factory that gives the same result as the constructor; its argument order must match
  // the constructor's.
  public static MembersInjector<MessageActivity> create(Provider<AppConf> appConfProvider,
      Provider<Prefs> prefsProvider, Provider<AuthenticationHelper> authenticationHelperProvider,
      Provider<EnvelopeDataSource.Factory> envelopeDatasourceProvider,
      Provider<RXEnvelopeDataSource.Factory> rxenvelopeDatasourceProvider,
      Provider<AvatarProvider> avatarProvider) {
    return new MessageActivity_MembersInjector(appConfProvider, prefsProvider, authenticationHelperProvider, envelopeDatasourceProvider, rxenvelopeDatasourceProvider, avatarProvider);
  }

  @Override
  public void injectMembers(MessageActivity instance) {
    AppStateFragmentActivity_MembersInjector.injectAppConf(instance, appConfProvider.get());
    AppStateFragmentActivity_MembersInjector.injectPrefs(instance, prefsProvider.get());
    AppStateFragmentActivity_MembersInjector.injectAuthenticationHelper(instance, authenticationHelperProvider.get());
    injectEnvelopeDatasource(instance, envelopeDatasourceProvider.get());
    injectRxenvelopeDatasource(instance, rxenvelopeDatasourceProvider.get());
    injectAvatarProvider(instance, avatarProvider.get());
  }

  // Assigns the field directly, so the field on MessageActivity must stay non-private.
  public static void injectEnvelopeDatasource(MessageActivity instance,
      EnvelopeDataSource.Factory envelopeDatasource) {
    instance.envelopeDatasource = envelopeDatasource;
  }

  // Sets the factory that loaderLoad uses to create an RX data source per account name.
  public static void injectRxenvelopeDatasource(MessageActivity instance,
      RXEnvelopeDataSource.Factory rxenvelopeDatasource) {
    instance.rxenvelopeDatasource = rxenvelopeDatasource;
  }

  // Sets the avatar provider that onCreate passes to the envelope cursor adapter.
  public static void injectAvatarProvider(MessageActivity instance, AvatarProvider avatarProvider) {
    instance.avatarProvider = avatarProvider;
  }
}
