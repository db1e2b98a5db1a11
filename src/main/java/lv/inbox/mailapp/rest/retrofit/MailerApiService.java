/*
 * Outgoing mail contract: send delivers a built body and saveDraft files it under a folder. Both
 * answer with the raw OkHttp response, so callers read the status and body themselves.
 */
package lv.inbox.mailapp.rest.retrofit;

import android.accounts.Account;

import okhttp3.RequestBody;

import rx.Observable;

/**
 * Sends and saves messages built by MailerRequestBuilder. Factory binds each instance to one
 * account.
 */
public interface MailerApiService {

    interface Factory {
        MailerApiService create(Account account);
    }

    Observable<okhttp3.Response> send(RequestBody body);

    /**
     * Stores the message in the given folder (a full name such as "INBOX/draft") instead of
     * sending it.
     */
    Observable<okhttp3.Response> saveDraft(RequestBody body, String folder);
}
