package app.bravovex.manualmode;

import static app.bravovex.manualmode.Launcher.chips;
import static app.bravovex.manualmode.Launcher.overlay;
import static app.bravovex.manualmode.Launcher.status;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The jobs of shared/PLAN.md, through MainActivity as Robolectric builds it and the site's AGHost listener. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String SITE = "https://fernhill.example";
    private ActivityController<MainActivity> controller;
    private MainActivity act;
    private WebView site;
    private final List<JSONObject> replies = new ArrayList<>();

    private void launch(String hash, String bc, boolean reload) {
        controller = Robolectric.buildActivity(MainActivity.class, extras(hash, bc, reload)).setup();
        act = controller.get();
        site = Launcher.site(act);
    }
    private static Intent extras(String hash, String bc, boolean reload) {
        return new Intent().putExtra("hash", hash).putExtra("bc", bc).putExtra("reload", reload);
    }
    /** Sends one site message and returns the newest reply, or null when none came. */
    private JSONObject send(String message) {
        int before = replies.size();
        Launcher.post(site, message, true, r -> { try { replies.add(new JSONObject(r)); } catch (Exception e) { throw new AssertionError(e); } });
        return replies.size() > before ? replies.get(replies.size() - 1) : null;
    }
    private JSONObject send(String op, String data) { return send("{\"id\":7,\"op\":\"" + op + "\",\"data\":" + data + "}"); }
    private List<WebView> tabs() {
        List<WebView> all = Launcher.find(overlay(act), WebView.class, new ArrayList<>()); all.remove(site); return all;
    }
    /** The newest tab: activated tabs are brought to the front of the stack. */
    private WebView newest() { List<WebView> all = tabs(); return all.get(all.size() - 1); }
    private void finished(WebView w, String url) { w.loadUrl(url); shadowOf(w).getWebViewClient().onPageFinished(w, url); }
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test public void startOpensThePortalAndKeepsTheBcIdOnceLanded() {
        launch("appeal", "12345678901", false);
        assertEquals(View.VISIBLE, overlay(act).getVisibility());
        assertEquals(SITE + "/portal#appeal", site.getUrl());
        assertEquals("https://www.tiktok.com/", Launcher.tiktok(act).getUrl());
        assertEquals(act.asset("agengine.js"), ShadowWebViewCompat.scripts(site).get(0).js);
        finished(site, site.getUrl());
        String js = shadowOf(site).getLastEvaluatedJavascript();
        assertTrue(js.contains("h=\"appeal\",bc=\"12345678901\"") && js.contains("'ag-appeal-bcs'") && js.contains("'ag-ap-bc'"));
    }

    @Test public void appealsLoadTheMobilePageWithAValidBcIdOnly() {
        launch("appeals", "1234567890", false);
        assertEquals(SITE + "/m/appeals?bc=1234567890", site.getUrl());
        assertEquals("Appealer", Launcher.labels(act).get(1));
        for (String bad : new String[] {"123456789", "123456789012345678901", "12ab567890"}) {
            controller.newIntent(extras("appeals", bad, true));
            assertEquals(SITE + "/m/appeals", site.getUrl());
        }
        // A portal landing while the appeals target is pending redirects there.
        controller.newIntent(extras("appeals", "12345678901234567890", true));
        finished(site, SITE + "/portal");
        assertEquals(SITE + "/m/appeals?bc=12345678901234567890", site.getUrl());
    }

    @Test public void openingAgainChangesThePortalHashInPlaceAndKeepsAnOpenAppealsPage() {
        launch("a", "", false);
        controller.newIntent(extras("b", "", false));
        assertEquals(SITE + "/portal#a", site.getUrl());
        assertTrue(shadowOf(site).getLastEvaluatedJavascript().contains("var h=\"b\""));
        controller.newIntent(extras("appeals", "1234567890", false));
        finished(site, site.getUrl());
        controller.newIntent(extras("appeals", "9999999999", false));
        assertEquals(SITE + "/m/appeals?bc=1234567890", site.getUrl());
        // The kept page leaves no mobile target behind for a later portal visit.
        finished(site, SITE + "/portal#x");
        assertEquals(SITE + "/portal#x", site.getUrl());
        controller.newIntent(extras("appeals", "9999999999", true));
        assertEquals(SITE + "/m/appeals?bc=9999999999", site.getUrl());
    }

    @Test public void backGoesToTheSiteTabThenSiteHistoryThenHidesThenLeaves() throws Exception {
        launch("", "", false);
        send("tabsCreate", "{\"url\":\"https://www.tiktok.com/\"}");
        act.onBackPressed();
        assertTrue(send("tabsGet", "{\"id\":1}").getJSONObject("result").getBoolean("active"));
        finished(site, SITE + "/settings");
        shadowOf(site).setCanGoBack(true);
        act.onBackPressed();
        assertEquals(1, shadowOf(site).getGoBackInvocations());
        finished(site, SITE + "/portal#x");
        act.onBackPressed();
        assertEquals(View.INVISIBLE, overlay(act).getVisibility());
        act.onBackPressed();
        assertTrue(act.isFinishing());
    }

    @Test public void theTikTokChipHidesTheOverlayOverTheTikTokLayer() {
        launch("", "", false);
        chips(act).get(0).performClick();
        assertEquals(View.INVISIBLE, overlay(act).getVisibility());
        assertFalse(act.isFinishing());
    }

    @Test public void linksStayOnTheSiteGoToTikTokOrLeaveAndFilePickersAnswerThePage() {
        launch("", "", false);
        WebViewClient client = shadowOf(site).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(site, request("https://help.fernhill.example/a")));
        assertTrue(client.shouldOverrideUrlLoading(site, request("https://www.tiktok.com/@x")));
        assertEquals("https://www.tiktok.com/@x", Launcher.tiktok(act).getUrl());
        assertEquals(View.INVISIBLE, overlay(act).getVisibility());
        assertTrue(client.shouldOverrideUrlLoading(site, request("https://example.org/a")));
        assertEquals(Uri.parse("https://example.org/a"), shadowOf(act).getNextStartedActivity().getData());
        shadowOf(site).getDownloadListener().onDownloadStart("https://example.org/f.zip", "", "", "", 0);
        Intent view = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.org/f.zip"), view.getData());

        List<Uri[]> got = new ArrayList<>();
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        assertTrue(shadowOf(site).getWebChromeClient().onShowFileChooser(site, got::add, params(pick)));
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://f/1")));
        assertArrayEquals(new Uri[] {Uri.parse("content://f/1")}, got.get(0));
        send("tabsCreate", "{}");
        WebView tab = tabs().get(0);
        assertTrue(shadowOf(tab).getWebChromeClient().onShowFileChooser(tab, got::add, params(pick)));
        shadowOf(act).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertNull(got.get(1));
    }
    private static WebChromeClient.FileChooserParams params(Intent pick) {
        return new WebChromeClient.FileChooserParams() {
            public Intent createIntent() { return pick; }
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[0]; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
        };
    }

    @Test public void tabsAreCreatedQueriedUpdatedReloadedRemovedAndShownInTheStrip() throws Exception {
        launch("", "", false);
        JSONObject first = send("tabsCreate", "{\"url\":\"https://www.tiktok.com/@a\"}").getJSONObject("result");
        assertEquals(100, first.getInt("id"));
        assertTrue(first.getBoolean("active"));
        WebView tab = tabs().get(0);
        assertEquals(act.desktopUserAgent(), tab.getSettings().getUserAgentString());
        List<ShadowWebViewCompat.Script> scripts = ShadowWebViewCompat.scripts(tab);
        assertEquals(act.asset("agtab.js"), scripts.get(0).js);
        assertEquals(act.desktopViewportScript(), scripts.get(1).js);
        send("tabsCreate", "{\"url\":\"https://example.org/\",\"active\":false}");
        assertEquals(Arrays.asList("‹ TikTok", "Workspace", "TikTok 1 …", "TikTok 2 …"), Launcher.labels(act));
        assertEquals("Fernhill is working in 2 TikTok tabs. Keep the app open; you can watch the TikTok tab.",
            status(act).getText().toString());

        JSONArray found = send("tabsQuery", "{\"url\":\"https://*.tiktok.com/*\"}").getJSONArray("result");
        assertEquals(1, found.length());
        assertEquals(100, found.getJSONObject(0).getInt("id"));
        found = send("tabsQuery", "{\"url\":\"https://none.example/*\",\"active\":true}").getJSONArray("result");
        assertEquals(100, found.getJSONObject(0).getInt("id"));

        chips(act).get(3).performClick();
        assertTrue(send("tabsGet", "{\"id\":101}").getJSONObject("result").getBoolean("active"));
        JSONObject updated = send("tabsUpdate", "{\"id\":100,\"props\":{\"url\":\"https://www.tiktok.com/@b\",\"active\":true}}");
        assertEquals("https://www.tiktok.com/@b", tab.getUrl());
        assertTrue(updated.getJSONObject("result").getBoolean("active"));
        assertEquals(100, send("tabsUpdate", "{\"props\":{}}").getJSONObject("result").getInt("id"));
        assertTrue(send("tabsUpdate", "{\"id\":1,\"props\":{\"active\":true}}").getJSONObject("result").getBoolean("active"));
        assertEquals("No tab with id: 555.", send("tabsUpdate", "{\"id\":555}").getString("error"));

        send("tabsReload", "{\"id\":100}");
        assertEquals(1, shadowOf(tab).getReloadInvocations());
        assertTrue(send("tabsReload", "{\"id\":555}").getBoolean("ok"));

        send("tabsRemove", "{\"id\":100}");
        assertEquals(1, tabs().size());
        send("tabsRemove", "{\"id\":[101,555]}");
        assertEquals(0, tabs().size());
        assertEquals(View.GONE, status(act).getVisibility());

        chips(act).get(0).performClick();
        assertTrue(send("focus", "{}").getJSONObject("result").getBoolean("focused"));
        assertEquals(View.VISIBLE, overlay(act).getVisibility());
    }

    @Test public void execRunsInATabAndRepliesWithThePagesResult() throws Exception {
        launch("", "", false);
        send("tabsCreate", "{\"url\":\"https://www.tiktok.com/\"}");
        WebView tab = tabs().get(0);
        assertNull(send("exec", "{\"tabId\":100,\"src\":\"function(a){return a}\",\"args\":[2]}"));
        shadowOf(tab).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120));
        answer(tab, "{\"done\":true,\"out\":[{\"frameId\":0,\"result\":2}]}");
        assertEquals(2, replies.get(replies.size() - 1).getJSONArray("result").getJSONObject(0).getInt("result"));
    }
    private void answer(WebView tab, String result) {
        shadowOf(tab).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(result));
    }

    @Test public void execFailsWithoutTabFileOrFrameAndOnThePagesError() throws Exception {
        launch("", "", false);
        send("tabsCreate", "{\"url\":\"https://www.tiktok.com/\"}");
        WebView tab = tabs().get(0);
        assertEquals("No tab with id: 555.", send("exec", "{\"tabId\":555,\"src\":\"function(){}\"}").getString("error"));
        assertEquals("Could not load file 'none.js'.", send("exec", "{\"tabId\":100,\"files\":[\"none.js\"]}").getString("error"));
        send("exec", "{\"tabId\":100,\"src\":\"function(){throw 1}\"}");
        answer(tab, "{\"done\":true,\"error\":\"boom\"}");
        assertEquals("boom", replies.get(replies.size() - 1).getString("error"));
        send("exec", "{\"tabId\":100,\"src\":\"function(){}\"}");
        shadowOf(tab).getWebViewClient().onPageStarted(tab, "https://www.tiktok.com/x", null);
        shadowOf(tab).getWebViewClient().onPageFinished(tab, "https://www.tiktok.com/x");
        Thread.sleep(1600);
        shadowOf(tab).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertEquals("The frame was removed.", replies.get(replies.size() - 1).getString("error"));
    }

    @Test public void captureTakesTheActiveTabElseTheLastUsedElseTheSite() throws Exception {
        launch("", "", false);
        String siteShot = send("capture", "{}").getString("result");
        assertTrue(siteShot.startsWith("data:image/jpeg;base64,/9j/"));
        send("tabsCreate", "{\"url\":\"https://www.tiktok.com/\"}");
        WebView tab = tabs().get(0);
        resize(tab, 100, 50);
        String tabShot = send("capture", "{}").getString("result");
        assertFalse(tabShot.equals(siteShot));
        send("tabsUpdate", "{\"id\":1,\"props\":{\"active\":true}}");
        assertEquals(tabShot, send("capture", "{}").getString("result"));
        resize(tab, 0, 0);
        assertEquals("Nothing to capture.", send("capture", "{}").getString("error"));
        send("tabsRemove", "{\"id\":100}");
        assertEquals(siteShot, send("capture", "{}").getString("result"));
        assertEquals(send("capture", "{\"quality\":5}").getString("result"), send("capture", "{\"quality\":30}").getString("result"));
        assertEquals(send("capture", "{\"quality\":99}").getString("result"), send("capture", "{\"quality\":95}").getString("result"));
        assertFalse(siteShot.equals(send("capture", "{\"quality\":30}").getString("result")));
    }

    private static void resize(WebView w, int width, int height) {
        w.setLayoutParams(new FrameLayout.LayoutParams(width, height));
        w.requestLayout();  // Robolectric's WebView takes layout params without asking for a layout
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void registeredScriptsGoIntoOpenAndNewTabsOnTheirHttpsOrigins() throws Exception {
        launch("", "", false);
        send("tabsCreate", "{}");
        send("register", "{\"scripts\":[{\"id\":\"a\",\"js\":[\"a.js\"],"
            + "\"matches\":[\"https://www.tiktok.com/*\",\"https://*.tiktok.com/foo/*\",\"http://x.example/*\"]},"
            + "{\"id\":\"b\",\"js\":[\"b.js\"],\"allFrames\":true,\"matches\":[\"https://m.tiktok.com/*\"]},"
            + "{\"id\":\"c\",\"js\":[\"c.js\"],\"matches\":[\"http://x.example/*\"]}]}");
        List<ShadowWebViewCompat.Script> scripts = ShadowWebViewCompat.scripts(tabs().get(0));
        assertEquals(4, scripts.size());
        assertEquals(new HashSet<>(Arrays.asList("https://www.tiktok.com", "https://*.tiktok.com")), scripts.get(2).origins);
        assertTrue(scripts.get(2).js.startsWith("(function(){if(window.top!==window)return;"));
        assertEquals("\n;", scripts.get(3).js);
        send("tabsCreate", "{}");
        assertEquals(4, ShadowWebViewCompat.scripts(newest()).size());
        send("unregister", "{\"ids\":[\"a\"]}");
        send("tabsCreate", "{}");
        assertEquals(3, ShadowWebViewCompat.scripts(newest()).size());
        send("unregister", "{}");
        send("tabsCreate", "{}");
        assertEquals(2, ShadowWebViewCompat.scripts(newest()).size());
    }

    @Test public void badMessagesFailOrAreIgnored() throws Exception {
        launch("", "", false);
        assertEquals("The Fernhill app cannot do \"fly\" yet.", send("fly", "{}").getString("error"));
        assertFalse(send("tabsGet", "{}").getBoolean("ok"));
        assertNull(send("not json"));
        List<String> fromFrame = new ArrayList<>();
        Launcher.post(site, "{\"id\":1,\"op\":\"focus\"}", false, fromFrame::add);
        assertTrue(fromFrame.isEmpty());
    }

    @Test public void destroyDestroysEveryTabAndTheSite() {
        launch("", "", false);
        send("tabsCreate", "{}");
        WebView tab = tabs().get(0), tiktok = Launcher.tiktok(act);
        controller.destroy();
        assertTrue(shadowOf(tab).wasDestroyCalled());
        assertTrue(shadowOf(site).wasDestroyCalled());
        assertTrue(shadowOf(tiktok).wasDestroyCalled());
    }
}
