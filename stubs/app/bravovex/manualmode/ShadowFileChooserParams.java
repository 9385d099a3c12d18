/*
 * Stand-in for the Chromium WebView provider's parsing of a file chooser result, which throws
 * UnsupportedOperationException under Robolectric: RESULT_OK with data gives its Uri, or the
 * Uris of its clip; anything else gives null.
 */
package app.bravovex.manualmode;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {

    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) return null;
        if (data.getData() != null) return new Uri[] { data.getData() };
        ClipData clip = data.getClipData();
        if (clip == null) return null;
        Uri[] uris = new Uri[clip.getItemCount()];
        for (int i = 0; i < uris.length; i++) uris[i] = clip.getItemAt(i).getUri();
        return uris;
    }
}
