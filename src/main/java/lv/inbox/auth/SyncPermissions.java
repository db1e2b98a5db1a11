/*
 * Requests, checks and acts on the Android runtime permissions that contact and calendar sync need
 * for an account. A sync id picks the scope: 0 means both, 1 means contacts and 2 means calendars,
 * and getPermissions maps the id to the write and read pair or to all four. ask sends the request
 * using the sync id as the request code. When the answer arrives, resolve first checks that the
 * returned list fits the scope and that an account exists. A granted write permission then makes
 * that authority syncable, automatic and periodic, while a denied one turns its sync off.
 */
package lv.inbox.auth;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import lv.inbox.mailapp.sync.ContactsSyncAdapterService;
import lv.inbox.mailapp.sync.calendar.syncadapter.CalendarSyncService;
import lv.inbox.mailapp.util.Prefs;

import org.apache.commons.lang3.ArrayUtils;

public class SyncPermissions {
    public final Prefs prefs;
    public static final String[] permissionsContacts = new String[]{
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_CONTACTS};

    public static final String[] permissionsCalendar = new String[]{
            Manifest.permission.WRITE_CALENDAR,
            Manifest.permission.READ_CALENDAR};

    public SyncPermissions(Prefs prefs) {
        this.prefs = prefs;
    }

    /**
     * The sync ids also serve as permission request codes in ask. validateSyncId accepts only 0 to
     * 2, so adding an id means widening that range.
     */
    public final int SYNC_ID_ALL = 0;
    public final int SYNC_ID_CONTACT = 1;
    public final int SYNC_ID_CALENDAR = 2;

    public void ask(int syncId, Activity activity) {
        String[] permissions = getPermissions(syncId);
        // Below API 23 the compat helper is used, because Activity.requestPermissions exists only
        // from API 23.
        if (Build.VERSION.SDK_INT < 23) {
            ActivityCompat.requestPermissions(activity, permissions, syncId);
        } else {
            activity.requestPermissions(permissions, syncId);
        }
    }

    public boolean resolve(int syncId, Account account, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (!validate(syncId, permissions, account)) {
            return false;
        }
        // Both helpers run before their results are combined, so a denial on one side still lets
        // the other side be switched on. For example, contacts denied and calendars granted
        // returns false, yet calendar sync stays enabled.
        if (syncId == SYNC_ID_ALL) {
            boolean contacts = resolveContacts(syncId, account, permissions, grantResults);
            boolean calendars = resolveCalendars(syncId, account, permissions, grantResults);
            return contacts & calendars;
        }
        if (syncId == SYNC_ID_CONTACT) {
            return resolveContacts(syncId, account, permissions, grantResults);
        }
        if (syncId == SYNC_ID_CALENDAR) {
            return resolveCalendars(syncId, account, permissions, grantResults);
        }
        return false;
    }

    public boolean checkPermissions(Context context, int syncId) {
        // True only when nothing in the scope is left ungranted, because the overload below
        // returns the permissions that are still missing.
        return checkPermissions(context, getPermissions(syncId)).length <= 0;
    }

