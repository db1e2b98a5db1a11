// Stand-in for Huawei AppGallery Connect: not the real library. getString reads a '/'-separated path
// (e.g. "client/app_id") from the app's assets/agconnect-services.json; null when it is absent.
package com.huawei.agconnect.config;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class AGConnectServicesConfig {

    private static final String TAG = "AGConnectServicesConfig";
    private static final String FILE = "agconnect-services.json";

    private final Context context;

    private AGConnectServicesConfig(Context context) {
        this.context = context;
    }

    public static AGConnectServicesConfig fromContext(Context context) {
        return new AGConnectServicesConfig(context);
    }

    public String getString(String path) {
        try (InputStream in = context.getAssets().open(FILE)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            JSONObject node = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            String[] keys = path.split("/");
            for (int i = 0; i < keys.length - 1; i++) {
                node = node.optJSONObject(keys[i]);
                if (node == null) {
                    return null;
                }
            }
            return node.has(keys[keys.length - 1]) ? node.getString(keys[keys.length - 1]) : null;
        } catch (IOException | JSONException e) {
            Log.w(TAG, "No " + path + " in " + FILE, e);
            return null;
        }
    }
}
