package cc.ajl18.mobile.stubs;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the WebView renderer's "painted" signal, which Robolectric's WebView never gives: a
 * shadow of WebView that answers each postVisualStateCallback as painted, on the main looper, as a
 * renderer does once the content present at the call is drawn. Everything else is ShadowWebView's.
 */
@Implements(WebView.class)
public class PaintedWebView extends ShadowWebView
{
    @Implementation
    protected void postVisualStateCallback(long requestId, WebView.VisualStateCallback callback)
    {
        // Callbacks complete next looper turn, nothing drawn; a real WebView waits for painting.
        new Handler(Looper.getMainLooper()).post(() -> callback.onComplete(requestId));
    }
}