    public final String[] checkPermissions(Context context, String[] permissions) {
        List<String> notGranted = new LinkedList<>();

        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(
                    context,
                    permission
            ) != PackageManager.PERMISSION_GRANTED) {
                notGranted.add(permission);
            }
        }
        return notGranted.toArray(new String[notGranted.size()]);
    }


    /**
     * Only the result for WRITE_CONTACTS decides the outcome, and the read permission's result is
     * ignored. If WRITE_CONTACTS is not in the list, nothing changes and the method returns true.
     * grantResults must be at least as long as permissions, or the index throws.
     */
    public final boolean resolveContacts(int syncId, Account account, @NonNull String[] permissions, @NonNull int[] grantResults) {
        String permission;
        for (int i = 0; i < permissions.length; i++) {
            permission = permissions[i];
            if (permission.equals(Manifest.permission.WRITE_CONTACTS)) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    revertContacts(account);
                    return false;
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean(ContactsSyncAdapterService.CHANGE_SYNC, true);
                    ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1);
                    ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
                    // addPeriodicSync takes seconds, so a Prefs interval of 15 minutes gives 900.
                    // The CHANGE_SYNC flag is carried in the extras bundle of each periodic run.
                    ContentResolver.addPeriodicSync(account, ContactsContract.AUTHORITY, bundle, prefs.getSyncIntervalMinutes() * 60);
                }
            }
        }
        return true;
    }

    /**
     * Turns off automatic sync and then marks the authority not syncable. Periodic syncs added
     * earlier are not removed here.
     */
    public final void revertContacts(Account account) {
        ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, false);
        ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 0);
    }

    public final void revertCalendars(Account account) {
        ContentResolver.setSyncAutomatically(account, CalendarContract.AUTHORITY, false);
        ContentResolver.setIsSyncable(account, CalendarContract.AUTHORITY, 0);
    }

    public void revert(int syncId, Account account) {
        if (!validateSyncId(syncId)) {
            return;
        }
        if (syncId == SYNC_ID_CONTACT) {
            revertContacts(account);
            return;
        }
        if (syncId == SYNC_ID_CALENDAR) {
            revertCalendars(account);
            return;
        }
        if (syncId == SYNC_ID_ALL) {
            revertContacts(account);
            revertCalendars(account);
        }
    }

    /**
     * Works like resolveContacts but for the calendar authority: only the result for
     * WRITE_CALENDAR counts, and if it is absent, sync is left as it is and true is returned.
     */
    public final boolean resolveCalendars(int syncId, Account account, @NonNull String[] permissions, @NonNull int[] grantResults) {
        String permission;
        for (int i = 0; i < permissions.length; i++) {
            permission = permissions[i];
            if (permission.equals(Manifest.permission.WRITE_CALENDAR)) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    revertCalendars(account);
                    return false;
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean(CalendarSyncService.CHANGE_SYNC, true);
                    ContentResolver.setIsSyncable(account, CalendarContract.AUTHORITY, 1);
                    ContentResolver.setSyncAutomatically(account, CalendarContract.AUTHORITY, true);
                    ContentResolver.addPeriodicSync(account, CalendarContract.AUTHORITY, bundle, prefs.getSyncIntervalMinutes() * 60);
                }
            }
        }
        return true;
    }

    public final String[] getPermissions(int syncId) {
        if (syncId == SYNC_ID_CONTACT) {
            return permissionsContacts;
        }
        if (syncId == SYNC_ID_CALENDAR) {
            return permissionsCalendar;
        }
        // Every other id, including 0 and ids outside the range, gets a new array with all four
        // permissions, contacts first.
        return ArrayUtils.addAll(permissionsContacts, permissionsCalendar);
    }


    /**
     * Rejects an invalid id, a null account (which is logged), a list whose length differs from
     * the scope's, or any permission outside the scope. For example, scope 1 with only
     * WRITE_CONTACTS returned fails on length. Duplicates are not caught: WRITE_CONTACTS listed
     * twice for scope 1 passes.
     */
    public final boolean validate(int syncId, String[] permissions, Account currentAccount) {
        if (!validateSyncId(syncId)) {
            return false;
        }
        String[] availablePermissions = getPermissions(syncId);

        if (currentAccount == null) {
            Log.e("SyncPermissions", "!!!!!! currentAccount is NULL !!!!!");
            return false;
        }
        if (permissions.length != availablePermissions.length) {
            return false;
        }

        List<String> available = Arrays.asList(availablePermissions);
        for (String permission : permissions) {
            if (!available.contains(permission)) {
                return false;
            }
        }
        return true;
    }

    public final boolean validateSyncId(int syncId) {
        return syncId >= SYNC_ID_ALL && syncId <= SYNC_ID_CALENDAR;
    }
}
