package lv.inbox.mailapp.rest.retrofit;

import android.accounts.Account;

import lv.inbox.mailapp.rest.model.Identity;

import retrofit2.http.GET;

import rx.Observable;

/**
 * Retrofit-style interface; Factory binds an instance to one Account.
 */
public interface IdentityApiService {

    interface Factory {
        IdentityApiService create(Account account);
    }

    @GET("/api/1/user/identity/identity")
    Observable<Identity> read();
}
