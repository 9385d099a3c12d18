/*
 * Stand-in for the Chromium WebView provider's side of androidx.webkit.WebViewCompat, which
 * Robolectric lacks (without it both calls throw UnsupportedOperationException). Keeps per WebView
 * the document-start scripts with their origins and the web message listeners by name, so the
 * launcher and the tests can play the page's part. It runs no script: that is the renderer's work.
 */
package app.bravovex.manualmode;

import android.webkit.WebView;

import androidx.webkit.ScriptHandler;
import androidx.webkit.WebViewCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(WebViewCompat.class)
public class ShadowWebViewCompat {

    /** A document-start script and the origins it is added for; removed once its handler is. */
    public static final class Script {
        public final String js; public final Set<String> origins; public boolean removed;
        Script(String js, Set<String> origins) { this.js = js; this.origins = origins; }
    }

    private static final Map<WebView, List<Script>> scripts = new WeakHashMap<>();
    private static final Map<WebView, Map<String, WebViewCompat.WebMessageListener>> listeners = new WeakHashMap<>();

    @Implementation
    protected static ScriptHandler addDocumentStartJavaScript(WebView w, String js, Set<String> origins) {
        Script s = new Script(js, origins);
        scripts.computeIfAbsent(w, k -> new ArrayList<>()).add(s);
        return () -> s.removed = true;
    }

    @Implementation
    protected static void addWebMessageListener(WebView w, String name, Set<String> origins,
                                                WebViewCompat.WebMessageListener listener) {
        listeners.computeIfAbsent(w, k -> new HashMap<>()).put(name, listener);
    }

    /** The scripts added to w, in the order they were added. */
    public static List<Script> scripts(WebView w) { return scripts.getOrDefault(w, new ArrayList<>()); }

    /** w's listener under name, or null. */
    public static WebViewCompat.WebMessageListener listener(WebView w, String name) {
        Map<String, WebViewCompat.WebMessageListener> m = listeners.get(w);
        return m == null ? null : m.get(name);
    }

    @Resetter public static void reset() { scripts.clear(); listeners.clear(); }
}
