/*
 * Fills the application field of a FolderSettingsListFragment through Dagger's MembersInjector
 * contract. The Provider passed to create or the constructor is kept, and each injectMembers call
 * takes one Application from it and passes it to the static injectApplication, which does the
 * assignment.
 */
package lv.inbox.v2.folders.settings;

import android.app.Application;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class FolderSettingsListFragment_MembersInjector implements MembersInjector<FolderSettingsListFragment> {
  public final Provider<Application> applicationProvider;

  public FolderSettingsListFragment_MembersInjector(Provider<Application> applicationProvider) {
    this.applicationProvider = applicationProvider;
  }

  public static MembersInjector<FolderSettingsListFragment> create(Provider<Application> applicationProvider) {
    return new FolderSettingsListFragment_MembersInjector(applicationProvider);
  }

  @Override
  public void injectMembers(FolderSettingsListFragment instance) {
    injectApplication(instance, applicationProvider.get());
  }

  public static void injectApplication(FolderSettingsListFragment instance, Application application) {
    instance.application = application;
  }
}
