/*
 * Sets the ComposeActivity fields that belong to AppStateFragmentActivity from Dagger providers,
 * delegating each write to the static setters of AppStateFragmentActivity_MembersInjector. Each
 * injectMembers call pulls one value from each of the three providers, so whether instances are
 * shared depends on how those providers are scoped.
 */
package lv.inbox.mailapp.activity.compose;

import dagger.MembersInjector;

import javax.inject.Provider;

import lv.inbox.auth.AuthenticationHelper;
import lv.inbox.mailapp.activity.AppStateFragmentActivity_MembersInjector;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;

public final class ComposeActivity_MembersInjector
        implements MembersInjector<ComposeActivity> {

    private final Provider<AppConf> appConfProvider;

    private final Provider<Prefs> prefsProvider;

    private final Provider<AuthenticationHelper> authenticationHelperProvider;

    public ComposeActivity_MembersInjector(
            final Provider<AppConf> appConfProvider,
            final Provider<Prefs> prefsProvider,
            final Provider<AuthenticationHelper> authenticationHelperProvider) {
        this.appConfProvider = appConfProvider;
        this.prefsProvider = prefsProvider;
        this.authenticationHelperProvider = authenticationHelperProvider;
    }

    /**
     * Equivalent to the constructor; the providers are stored, not called, so no dependency is
     * created until injectMembers runs.
     */
    public static MembersInjector<ComposeActivity> create(
            final Provider<AppConf> appConfProvider,
            final Provider<Prefs> prefsProvider,
            final Provider<AuthenticationHelper> authenticationHelperProvider) {
        return new ComposeActivity_MembersInjector(appConfProvider,
                                                   prefsProvider,
                                                   authenticationHelperProvider);
    }

    @Override
    public void injectMembers(final ComposeActivity instance) {
        AppStateFragmentActivity_MembersInjector
                .injectAppConf(instance, appConfProvider.get());
        AppStateFragmentActivity_MembersInjector
                .injectPrefs(instance, prefsProvider.get());
        AppStateFragmentActivity_MembersInjector.injectAuthenticationHelper(
                instance, authenticationHelperProvider.get());
    }
}
