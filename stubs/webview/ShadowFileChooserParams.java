// Stand-in for the device's WebView provider, which Robolectric, the host here, lacks: it parses a
// file chooser's answer for WebChromeClient.FileChooserParams.parseResult, the chosen file's URI
// on RESULT_OK and null otherwise. robolectric.properties registers it.
package webview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        return resultCode != Activity.RESULT_OK || data == null || data.getData() == null
                ? null : new Uri[] {data.getData()};
    }
}
