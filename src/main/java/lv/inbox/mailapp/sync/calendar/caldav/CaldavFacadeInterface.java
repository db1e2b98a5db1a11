/*
 * Declares the contract for mirroring an account's CalDAV calendars: a factory binds a facade to
 * one account and one provider client, and the sync adapter calls syncCalendars on it once per
 * run.
 */
package lv.inbox.mailapp.sync.calendar.caldav;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.SyncResult;

import java.net.URISyntaxException;

/**
 * Mirrors an account's CalDAV calendars into the device calendar provider and back.
 */
public interface CaldavFacadeInterface {

    /**
     * Builds a facade for one account over the provider client it is given; a URISyntaxException
     * from here fails the whole run.
     */
    interface Factory {
        CaldavFacadeInterface create(Account account, ContentProviderClient client) throws URISyntaxException;
    }

    /**
     * Sends the device's changes to the server, then mirrors the server's calendars and events,
     * counting what changed locally into syncResult.
     */
    void syncCalendars(SyncResult syncResult) throws Exception;

    /**
     * Removes the account's calendars, and with them their events, from the device.
     */
    void resetLocalCalendars() throws Exception;
}
