/*
 * Wraps MailApiService.message with a file cache in the app cache directory, one Gson-written JSON
 * file per user, folder, UID, remote-image setting and text type. A message call first emits an
 * Optional read from that file; when it holds a value, that message is returned directly.
 * Otherwise the remote observable is returned, and it is also subscribed on its own so each
 * fetched message is written back to the cache file. A failed read falls through to the network
 * and a failed write is dropped.
 */
package lv.inbox.mailapp.rest.retrofit;

import android.accounts.Account;
import android.content.Context;
import android.util.Log;

import com.github.dmstocking.optional.java.util.Optional;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URLEncoder;

import lv.inbox.mailapp.rest.model.Message;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;

public class CachedMessageApiService {

    private static final String TAG = CachedMessageApiService.class.getSimpleName();

    private final MailApiService mailApiService;
    private final Context context;
    private final Gson gson;

    /**
     * Creates a cached service for the given Account; the constructor below takes no Account, so
     * any per-account setup lies in the implementation.
     */
    public interface Factory {
        CachedMessageApiService create(Account account);
    }

    public CachedMessageApiService(MailApiService mailApiService,
                                   Context context,
                                   Gson gson) {
        this.mailApiService = mailApiService;
        this.context = context;
        this.gson = gson;
    }

    public Observable<Message> message(final String userId,
                                       final String folder,
                                       final long msguid,
                                       final String textType,
                                       final boolean peek,
                                       final boolean remote_img,
                                       long maxlen) {
        // The file name joins the parameters that change the content, for example user u, folder
        // INBOX, UID 42, remote images false and type html give u_INBOX_42_false.html; peek and
        // maxlen are not part of it. URL encoding turns characters such as / into escapes, so the
        // name stays a single file in the cache directory.
        final String encodedFNamem = URLEncoder.encode(userId+"_"+folder+"_"+msguid+"_"+remote_img+"."+textType);
        final File messageFile = new File(context.getCacheDir(), encodedFNamem);

        // Emits exactly one Optional and completes; it is empty when no file exists or reading or
        // parsing throws, so a corrupt file is treated like a cache miss.
        Observable<Optional<Message>> load = Observable.<Optional<Message>>create(o -> {
            Optional<Message> result = Optional.empty();
            if (messageFile.exists()) {
                try {
                    FileReader fileReader = new FileReader(messageFile);
                    result = Optional.of(gson.fromJson(fileReader, Message.class));
                    fileReader.close();
                } catch (Exception e) {
                    //something wrong with data
                }
            }
            o.onNext(result);
            o.onCompleted();
        });

        return load.flatMap(stored -> {
            if (stored.isPresent()) {
                return Observable.just(stored.get());
            }
            //so, message is not cached; use  mailApiService.
            Observable<Message> messageObservable = mailApiService.message(userId, folder, msguid, textType, peek, remote_img, maxlen);
            // forEach subscribes to the remote observable by itself and writes each emitted
            // message over the cache file; an IOException on write is ignored and a request error
            // is only logged.
            messageObservable.forEach(message -> {
                try {
                    FileWriter fileWriter = new FileWriter(messageFile);
                    gson.toJson(message, fileWriter);
                    fileWriter.close();
                } catch (IOException ignored) {
                }
            }, throwable -> Log.e(TAG, "Failed to read message", throwable));
            // On a miss the caller gets the remote observable itself, so the first load of a
            // message always comes from the server.
            return messageObservable;
        });
    }
}
