/*
 * Fills the injected fields of ContactsSyncAdapterService from Dagger providers. The injector
 * holds one Provider per dependency. injectMembers asks each provider for a value once and passes
 * it to a static setter that assigns the service's public field directly. The service's onCreate
 * requests injection from the application component before it builds the sync adapter, so these
 * fields are set before any sync runs.
 */
package lv.inbox.mailapp.sync;

import dagger.MembersInjector;

import javax.inject.Provider;

import lv.inbox.mailapp.sync.contacts.LocalAddressBook;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.v2.rest.ServiceBuilder;
import lv.inbox.v2.sync.contacts.ContactSyncer;

public final class ContactsSyncAdapterService_MembersInjector implements MembersInjector<ContactsSyncAdapterService> {
  /**
   * One provider per injected field. Each is stored as given and read only in injectMembers.
   */
  private final Provider<AppConf> appConfProvider;

  private final Provider<ContactSyncer.Factory> contactSyncerFactoryProvider;

  private final Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider;

  private final Provider<LocalAddressBook.Factory> localAddressBookFactoryProvider;

  private final Provider<ContactObservingImporter> importerProvider;

  /**
   * The parameter order differs from the field order in the service, so a caller must follow this
   * signature, not the service's declarations.
   */
  public ContactsSyncAdapterService_MembersInjector(Provider<AppConf> appConfProvider, Provider<ContactSyncer.Factory> contactSyncerFactoryProvider, Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider, Provider<LocalAddressBook.Factory> localAddressBookFactoryProvider, Provider<ContactObservingImporter> importerProvider) {  
    this.appConfProvider = appConfProvider;
    this.contactSyncerFactoryProvider = contactSyncerFactoryProvider;
    this.serviceBuilderFactoryProvider = serviceBuilderFactoryProvider;
    this.localAddressBookFactoryProvider = localAddressBookFactoryProvider;
    this.importerProvider = importerProvider;
  }

  /**
   * Static factory that takes the same arguments, in the same order, as the constructor.
   */
  public static MembersInjector<ContactsSyncAdapterService> create(Provider<AppConf> appConfProvider, Provider<ContactSyncer.Factory> contactSyncerFactoryProvider, Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider, Provider<LocalAddressBook.Factory> localAddressBookFactoryProvider, Provider<ContactObservingImporter> importerProvider) {  
      return new ContactsSyncAdapterService_MembersInjector(appConfProvider, contactSyncerFactoryProvider, serviceBuilderFactoryProvider, localAddressBookFactoryProvider, importerProvider);
  }

  @Override
  public void injectMembers(ContactsSyncAdapterService instance) {
    // Each call takes a value from every provider. Whether that value is a new object or a shared
    // one depends on how the component scopes the binding.
    injectAppConf(instance, appConfProvider.get());
    injectContactSyncerFactory(instance, contactSyncerFactoryProvider.get());
    injectServiceBuilderFactory(instance, serviceBuilderFactoryProvider.get());
    injectLocalAddressBookFactory(instance, localAddressBookFactoryProvider.get());
    injectImporter(instance, importerProvider.get());
  }

  /**
   * Each static setter writes one public field of the service without any check. These setters
   * need the service's fields to be non-private, and a null value is stored as it is.
   */
  public static void injectAppConf(ContactsSyncAdapterService instance, AppConf appConf) {
    instance.appConf = appConf;
  }

  public static void injectContactSyncerFactory(ContactsSyncAdapterService instance, ContactSyncer.Factory contactSyncerFactory) {
    instance.contactSyncerFactory = contactSyncerFactory;
  }

  public static void injectServiceBuilderFactory(ContactsSyncAdapterService instance, ServiceBuilder.Factory serviceBuilderFactory) {
    instance.serviceBuilderFactory = serviceBuilderFactory;
  }

  public static void injectLocalAddressBookFactory(ContactsSyncAdapterService instance, LocalAddressBook.Factory localAddressBookFactory) {
    instance.localAddressBookFactory = localAddressBookFactory;
  }

  public static void injectImporter(ContactsSyncAdapterService instance, ContactObservingImporter importer) {
    instance.importer = importer;
  }
}
