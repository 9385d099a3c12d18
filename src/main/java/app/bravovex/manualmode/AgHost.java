/*
 * Shows the site in one WebView and any number of TikTok tab WebViews in a full-screen overlay,
 * and serves as the site's bridge for driving those tabs. Messages from the site enter
 * onHostMessage and are dispatched by op. Each parsed message gets one ok or fail reply through
 * the reply proxy it came with. exec replies later, from pollExec on the main looper. The tabs
 * map, the registered script specs, activeId and the pending route fields are shared by the
 * message handlers, the WebView callbacks and the tab strip. ensureSite must run before anything
 * touches site, and open calls it first.
 */
package app.bravovex.manualmode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.ScriptHandler;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Hosts the web site in a full-screen overlay, together with TikTok tabs it can open.
 *
 * The site talks to the host through the "AGHost" web message listener with {id, op, data}
 * messages and gets an {id, ok, result|error} reply for each.
 *
 * State lives in Java: the site's own "tab" (id 1), a list of TikTok tabs (id 100+, each a real
 * WebView), and the content scripts the site registers for those tabs. {@code exec} runs code in a
 * TikTok tab through the {@code window.__agX} agent from {@code agtab.js} and polls for its result.
 */
final class AgHost {

    /**
     * Base origin of the site. It is used as the only origin for the engine script and the message
     * listener, and as the prefix for every URL check in open, landed and renderTabs.
     */
    private static final String SITE       = "https://fernhill.example";
    /**
     * Fixed id under which the site's own WebView is reported as a tab. TikTok tab ids come from
     * nextId starting at 100, so the two never collide.
     */
    private static final int    SITE_TAB   = 1;

    private final MainActivity act;
    /**
     * Main-looper handler, used to schedule exec poll retries. Scheduling them this way keeps the
     * WebView calls on the UI thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    private final FrameLayout overlay;     // full overlay shown over the parent layout
    private final FrameLayout stack;       // holds the site page + the TikTok tabs
    /**
     * Emptied and refilled on every renderTabs call.
     */
    private final LinearLayout tabBar;
    /**
     * Visible only while at least one TikTok tab exists.
     */
    private final TextView  status;

    private WebView site;                    // the site page
    private String  engineJs;                // agengine.js asset
    private String  tabJs;                   // agtab.js asset
    /**
     * Overwritten by every main-frame message from the site.
     */
    private JavaScriptReplyProxy siteReply;  // reply proxy of the latest message from the site

    /**
     * Per-tab state kept in step with the WebViewClient callbacks. nav goes up on each page start
     * so exec can detect a navigation. status is "loading" or "complete". handlers keeps every
     * document-start script added to that WebView.
     */
    private static final class Tab {
        int id; WebView w; String url = "", title = ""; String status = "loading";
        int nav = 0; List<ScriptHandler> handlers = new ArrayList<>();
    }
    /**
     * Insertion order is creation order. It sets the chip numbering and lets capture fall back to
     * the newest tab, which is the last one iterated.
     */
    private final Map<Integer, Tab> tabs = new LinkedHashMap<>();
    /**
     * Specs are kept in registration order and replayed by newTab. Removing a spec here only
     * affects tabs created afterwards.
     */
    private final List<JSONObject> registered = new ArrayList<>(); // {id, matches[], js[], allFrames}
    /**
     * reqSeq numbers exec requests as "r1", "r2" and so on. A lastUsedTab of -1 means no tab has
     * been used yet.
     */
    private int nextId = 100, activeId = SITE_TAB, reqSeq = 0, lastUsedTab = -1;
    private boolean shown = false;
    /**
     * pendingHash is a portal route that landed still has to apply. mobileUrl is a mobile page to
     * load once the site has reached the portal.
     */
    private String pendingHash = null, mobileUrl = null;
    private String pendingBc = "";

