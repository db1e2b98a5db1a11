// Stand-in for the delight AdvancedWebView: not the real library; only what the app calls.
// A plain WebView that adds the headers given to addHttpHeader to every page it is told to load.
package im.delight.android.webview;

import android.content.Context;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

public class AdvancedWebView extends WebView {

    private final Map<String, String> httpHeaders = new HashMap<>();

    public AdvancedWebView(Context context) {
        // Only runs WebView's own setup; the library's constructor also applies its default
        // WebSettings.
        super(context);
    }

    public void addHttpHeader(String name, String value) {
        httpHeaders.put(name, value);
    }

    @Override
    public void loadUrl(String url) {
        loadUrl(url, new HashMap<>());
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        Map<String, String> headers = new HashMap<>(httpHeaders);
        headers.putAll(additionalHttpHeaders);
        super.loadUrl(url, headers);
    }
}
