/*
 * The start launcher, not a test. Robolectric runs only inside JUnit, so main runs this class with
 * JUnitCore. It does the host's part and no more: it launches MainActivity with the extras given as
 * -D properties (hash, bc, reload), lets the site's page finish loading as the renderer would, and
 * plays the Fernhill site's page: each line of the file named by -Dmessages is one {id, op, data}
 * message, posted to the site WebView's "AGHost" listener from https://fernhill.example as the main
 * frame. Every reply is printed, then the screen. The static helpers serve the tests too.
 */
package app.bravovex.manualmode;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    public static void main(String[] args) {
        Result r = new JUnitCore().run(Launcher.class);
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test public void start() throws Exception {
        Intent launch = new Intent().putExtra("hash", System.getProperty("hash", ""))
            .putExtra("bc", System.getProperty("bc", "")).putExtra("reload", Boolean.getBoolean("reload"));
        MainActivity act = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        WebView site = site(act);
        shadowOf(site).getWebViewClient().onPageFinished(site, site.getUrl());
        String file = System.getProperty("messages", "");
        List<String> lines = file.isEmpty() ? new ArrayList<>() : Files.readAllLines(Paths.get(file));
        for (String line : lines) {
            if (line.trim().isEmpty()) continue;
            System.out.println("site  > " + line);
            post(site, line, true, r -> System.out.println("app   < " + (r.length() > 160 ? r.substring(0, 160) + "…" : r)));
        }
        System.out.println("overlay: " + (overlay(act).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        System.out.println("chips:   " + String.join(" | ", labels(act)));
        System.out.println("status:  " + (status(act).getVisibility() == View.VISIBLE ? status(act).getText() : ""));
        System.out.println("site:    " + site.getUrl());
        System.out.println("tiktok:  " + tiktok(act).getUrl());
    }

    /** Posts one message from the site, hands every reply to out, and idles the main looper. */
    static void post(WebView site, String message, boolean mainFrame, java.util.function.Consumer<String> out) {
        ShadowWebViewCompat.listener(site, "AGHost").onPostMessage(site, new WebMessageCompat(message),
            Uri.parse("https://fernhill.example"), mainFrame, new JavaScriptReplyProxy() {
                @Override public void postMessage(String m) { out.accept(m); }
                @Override public void postMessage(byte[] m) { out.accept(new String(m)); }
            });
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity's FrameLayout: the TikTok layer, then AgHost's overlay. */
    static ViewGroup root(MainActivity act) {
        return (ViewGroup) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
    }
    static WebView tiktok(MainActivity act) { return (WebView) root(act).getChildAt(0); }
    static ViewGroup overlay(MainActivity act) { return (ViewGroup) root(act).getChildAt(1); }

    /** The site WebView: the one holding the "AGHost" listener. */
    static WebView site(MainActivity act) {
        for (WebView w : find(overlay(act), WebView.class, new ArrayList<>()))
            if (ShadowWebViewCompat.listener(w, "AGHost") != null) return w;
        return null;
    }
    /** The views of the given type in v's tree, in drawing order. */
    static <T> List<T> find(View v, Class<T> type, List<T> found) {
        if (type.isInstance(v)) found.add(type.cast(v));
        else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), type, found);
        return found;
    }

    /** The top bar's chips: "‹ TikTok", then the tab strip's. */
    static List<TextView> chips(MainActivity act) { return find(column(act).getChildAt(0), TextView.class, new ArrayList<>()); }
    static List<String> labels(MainActivity act) {
        List<String> out = new ArrayList<>();
        for (TextView chip : chips(act)) out.add(chip.getText().toString());
        return out;
    }
    static TextView status(MainActivity act) { return (TextView) column(act).getChildAt(1); }
    private static ViewGroup column(MainActivity act) { return (ViewGroup) overlay(act).getChildAt(0); }
}
