/*
 * Gives a FolderSettingsActivity its Prefs dependency through Dagger's MembersInjector contract.
 * create wraps a Provider, and injectMembers takes one Prefs from it and hands it to the static
 * injectPrefs, which writes the activity's prefs field.
 */
package lv.inbox.v2.folders.settings;

import dagger.MembersInjector;

import javax.inject.Provider;

import lv.inbox.mailapp.util.Prefs;

public final class FolderSettingsActivity_MembersInjector implements MembersInjector<FolderSettingsActivity> {
  public final Provider<Prefs> prefsProvider;

  public FolderSettingsActivity_MembersInjector(Provider<Prefs> prefsProvider) {
    this.prefsProvider = prefsProvider;
  }

  public static MembersInjector<FolderSettingsActivity> create(Provider<Prefs> prefsProvider) {
    return new FolderSettingsActivity_MembersInjector(prefsProvider);
  }

  @Override
  public void injectMembers(FolderSettingsActivity instance) {
    injectPrefs(instance, prefsProvider.get());
  }

  public static void injectPrefs(FolderSettingsActivity instance, Prefs prefs) {
    instance.prefs = prefs;
  }
}
