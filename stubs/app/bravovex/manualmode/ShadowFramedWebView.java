/*
 * Stand-in for the Chromium WebView provider's layout: under Robolectric a WebView is measured but
 * never framed, so it stays 0x0. This shadow keeps Robolectric's ShadowWebView and lets View's own
 * setFrame give the WebView its size.
 */
package app.bravovex.manualmode;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.view.View;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(WebView.class)
public class ShadowFramedWebView extends ShadowWebView {

    @RealObject private WebView real;

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return reflector(ViewFrame.class, real).setFrame(left, top, right, bottom);
    }

    @ForType(View.class)
    interface ViewFrame { @Direct boolean setFrame(int left, int top, int right, int bottom); }
}