    /**
     * Builds overlay, then a vertical column holding the top bar, the status line and the stack.
     * The overlay starts invisible and show reveals it. The site WebView is created lazily in
     * ensureSite.
     */
    AgHost(MainActivity act, FrameLayout mount) {
        this.act = act;
        overlay = new FrameLayout(act);
        overlay.setBackgroundColor(0xFF0B0716);
        overlay.setVisibility(View.INVISIBLE);
        overlay.setClickable(true);   // eat touches that miss the children so they never reach the layer below
        LinearLayout col = new LinearLayout(act); col.setOrientation(LinearLayout.VERTICAL);
        overlay.addView(col, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // Chrome: Back button + tab strip
        LinearLayout top = new LinearLayout(act); top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setBackgroundColor(0xFF140D24); top.setPadding(dp(6), dp(6), dp(8), dp(6));
        TextView back = text("‹ TikTok", 15, 0xFFF5F3FF, true);
        back.setPadding(dp(10), dp(8), dp(12), dp(8));
        // Hiding keeps every WebView alive, so work in the TikTok tabs continues behind the
        // overlay.
        back.setOnClickListener(v -> hide());
        top.addView(back);
        tabBar = new LinearLayout(act); tabBar.setOrientation(LinearLayout.HORIZONTAL);
        HorizontalScrollView hs = new HorizontalScrollView(act); hs.setHorizontalScrollBarEnabled(false);
        hs.addView(tabBar);
        // A width of zero with weight 1 lets the tab strip take whatever width is left after the
        // Back chip.
        top.addView(hs, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        col.addView(top);

        status = text("", 12, 0xFFA3A0B8, false);
        status.setPadding(dp(14), dp(4), dp(14), dp(4));
        status.setBackgroundColor(0xFF140D24);
        status.setVisibility(View.GONE);
        col.addView(status);

        stack = new FrameLayout(act);
        // A height of zero with weight 1 fills the remaining height. The children overlap, and the
        // one brought to front is the one visible.
        col.addView(stack, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        // Covers the whole parent layout, on top of its other children.
        mount.addView(overlay, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }

    boolean isShown() { return shown; }

    /** Opens the site as an overlay.
     *  @param hash   the /portal hash route; "appeals" opens the mobile appeals page instead.
     *  @param bc     optional BC id to prefill.
     *  @param reload load the page even when it is already open. */
    void open(String hash, String bc, boolean reload) {
        // Must come first, because site is read right below.
        ensureSite();
        pendingHash = hash; pendingBc = nz(bc);
        String cur = site.getUrl();
        if ("appeals".equals(hash)) {
            // The BC id is passed on only when it is 10 to 20 digits. For example, "1234567890"
            // adds "?bc=1234567890", while "12ab" loads the page with no query.
            mobileUrl = SITE + "/m/appeals" + (pendingBc.matches("[0-9]{10,20}") ? ("?bc=" + pendingBc) : "");
            pendingHash = null;
            // An appeals page that is already open is kept unless reload is set; no load then
            // follows, so landed is called directly to drop the mobile target.
            if (reload || cur == null || !cur.startsWith(SITE + "/m/appeals")) site.loadUrl(mobileUrl);
            else landed();
            activate(SITE_TAB); show(); return;
        }
        // Clearing mobileUrl stops a later landed call from redirecting this portal open to the
        // appeals page.
        mobileUrl = null;
        String target = SITE + "/portal#" + pendingHash;
        // Already on the portal: change the hash in place instead of loading the page again.
        if (reload || cur == null || !cur.startsWith(SITE + "/portal")) site.loadUrl(target);
        else {
            // No page load follows an in-place hash change, so landed is called directly to apply
            // the BC prefill and clear pendingHash.
            site.evaluateJavascript("location.hash=" + JSONObject.quote(pendingHash) + ";", null);
            landed();
        }
        activate(SITE_TAB); show();
    }

    /**
     * Called from onPageFinished, doUpdateVisitedHistory and open, so it can run several times for
     * one navigation. Every step repeats harmlessly: the hash is set only when it differs, the BC
     * list stays free of duplicates, and pending values are cleared once reached.
     */
    private void landed() {
        if (site == null) return;
        String cur = site.getUrl() == null ? "" : site.getUrl();
        renderTabs();
        // A pending mobile page replaces the portal the site landed on.
        if (mobileUrl != null && cur.startsWith(SITE + "/portal")) {
            // mobileUrl is cleared before loading, so the landed call that follows on the mobile
            // page does not redirect again.
            String destination = mobileUrl; mobileUrl = null; site.loadUrl(destination); return;
        }
        // Reaching the appeals page by any route drops a leftover mobile target.
        if (cur.startsWith(SITE + "/m/appeals")) mobileUrl = null;
        if (pendingHash == null || !cur.startsWith(SITE + "/portal")) return;
        // JSONObject.quote turns the values into string literals, so quotes and backslashes in
        // them stay inside the literal in the injected script.
        String hash = JSONObject.quote(pendingHash);
        String bc = JSONObject.quote(pendingBc == null ? "" : pendingBc);
        // Set the hash, remember the BC id in localStorage and fill it into the appeal form's input.
        site.evaluateJavascript("(function(){var h=" + hash + ",bc=" + bc + ";"
            + "if(location.hash.slice(1)!==h)location.hash=h;"
            + "if(!/^[0-9]{10,20}$/.test(bc))return;"
            + "try{var k='ag-appeal-bcs',r=JSON.parse(localStorage.getItem(k)||'[]');if(!Array.isArray(r))r=[];"
            + "r=r.filter(function(x){return x!==bc});r.unshift(bc);localStorage.setItem(k,JSON.stringify(r.slice(0,5)));}catch(e){}"
            + "var n=0,t=setInterval(function(){var i=document.getElementById('ag-ap-bc');"
            + "if(i&&!i.value){i.value=bc;i.dispatchEvent(new Event('input',{bubbles:true}));}"
            + "if(i||++n>60)clearInterval(t);},250);})();", null);
        // Cleared only once the WebView URL shows the route; until then, each later landed call
        // tries again.
        if (cur.contains("#" + pendingHash)) pendingHash = null;
    }
    void show() {
        shown = true;
        overlay.setVisibility(View.VISIBLE);
        // Raises the overlay above the other children of the layout it was added to.
        overlay.bringToFront();
        renderTabs();
    }
    void hide() { shown = false; overlay.setVisibility(View.INVISIBLE); }

    /** Android Back: switch to the site tab, else go back in site history outside /portal, else hide;
     *  true when consumed. */
    boolean onBack() {
        // Returning false leaves Back to the activity while the overlay is hidden.
        if (!shown) return false;
        if (activeId != SITE_TAB) { activate(SITE_TAB); return true; }
        // Inside /portal, Back hides the overlay instead of stepping through hash routes.
        if (site != null && site.canGoBack() && site.getUrl() != null
                && !site.getUrl().contains("/portal")) { site.goBack(); return true; }
        hide(); return true;
    }

    void destroy() {
        // Each tab is destroyed inside its own try, so one failure does not keep the others alive.
        for (Tab t : tabs.values()) try { t.w.destroy(); } catch (Exception ignored) {}
        tabs.clear();
        if (site != null) site.destroy();
    }

    /**
     * One-time lazy setup. The two assets loaded here are also needed by newTab and agentOnly.
     * Tabs are only created through messages from this WebView, so the assets are always loaded
     * before any tab exists.
     */
    private void ensureSite() {
        if (site != null) return;
        engineJs = act.asset("agengine.js");
        tabJs    = act.asset("agtab.js");

        site = new WebView(act);
        WebSettings s = site.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setTextZoom(100);
        s.setSupportMultipleWindows(false);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        s.setAllowFileAccess(false);
        CookieManager.getInstance().setAcceptThirdPartyCookies(site, true);

        // Injected at document start and listened to only on the site's own origin.
        Set<String> origins = Collections.singleton(SITE);
        // The engine script runs before the page's own scripts in every document from the site
        // origin. The listener makes the "AGHost" object available there.
        WebViewCompat.addDocumentStartJavaScript(site, engineJs, origins);
        WebViewCompat.addWebMessageListener(site, "AGHost", origins, this::onHostMessage);

        site.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                Uri uri = req.getUrl();
                String host = uri.getHost() == null ? "" : uri.getHost();
                // Hosts outside the site's domain and its subdomains never load in this WebView.
                // Returning true cancels the navigation.
                if (!host.equals("fernhill.example") && !host.endsWith(".fernhill.example")) {
                    // TikTok links open in the TikTok app; other foreign links open externally.
                    if (host.endsWith("tiktok.com")) {
                        act.openInTikTok(uri.toString());
                        // The overlay is hidden so the TikTok app is visible.
                        hide();
                    } else act.openExternalLink(uri.toString());
                    return true;
                }
                // Returning false lets the WebView load the site's own links itself.
                return false;
            }
            @Override public void onPageFinished(WebView v, String url) {
                // Writes cookies to storage after each page.
                CookieManager.getInstance().flush();
                landed();
            }
            // Fires for history and hash changes that do not finish a page load, so landed also
            // sees routes changed in place.
            @Override public void doUpdateVisitedHistory(WebView v, String url, boolean reloaded) {
                landed();
            }
        });
        site.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
                return act.chooseFiles(cb, p);
            }
        });
        site.setDownloadListener((u, ua, cd, mt, len) -> act.openExternalLink(u));
        // The site is added first. Tabs are later inserted at index 0, below it.
        stack.addView(site, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }

    // ── TikTok tab WebViews ──
    private Tab newTab(String url) {
        // Ids are never reused: nextId only grows. A null URL becomes about:blank.
        Tab t = new Tab(); t.id = nextId++; t.url = url == null ? "about:blank" : url;
        WebView w = new WebView(act); t.w = w;
        WebSettings s = w.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setSupportZoom(true);
        s.setBuiltInZoomControls(true);
        s.setDisplayZoomControls(false);
        s.setTextZoom(100);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setSupportMultipleWindows(false);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        s.setAllowFileAccess(false);
        // Desktop user agent for every tab.
        s.setUserAgentString(act.desktopUserAgent());
        CookieManager.getInstance().setAcceptThirdPartyCookies(w, true);
        // The tab scripts run only on TikTok origins.
        Set<String> origins = new HashSet<>(Arrays.asList(
            "https://*.tiktok.com", "https://*.tiktokv.com", "https://*.byteoversea.com"));
        // Handlers are kept on the tab. The agent from agtab.js gives each TikTok document
        // window.__agX before its own scripts run.
        t.handlers.add(WebViewCompat.addDocumentStartJavaScript(w, tabJs, origins));
        t.handlers.add(WebViewCompat.addDocumentStartJavaScript(
            w, act.desktopViewportScript(), origins));
        // Replays every earlier register call, so a new tab gets the same content scripts as
        // existing ones.
        for (JSONObject cs : registered) addRegistered(t, cs);

        w.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                String scheme = req.getUrl().getScheme() == null ? "" : req.getUrl().getScheme();
                // Links with non-web schemes are cancelled, while http and https links load inside
                // the tab.
                return !scheme.equals("http") && !scheme.equals("https");
            }
            @Override public void onPageStarted(WebView v, String url, Bitmap icon) {
                // nav counts page starts. pollExec compares it with the value taken when an exec
                // began.
                t.status = "loading"; t.url = url; t.nav++; renderTabs();
            }
            @Override public void onPageFinished(WebView v, String url) {
                t.status = "complete"; t.url = url; t.title = nz(v.getTitle());
                CookieManager.getInstance().flush();
                renderTabs();
            }
        });
        w.setWebChromeClient(new WebChromeClient() {
            // Only the field changes here. Chips do not show titles, so the strip is not redrawn.
            @Override public void onReceivedTitle(WebView v, String title) { t.title = nz(title); }
            @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
                return act.chooseFiles(cb, p);
            }
        });

        // A new tab counts as the last used one. It goes behind everything in the stack, so a tab
        // that is not activated stays hidden.
        tabs.put(t.id, t);
        lastUsedTab = t.id;
        stack.addView(w, 0, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        w.loadUrl(t.url);
        renderTabs();
        return t;
    }

    /**
     * cs is a spec from register: js lists file names under conn/, matches lists URL patterns, and
     * allFrames defaults to false.
     */
    private void addRegistered(Tab t, JSONObject cs) {
        // Concatenate the script's js files from the conn/ assets.
        JSONArray js = cs.optJSONArray("js"); if (js == null) return;
        StringBuilder src = new StringBuilder();
        for (int i = 0; i < js.length(); i++)
            src.append(act.asset("conn/" + js.optString(i))).append("\n;");
        // Without allFrames the scripts return early in every frame but the top one.
        String body = cs.optBoolean("allFrames", false) ? src.toString()
            : "(function(){if(window.top!==window)return;\n" + src + "\n})();";
        // Reduce each match pattern to its https origin.
        Set<String> origins = new HashSet<>();
        JSONArray matches = cs.optJSONArray("matches");
        for (int i = 0; matches != null && i < matches.length(); i++) {
            String origin = matches.optString(i).replaceAll("/\\*$", "").replaceAll("^(https://[^/]*)/.*$", "$1");
            // Patterns that are not https are skipped.
            if (!origin.startsWith("https://")) continue;
            // A plain host that still has a slash after it is rejected; wildcard hosts skip this
            // check.
            if (!origin.startsWith("https://*.")) {
                int path = origin.indexOf('/', "https://".length());
                if (path > 0) continue;
            }
            origins.add(origin);
        }
        // A spec with no usable origin is not injected at all.
        if (origins.isEmpty()) return;
        // An error while adding one spec is ignored, so register still replies ok and other specs
        // still apply.
        try { t.handlers.add(WebViewCompat.addDocumentStartJavaScript(t.w, body, origins)); }
        catch (Exception ignored) {}
    }

    /**
     * Unknown ids are ignored. Closing the active tab returns to the site tab, and activate
     * redraws the strip either way.
     */
    private void closeTab(int id) {
        Tab t = tabs.remove(id); if (t == null) return;
        stack.removeView(t.w);
        try { t.w.stopLoading(); t.w.destroy(); } catch (Exception ignored) {}
        if (activeId == id) activeId = SITE_TAB;
        activate(activeId);
    }

    private void activate(int id) {
        activeId = id;
        // Within the stack, the WebView brought to front is the one shown. The site is chosen when
        // the id is SITE_TAB or not in tabs.
        View v = (id != SITE_TAB && tabs.get(id) != null) ? tabs.get(id).w : site;
        if (v != null) v.bringToFront();
        renderTabs();
    }

    // ── tab strip ──
    private void renderTabs() {
        tabBar.removeAllViews();
        String siteUrl = site == null || site.getUrl() == null ? "" : site.getUrl();
        String label = siteUrl.startsWith(SITE + "/m/appeals") ? "Appealer" : "Workspace";
        tabBar.addView(chip(label, activeId == SITE_TAB, () -> activate(SITE_TAB)));
        int n = 1;
        for (Tab t : tabs.values()) {
            final int id = t.id;
            tabBar.addView(chip("TikTok " + (n++) + (t.status.equals("loading") ? " …" : ""),
                    activeId == id, () -> activate(id)));
        }
        if (tabs.isEmpty()) {
            status.setVisibility(View.GONE);
        } else {
            status.setText("Fernhill is working in " + tabs.size()
                + (tabs.size() == 1 ? " TikTok tab" : " TikTok tabs") + ". Keep the app open; you can watch the TikTok tab.");
            status.setVisibility(View.VISIBLE);
        }
    }
    private TextView chip(String label, boolean active, Runnable click) {
        TextView c = text(label, 13, active ? 0xFFFFFFFF : 0xFFA3A0B8, active);
        c.setPadding(dp(12), dp(7), dp(12), dp(7));
        GradientDrawable bg = new GradientDrawable();
        // A radius far larger than the chip's height gives a pill shape.
        bg.setCornerRadius(dp(999)); bg.setColor(active ? 0xFF8B5CF6 : 0x22FFFFFF);
        c.setBackground(bg);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        lp.rightMargin = dp(6); c.setLayoutParams(lp);
        c.setOnClickListener(v -> click.run());
        return c;
    }

    // ── tiny helpers ──
    private JSONObject info(int id) throws Exception {
        JSONObject o = new JSONObject(); o.put("id", id); o.put("windowId", 1);
        o.put("index", id == SITE_TAB ? 0 : id); o.put("active", activeId == id);
        if (id == SITE_TAB) {
            o.put("url", site != null && site.getUrl() != null ? site.getUrl() : SITE + "/portal");
            // The site tab is always reported as "complete".
            o.put("status", "complete"); o.put("title", site != null && site.getTitle() != null ? site.getTitle() : "Fernhill");
        } else {
            Tab t = tabs.get(id); if (t == null) throw new Exception("No tab with id: " + id + ".");
            o.put("url", t.url); o.put("pendingUrl", t.url); o.put("status", t.status); o.put("title", t.title);
        }
        return o;
    }
    private TextView text(String s, float sp, int color, boolean bold) {
        TextView t = new TextView(act); t.setText(s); t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(color); if (bold) t.setTypeface(Typeface.DEFAULT_BOLD); return t;
    }
    /**
     * Converts dp to pixels and rounds. For example, at density 2.75, dp(6) is round(16.5), which
     * is 17.
     */
    private int dp(int v) { return Math.round(v * act.getResources().getDisplayMetrics().density); }

    // ═══════════════════════════ protocol ═══════════════════════════
    // Incoming {id, op, data} messages from the site; each gets an ok or fail reply with the same id.
    private void onHostMessage(WebView view, WebMessageCompat message, Uri sourceOrigin,
                               boolean isMainFrame, JavaScriptReplyProxy reply) {
        // Only the site's main frame may drive the host.
        if (!isMainFrame) return;
        siteReply = reply;
        int id; String op; JSONObject data;
        try {
            JSONObject m = new JSONObject(message.getData());
            id = m.getInt("id"); op = m.getString("op");
            // A missing data object becomes empty, so every handler can use opt reads.
            data = m.optJSONObject("data"); if (data == null) data = new JSONObject();
        } catch (Exception ignored) { return; }

        try {
            switch (op) {
                // ── run code in a TikTok tab and reply with its result ──
                case "exec": exec(reply, id, data); return;

                // ── screenshot → "data:image/jpeg;base64,…" ──
                case "capture": capture(reply, id, data); return;

                // ── tabs ──
                case "tabsQuery": {
                    // Only TikTok tabs are listed, never the site tab. An empty url pattern
                    // matches every tab.
                    JSONArray out = new JSONArray(); String urlPat = data.optString("url", "");
                    for (Tab t : tabs.values()) {
                        if (!urlPat.isEmpty() && !glob(urlPat, t.url)) continue;
                        out.put(info(t.id));
                    }
                    // An "active" query that matched no tab answers with the active tab.
                    if (data.optBoolean("active", false) && out.length() == 0) out.put(info(activeId));
                    ok(reply, id, out); return;
                }
                // A missing id makes getInt throw, which ends in a fail reply.
                case "tabsGet": { ok(reply, id, info(data.getInt("id"))); return; }
                case "tabsCreate": {
                    Tab t = newTab(data.optString("url", "about:blank"));
                    // A tab is activated unless active is false. show runs only when the overlay
                    // is already visible, so creating a tab never pops the overlay up.
                    if (data.optBoolean("active", true)) { activate(t.id); if (shown) show(); }
                    ok(reply, id, info(t.id)); return;
                }
                case "tabsUpdate": {
                    // isNull is true for a missing id as well as an explicit null, and both target
                    // the active tab.
                    int tid = data.isNull("id") ? activeId : data.getInt("id");
                    JSONObject props = data.optJSONObject("props"); if (props == null) props = new JSONObject();
                    if (tid != SITE_TAB) {
                        Tab t = tabs.get(tid); if (t == null) throw new Exception("No tab with id: " + tid + ".");
                        if (props.has("url")) { t.status = "loading"; t.url = props.getString("url"); t.w.loadUrl(t.url); }
                        // Other properties are ignored.
                    }
                    // This applies to the site tab too, which otherwise ignores every property.
                    if (props.optBoolean("active", false)) activate(tid);
                    ok(reply, id, info(tid)); return;
                }
                case "tabsRemove": {
                    // id may be a single number or an array of ids.
                    Object v = data.opt("id");
                    if (v instanceof JSONArray) { JSONArray a = (JSONArray) v;
                        for (int i = 0; i < a.length(); i++) closeTab(a.getInt(i)); }
                    else closeTab(data.getInt("id"));
                    ok(reply, id, JSONObject.NULL); return;
                }
                case "tabsReload": {
                    // A missing tab, including the site tab, is skipped and still answered with
                    // ok.
                    Tab t = tabs.get(data.optInt("id", activeId)); if (t != null) { t.status = "loading"; t.w.reload(); }
                    ok(reply, id, JSONObject.NULL); return;
                }
                // Always reports window 1 as focused.
                case "focus": { if (!shown) show(); ok(reply, id, new JSONObject().put("id", 1).put("focused", true)); return; }

                // ── content scripts for the TikTok tabs ──
                case "register": {
                    // Each spec is injected into the open tabs now and stored for tabs created
                    // later. Registering the same spec twice injects it twice.
                    JSONArray specs = data.optJSONArray("scripts");
                    for (int i = 0; specs != null && i < specs.length(); i++) {
                        JSONObject cs = specs.getJSONObject(i);
                        registered.add(cs);
                        for (Tab t : tabs.values()) addRegistered(t, cs);
                    }
                    ok(reply, id, JSONObject.NULL); return;
                }
                case "unregister": {
                    // Without ids, every spec is cleared. Otherwise every spec with a matching id
                    // is removed, walking backwards so the indices stay valid during removal.
                    JSONArray ids = data.optJSONArray("ids");
                    if (ids == null) registered.clear();
                    else for (int i = 0; i < ids.length(); i++) {
                        String want = ids.optString(i);
                        for (int j = registered.size() - 1; j >= 0; j--)
                            if (want.equals(registered.get(j).optString("id"))) registered.remove(j);
                    }
                    ok(reply, id, JSONObject.NULL); return;
                }

                default: fail(reply, id, "The Fernhill app cannot do \"" + op + "\" yet."); return;
            }
        } catch (Exception ex) {
            // Exceptions without a message get a generic text.
            fail(reply, id, ex.getMessage() == null ? "App error" : ex.getMessage());
        }
    }

    /** Minimal url-glob support ("*" wildcards). */
    private static boolean glob(String pat, String url) {
        if (url == null) return false;
        StringBuilder re = new StringBuilder();
        for (char c : pat.toCharArray()) {
            if (c == '*') re.append(".*");
            else if ("\\.[]{}()+-?^$|".indexOf(c) >= 0) re.append('\\').append(c);
            else re.append(c);
        }
        return url.matches(re.toString());
    }

    /** Runs a function (or the given asset files) in a TikTok tab through window.__agX and polls
     *  the tab for the result. */
    private void exec(JavaScriptReplyProxy reply, int id, JSONObject d) throws Exception {
        int tabId = d.optInt("tabId", -1);
        Tab t = tabs.get(tabId);
        if (t == null) throw new Exception("No tab with id: " + tabId + ".");
        lastUsedTab = tabId;
        String src, args;
        if (d.has("files")) {
            JSONArray files = d.getJSONArray("files");
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < files.length(); i++) {
                String f = act.asset("conn/" + files.getString(i));
                // An asset that yields empty content is reported as a file that could not load.
                if (f.isEmpty()) throw new Exception("Could not load file '" + files.getString(i) + "'.");
                b.append(f).append("\n;");
            }
            src = "function(t){(0,eval)(t);return null}";
            args = new JSONArray().put(b.toString()).toString();
        } else {
            // args is spliced into the script as raw text, so it must be a JSON array literal.
            src = d.getString("src"); args = d.optString("args", "[]");
        }
        JSONObject frames = new JSONObject();
        frames.put("all", d.optBoolean("allFrames", false));
        if (d.has("frameIds") && !d.isNull("frameIds")) frames.put("ids", d.getJSONArray("frameIds"));
        // Unique per host, so overlapping execs in one tab keep separate result slots.
        String rid = "r" + (++reqSeq);
        // Snapshot of the navigation count, compared against while polling.
        int navAtStart = t.nav;
        String js =
            "(function(){if(!window.__agX){" + agentOnly() + "}"
            + "window.__agX.run(" + JSONObject.quote(rid) + "," + frames + ","
            + JSONObject.quote(src) + "," + args + ");return 1})()";
        t.w.evaluateJavascript(js, null);
        pollExec(reply, id, t, rid, navAtStart, System.currentTimeMillis());
    }

    /** The part of agtab.js before its popup handler, i.e. the __agX agent; cached. */
    private String agentOnly() {
        if (agentCache == null) {
            int cut = tabJs.indexOf("(function(){\n  if (window.__agPopups)");
            agentCache = cut > 0 ? tabJs.substring(0, cut) : tabJs;
        }
        return agentCache;
    }
    private String agentCache;

    private void pollExec(JavaScriptReplyProxy reply, int id, Tab t, String rid,
                          int navAtStart, long started) {
        // Closing the tab ends polling with a fail reply.
        if (!tabs.containsKey(t.id)) { fail(reply, id, "No tab with id: " + t.id + "."); return; }
        // Reads the result only when it is done, and deletes it in the same step, so each result
        // is delivered once.
        String js = "(function(){var x=window.__agX&&window.__agX.res[" + JSONObject.quote(rid)
            + "];if(!x||!x.done)return null;delete window.__agX.res["
            + JSONObject.quote(rid) + "];return JSON.stringify(x);})()";
        t.w.evaluateJavascript(js, r -> {
            try {
                if (r != null && !"null".equals(r)) {
                    // evaluateJavascript hands back its result JSON-encoded, so the returned
                    // string arrives quoted. Wrapping it in brackets and taking element 0 decodes
                    // it back to the object's JSON text.
                    String json = new JSONArray("[" + r + "]").getString(0);
                    JSONObject res = new JSONObject(json);
                    if (res.has("error")) { fail(reply, id, res.getString("error")); return; }
                    JSONArray out = res.optJSONArray("out");
                    ok(reply, id, out == null ? new JSONArray() : out);
                    return;
                }
            } catch (Exception ex) { fail(reply, id, "Could not read the page result."); return; }
            // A finished navigation since the call means the frame running it is gone; a tab that
            // is still loading keeps being polled.
            if (t.nav != navAtStart && !"loading".equals(t.status)
                    && System.currentTimeMillis() - started > 1500)
                { fail(reply, id, "The frame was removed."); return; }
            // Hard limit of 180 s. At 120 ms between polls, that is roughly 1500 attempts.
            if (System.currentTimeMillis() - started > 180000)
                { fail(reply, id, "The page did not answer in time."); return; }
            // Not done yet: poll again.
            ui.postDelayed(() -> pollExec(reply, id, t, rid, navAtStart, started), 120);
        });
    }

    /** Captures the active tab (else the last used tab, else the newest tab, else the site) as a
     *  JPEG data URI, at most 1400px on its longer side. */
    private void capture(JavaScriptReplyProxy reply, int id, JSONObject d) {
        Tab t = tabs.get(activeId);
        if (t == null) t = tabs.get(lastUsedTab);
        // Walks to the end of the map, which leaves t as the newest tab.
        if (t == null) { Iterator<Tab> it = tabs.values().iterator(); while (it.hasNext()) t = it.next(); }
        View v = t != null ? t.w : site;
        if (v == null || v.getWidth() == 0 || v.getHeight() == 0) { fail(reply, id, "Nothing to capture."); return; }
        try {
            // Only shrinks, never enlarges. For example, 1080×2400 gives a scale of 1400/2400,
            // about 0.583, and a bitmap of 630×1400.
            float scale = Math.min(1f, 1400f / Math.max(v.getWidth(), v.getHeight()));
            Bitmap bm = Bitmap.createBitmap(Math.max(1, Math.round(v.getWidth() * scale)),
                                            Math.max(1, Math.round(v.getHeight() * scale)),
                                            Bitmap.Config.ARGB_8888);
            // White is painted first because JPEG has no transparency.
            Canvas c = new Canvas(bm); c.drawColor(Color.WHITE); c.scale(scale, scale); v.draw(c);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int quality = d.optInt("quality", 80);
            // Quality defaults to 80 and is clamped to the range 30–95.
            bm.compress(Bitmap.CompressFormat.JPEG, Math.max(30, Math.min(95, quality)), bos);
            // Frees the pixels once the JPEG bytes are written.
            bm.recycle();
            ok(reply, id, "data:image/jpeg;base64," + Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP));
        } catch (Exception ex) { fail(reply, id, "Could not capture the TikTok page."); }
    }

    /**
     * A null result becomes JSON null. Any failure to post the reply is ignored.
     */
    private void ok(JavaScriptReplyProxy p, int id, Object result) {
        try { JSONObject r = new JSONObject(); r.put("id", id); r.put("ok", true);
              r.put("result", result == null ? JSONObject.NULL : result); p.postMessage(r.toString()); } catch (Exception ignored) {}
    }
    private void fail(JavaScriptReplyProxy p, int id, String error) {
        try { JSONObject r = new JSONObject(); r.put("id", id); r.put("ok", false); r.put("error", error); p.postMessage(r.toString()); } catch (Exception ignored) {}
    }
    private static String nz(String s) { return s == null ? "" : s; }
}
