/*
 * Gives Dagger a Factory for Prefs: get takes a Context and an AppConf from the two providers and
 * calls the Prefs constructor, building a new instance on every call. create wraps the providers,
 * and newInstance constructs directly from plain values.
 */
package lv.inbox.mailapp.util;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class Prefs_Factory implements Factory<Prefs> {
    private final Provider<Context> contextProvider;

    private final Provider<AppConf> appConfProvider;

    public Prefs_Factory(
            Provider<Context> contextProvider,
            Provider<AppConf> appConfProvider) {
        this.contextProvider = contextProvider;
        this.appConfProvider = appConfProvider;
    }

    /**
     * Providers are asked for their values on each call, not when the factory is built.
     */
    @Override
    public Prefs get() {
        return new Prefs(
                contextProvider.get(),
                appConfProvider.get());
    }

    public static Prefs_Factory create(
            Provider<Context> contextProvider,
            Provider<AppConf> appConfProvider) {
        return new Prefs_Factory(contextProvider, appConfProvider);
    }

    /**
     * Proxies a call to lv.inbox.mailapp.util.Prefs#Prefs(Context, AppConf ).
     */
    public static Prefs newInstance(Context context, AppConf appConf) {
        return new Prefs(context, appConf);
    }
}
