/*
 * Caches RestResult objects as Gson JSON files in the app's cache directory. Each file name joins
 * cachePrefix with a hash, from StringUtils.sha1Encode, of the URL plus the access token, so one
 * URL cached under two tokens gives two files. clearByPrefix removes one prefix's files. Read and
 * write failures are logged and never thrown, and a file that fails to read or parse is deleted
 * and reported as a miss.
 */
package lv.inbox.mailapp.util;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

import lv.inbox.mailapp.rest.model.RestResult;

public class SimpleCache {

    private static final String TAG = SimpleCache.class.getName();

    private final Context context;
    private final Gson gson = new Gson();
    private final String cachePrefix;
    private final String accessToken;

    public SimpleCache(Context context, String cachePrefix, String accessToken) {
        this.context = context;
        this.accessToken = accessToken;
        this.cachePrefix = cachePrefix;
    }


    /**
     * Matches by plain startsWith, so prefix "mail" also deletes files of a cache whose prefix is
     * "mail2".
     */
    public void clearByPrefix() {
        String[] children = context.getCacheDir().list();
        for (String child : children) {
            child.toString();
            if (child.startsWith(cachePrefix)) {
                File f = new File(context.getCacheDir(), child);
                f.delete();
            }
        }
    }

    /**
     * Deletes every entry in the cache directory, whatever its prefix; File.delete leaves
     * non-empty subdirectories in place.
     */
    public void clearAll() {
        String[] children = context.getCacheDir().list();
        for (String child : children) {
            File f = new File(context.getCacheDir(), child);
            f.delete();
        }
    }

    /**
     * Replaces any existing file for the key. A write that fails halfway can leave a truncated
     * file, which readCache then fails to parse and deletes.
     */
    public void writeCache(String url, RestResult restResult) {
        url = getKey(url);
        FileOutputStream cacheOut = null;
        try {
            cacheOut = new FileOutputStream(new File(context.getCacheDir(), url));
            // Encoded as UTF-8, which FileReader in readCache decodes because UTF-8 is Android's
            // default charset.
            byte[] value = gson.toJson(restResult).getBytes("UTF-8");
            cacheOut.write(value);
        } catch (FileNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            try {
                if (cacheOut != null) {
                    cacheOut.close();
                }
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Returns null on a miss or on any failure, so callers cannot tell an absent entry from a
     * broken one.
     */
    @SuppressWarnings("unchecked")
    public <T extends RestResult> T readCache(String url, Class<T> classOfT) {
        url = getKey(url);
        try {
            BufferedReader cacheIn = new BufferedReader(new FileReader(new File(context.getCacheDir(), url)));
            try {
                StringBuilder sb = new StringBuilder();
                String line = null;
                // Lines are joined without newlines, which Gson tolerates because line breaks in
                // JSON are only whitespace.
                while ((line = cacheIn.readLine()) != null) {
                    sb.append(line);
                }

                return gson.fromJson(sb.toString(), classOfT);
            } finally {
                cacheIn.close();
            }
        } catch (FileNotFoundException e) {
            return null;
        } catch (Exception e) {
            // Deleting the unreadable file makes the next read a plain miss instead of failing
            // again.
            Log.e(TAG, e.getMessage(), e);
            File f = new File(context.getCacheDir(), url);
            f.delete();
            return null;
        }
    }

    /**
     * Example: prefix "inbox", URL "/list" and token "t" give "inbox." followed by the hash of
     * "/list.t".
     */
    private String getKey(String url) {
        return cachePrefix + "." + StringUtils.sha1Encode((url + "." + accessToken));
    }

}
