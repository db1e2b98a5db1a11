/*
 * Retrofit interface whose single GET call delivers the server's VersionConstraint as an RxJava
 * Observable.
 */
package lv.inbox.mailapp.versioncheck;

import retrofit2.http.GET;

import rx.Observable;

/**
 * Asks the mail API which app versions it still serves; built without an account.
 */
public interface VersionService {

    @GET("/version/android")
    Observable<VersionConstraint> constraints();
}
