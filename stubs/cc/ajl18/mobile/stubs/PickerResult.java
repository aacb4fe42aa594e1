package cc.ajl18.mobile.stubs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the WebView provider's FileChooserParams.parseResult, which Robolectric lacks: turns
 * the system picker's result into what goes back to the page, the picked file's Uri, or null when
 * nothing was picked or the picker was cancelled.
 */
@Implements(WebChromeClient.FileChooserParams.class)
public class PickerResult
{
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data)
    {
        Uri picked = resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
        return picked == null ? null : new Uri[] {picked};
    }
}
