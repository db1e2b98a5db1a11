package lv.inbox.mailapp.rest.retrofit;

import retrofit2.http.DELETE;

import rx.Observable;

/**
 * Contacts calls of the mail API for the account the ServiceBuilder was made with.
 */
public interface ContactApiService {

    /**
     * Deletes every contact the server keeps for the account.
     */
    @DELETE("/contacts")
    Observable<Void> reset();
}
