/*
 * Download contract: Factory ties a downloader to an account, and download reports progress as an
 * Observable of byte counts.
 */
package lv.inbox.mailapp.rest.retrofit;

import android.accounts.Account;

import java.io.File;

import rx.Observable;

/**
 * Downloads a URI into a file with the account's credentials. Factory binds each instance to one
 * account.
 */
public interface UriDownloader {

    interface Factory {
        UriDownloader create(Account account);
    }

    /**
     * Emits the growing count of bytes written to file; an existing file is kept unless overwrite
     * is set.
     */
    Observable<Long> download(String uri, File file, boolean overwrite);
}
