/*
 * On each broadcast it receives, runs push registration again for every account of the configured
 * type. Dependencies are injected on the first onReceive, since the receiver is built by its
 * no-arg constructor and not by the component. Each account gets its own registrant, and
 * registration errors are only logged.
 */
package lv.inbox.mailapp.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import javax.inject.Inject;

import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.notification.NotificationRegistrant;
import lv.inbox.mailapp.util.AndroidUtils;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;

public class UpdateReceiver extends BroadcastReceiver {
	private static final String TAG = UpdateReceiver.class.getName();
	@Inject
	public AccountManager accountManager;
	@Inject
	public AppConf appConf;
	@Inject
	public NotificationRegistrant.Factory notificationRegistrantFactory;
	private boolean isInjected = false;

	@Override
	public void onReceive(Context context, Intent intent) {

		// The flag makes injection run once per receiver instance, so later broadcasts to the same
		// instance reuse the injected fields.
		if(!isInjected) {
			MailAppApplication.getComponent(context).inject(this);
			isInjected = true;
		}
		
		Account[] accounts = accountManager
				.getAccountsByType(appConf.getAccountType());

		for (Account account : accounts) {
			reRegisterGCM(context, account);
		}
	}

	private void reRegisterGCM(final Context context, Account currentAccount) {
		Prefs prefs = MailAppApplication.getComponent(context).prefs();

		// While push is off in preferences, no account is registered.
		if (!prefs.isPushEnabled()) {
			return;
		}

		// Push cannot work without Google Play or Huawei Mobile Services
		if (!AndroidUtils
				.isGooglePlayHuaweiMobileServicesAvailable(context)) {
			// Push state is switched off in preferences before returning, so no registrant is
			// created for this account.
			prefs.setPushState(false);
			return;
		}

		NotificationRegistrant notificationRegistrant = notificationRegistrantFactory.create(currentAccount);

		notificationRegistrant.registerAsync(new NotificationRegistrant.RegistrationListener() {
			@Override
			public void onRegistration(String token) {
			}

			@Override
			public void onError(Throwable exception) {
				Log.e(TAG, "Error retrieving regid", exception);
			}

		});
	}
}
