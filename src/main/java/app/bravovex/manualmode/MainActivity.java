/*
 * The start. Its own screen is a TikTok WebView, the layer that AgHost's "‹ TikTok" chip returns
 * to, with AgHost's overlay mounted over it in one FrameLayout. Every launch intent opens the
 * overlay with its extras hash, bc and reload. AgHost calls back into the package-private members
 * below for assets, links, file pickers and the desktop look of its tabs.
 */
package app.bravovex.manualmode;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.webkit.WebViewCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

public class MainActivity extends Activity {

    private static final int PICK_FILES = 1;

    private WebView tiktok;                  // the TikTok layer under the overlay
    private AgHost  host;
    /**
     * The page's callback for the file picker that is open, handed its result in onActivityResult.
     */
    private ValueCallback<Uri[]> fileCallback;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        FrameLayout root = new FrameLayout(this);
        tiktok = new WebView(this);
        WebSettings s = tiktok.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setUserAgentString(desktopUserAgent());
        WebViewCompat.addDocumentStartJavaScript(tiktok, desktopViewportScript(),
            Collections.singleton("https://*.tiktok.com"));
        // Links load inside the layer instead of leaving the app.
        tiktok.setWebViewClient(new WebViewClient());
        tiktok.loadUrl("https://www.tiktok.com/");
        // The layer goes in first, so AgHost's overlay covers it.
        root.addView(tiktok, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        setContentView(root);
        host = new AgHost(this, root);
        openFrom(getIntent());
    }

    /** A new launch intent while the activity runs (launchMode singleTop) opens again. */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        openFrom(intent);
    }

    private void openFrom(Intent i) {
        String hash = i.getStringExtra("hash");
        host.open(hash == null ? "" : hash, i.getStringExtra("bc"), i.getBooleanExtra("reload", false));
    }

    /** The overlay takes Back first; once it is hidden, Back is the activity's own. */
    @Override public void onBackPressed() {
        if (!host.onBack()) super.onBackPressed();
    }

    @Override protected void onDestroy() {
        host.destroy();
        tiktok.destroy();
        super.onDestroy();
    }

    /** The asset's text in UTF-8; "" when it can't be read. */
    String asset(String name) {
        try (InputStream in = getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toString("UTF-8");
        } catch (IOException e) { return ""; }
    }

    void openInTikTok(String url) { tiktok.loadUrl(url); }

    void openExternalLink(String url) { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }

    /** Keeps the page's callback and starts the picker the page asked for. */
    boolean chooseFiles(ValueCallback<Uri[]> cb, WebChromeClient.FileChooserParams p) {
        fileCallback = cb;
        startActivityForResult(p.createIntent(), PICK_FILES);
        return true;
    }

    /** Hands the picked files to the page, or null when the picker was cancelled. */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        if (request != PICK_FILES || fileCallback == null) return;
        fileCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result, data));
        fileCallback = null;
    }

    String desktopUserAgent() {
        return "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko)"
            + " Chrome/124.0.0.0 Safari/537.36";
    }

    /** Sets the page's viewport to a desktop width, creating the meta when the page has none;
     *  again once the page's own head has been parsed. */
    String desktopViewportScript() {
        return "(function(){function f(){var m=document.querySelector('meta[name=viewport]');"
            + "if(!m){m=document.createElement('meta');m.name='viewport';"
            + "(document.head||document.documentElement).appendChild(m);}"
            + "m.content='width=1280';}f();document.addEventListener('DOMContentLoaded',f);})();";
    }
}
