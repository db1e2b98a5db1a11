/*
 * Fills the dependencies of ComposeFragment from eight Dagger providers. injectMembers first sets
 * the three fields from the InboxFragment base (prefs, appConf, authenticationHelper) through
 * InboxFragment_MembersInjector, then the five fields ComposeFragment declares itself through the
 * static inject methods below, which write those fields directly and so need them visible within
 * this package. Four of those five values are factories rather than ready instances: the fragment
 * receives builders for its contact source, service builder, local address book and identity
 * service.
 */
package lv.inbox.mailapp.activity.compose;

import dagger.MembersInjector;

import javax.inject.Provider;

import lv.inbox.auth.AuthenticationHelper;
import lv.inbox.mailapp.dal.contact.ContactDataSource;
import lv.inbox.mailapp.rest.retrofit.IdentityApiService;
import lv.inbox.mailapp.rest.retrofit.ServiceBuilder;
import lv.inbox.mailapp.sync.contacts.LocalAddressBook;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;
import lv.inbox.mailapp.widget.InboxFragment_MembersInjector;
import lv.inbox.v2.folders.data.FolderSync;

public final class ComposeFragment_MembersInjector
        implements MembersInjector<ComposeFragment> {

    /**
     * Providers are held unresolved; get() is called only inside injectMembers, once per provider
     * per call.
     */
    private final Provider<Prefs> prefsProvider;

    private final Provider<AppConf> appConfProvider;

    private final Provider<AuthenticationHelper> authenticationHelperProvider;

    /**
     * Yields a factory, not a ContactDataSource; the other Factory-typed providers below work the
     * same way.
     */
    private final Provider<ContactDataSource.Factory>
            contactDataSourceFactoryProvider;

    private final Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider;

    private final Provider<LocalAddressBook.Factory>
            localAddressBookFactoryProvider;

    private final Provider<IdentityApiService.Factory>
            identityApiServiceFactoryProvider;

    /**
     * The only provider for the fragment's own fields that yields a ready FolderSync instead of a
     * factory.
     */
    private final Provider<FolderSync> folderSyncProvider;

    /**
     * Stores the providers as given without calling them, so building the injector creates no
     * dependency.
     */
    public ComposeFragment_MembersInjector(
            final Provider<Prefs> prefsProvider,
            final Provider<AppConf> appConfProvider,
            final Provider<AuthenticationHelper> authenticationHelperProvider,
            final Provider<ContactDataSource.Factory> contactDataSourceFactoryProvider,
            final Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider,
            final Provider<LocalAddressBook.Factory> localAddressBookFactoryProvider,
            final Provider<IdentityApiService.Factory> identityApiServiceFactoryProvider,
            final Provider<FolderSync> folderSyncProvider) {
        this.prefsProvider = prefsProvider;
        this.appConfProvider = appConfProvider;
        this.authenticationHelperProvider = authenticationHelperProvider;
        this.contactDataSourceFactoryProvider =
                contactDataSourceFactoryProvider;
        this.serviceBuilderFactoryProvider = serviceBuilderFactoryProvider;
        this.localAddressBookFactoryProvider = localAddressBookFactoryProvider;
        this.identityApiServiceFactoryProvider =
                identityApiServiceFactoryProvider;
        this.folderSyncProvider = folderSyncProvider;
    }

    /**
     * Same as the constructor, taking the providers in the same order.
     */
    public static MembersInjector<ComposeFragment> create(
            final Provider<Prefs> prefsProvider,
            final Provider<AppConf> appConfProvider,
            final Provider<AuthenticationHelper> authenticationHelperProvider,
            final Provider<ContactDataSource.Factory> contactDataSourceFactoryProvider,
            final Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider,
            final Provider<LocalAddressBook.Factory> localAddressBookFactoryProvider,
            final Provider<IdentityApiService.Factory> identityApiServiceFactoryProvider,
            final Provider<FolderSync> folderSyncProvider) {
        return new ComposeFragment_MembersInjector(prefsProvider,
                                                   appConfProvider,
                                                   authenticationHelperProvider,
                                                   contactDataSourceFactoryProvider,
                                                   serviceBuilderFactoryProvider,
                                                   localAddressBookFactoryProvider,
                                                   identityApiServiceFactoryProvider,
                                                   folderSyncProvider);
    }

    @Override
    public void injectMembers(final ComposeFragment instance) {
        // Base-class fields are set first, so they are in place before the fragment's own
        // dependencies are assigned; within each group the order follows the provider list.
        InboxFragment_MembersInjector
                .injectPrefs(instance, prefsProvider.get());
        InboxFragment_MembersInjector
                .injectAppConf(instance, appConfProvider.get());
        InboxFragment_MembersInjector.injectAuthenticationHelper(
                instance, authenticationHelperProvider.get());
        injectContactDataSourceFactory(instance,
                                       contactDataSourceFactoryProvider.get());
        injectServiceBuilderFactory(
                instance, serviceBuilderFactoryProvider.get());
        injectLocalAddressBookFactory(
                instance, localAddressBookFactoryProvider.get());
        injectIdentityApiServiceFactory(
                instance, identityApiServiceFactoryProvider.get());
        // FolderSync is the last value set; once injectMembers returns, all eight fields have been
        // assigned.
        injectFolderSync(instance, folderSyncProvider.get());
    }

    /**
     * Each static injector writes one field directly with no check, so whatever the provider
     * returned, including null, is stored as is.
     */
    public static void injectContactDataSourceFactory(
            final ComposeFragment instance,
            final ContactDataSource.Factory contactDataSourceFactory) {
        instance.contactDataSourceFactory = contactDataSourceFactory;
    }

    public static void injectServiceBuilderFactory(
            final ComposeFragment instance,
            final ServiceBuilder.Factory serviceBuilderFactory) {
        instance.serviceBuilderFactory = serviceBuilderFactory;
    }

    public static void injectLocalAddressBookFactory(
            final ComposeFragment instance,
            final LocalAddressBook.Factory localAddressBookFactory) {
        instance.localAddressBookFactory = localAddressBookFactory;
    }

    public static void injectIdentityApiServiceFactory(
            final ComposeFragment instance,
            final IdentityApiService.Factory identityApiServiceFactory) {
        instance.identityApiServiceFactory = identityApiServiceFactory;
    }

    /**
     * Being public and static, each of these setters can assign its single field without running
     * the full injectMembers sequence.
     */
    public static void injectFolderSync(final ComposeFragment instance,
                                        final FolderSync folderSync) {
        instance.folderSync = folderSync;
    }
}
