/*
 * Fills the injected fields of WidgetConfigurationActivity from four Providers. injectMembers
 * takes a value from each provider and sets the three fields declared by AppStateFragmentActivity
 * through that class's injector helpers, then writes folderRepository directly, which is why that
 * field is public. create is a factory taking the same arguments as the constructor, and
 * injectFolderRepository sets only that one field for callers that already hold a repository.
 */
package lv.inbox.mailapp.activity.widget;

import dagger.MembersInjector;

import javax.inject.Provider;

import lv.inbox.auth.AuthenticationHelper;
import lv.inbox.mailapp.activity.AppStateFragmentActivity_MembersInjector;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;
import lv.inbox.v2.folders.data.FolderRepository;

public final class WidgetConfigurationActivity_MembersInjector
    implements MembersInjector<WidgetConfigurationActivity> {
  private final Provider<AppConf> appConfProvider;

  private final Provider<Prefs> prefsProvider;

  private final Provider<AuthenticationHelper> authenticationHelperProvider;

  private final Provider<FolderRepository> folderRepositoryProvider;

  public WidgetConfigurationActivity_MembersInjector(
      Provider<AppConf> appConfProvider,
      Provider<Prefs> prefsProvider,
      Provider<AuthenticationHelper> authenticationHelperProvider,
      Provider<FolderRepository> folderRepositoryProvider) {
    this.appConfProvider = appConfProvider;
    this.prefsProvider = prefsProvider;
    this.authenticationHelperProvider = authenticationHelperProvider;
    this.folderRepositoryProvider = folderRepositoryProvider;
  }

  public static MembersInjector<WidgetConfigurationActivity> create(
      Provider<AppConf> appConfProvider,
      Provider<Prefs> prefsProvider,
      Provider<AuthenticationHelper> authenticationHelperProvider,
      Provider<FolderRepository> folderRepositoryProvider) {
    return new WidgetConfigurationActivity_MembersInjector(
        appConfProvider, prefsProvider, authenticationHelperProvider, folderRepositoryProvider);
  }

  @Override
  public void injectMembers(WidgetConfigurationActivity instance) {
    // Base-class fields are set first, in the same order as the constructor's providers; whether
    // each get() returns a new or a shared instance depends on how that provider is bound.
    AppStateFragmentActivity_MembersInjector.injectAppConf(instance, appConfProvider.get());
    AppStateFragmentActivity_MembersInjector.injectPrefs(instance, prefsProvider.get());
    AppStateFragmentActivity_MembersInjector.injectAuthenticationHelper(
        instance, authenticationHelperProvider.get());
    instance.folderRepository = folderRepositoryProvider.get();
  }

  public static void injectFolderRepository(
      WidgetConfigurationActivity instance, FolderRepository folderRepository) {
    instance.folderRepository = folderRepository;
  }
}
