/*
 * Plays the web content and the user for the tests: starts MainActivity through the manifest's own
 * resolution, fires the client callbacks a page load or window.open would fire, answers startup
 * probes, advances the main looper and searches the view tree for shown text. Every helper reaches
 * the activity only through Robolectric shadows of its WebViews and its window.
 */
package cc.ajl18.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Plays the site's part for MainActivity under Robolectric, and reads the screen as a user would. */
final class Site
{
    static final String HOME = "https://px.shellhost.example/";

    private Site() {}

    /** Starts MainActivity as the manifest resolves the launcher intent, or a link when one is given. */
    static ActivityController<MainActivity> start(String link)
    {
        // A link is sent as a browsable VIEW and resolved through the manifest's filters; if none
        // accepts it resolveActivity gives null and resolve throws, failing the test.
        Intent intent = link == null
                ? RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("cc.ajl18.mobile")
                : resolve(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE));
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static Intent resolve(Intent intent)
    {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        return intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
    }

    /** The page at url is committed in web: history entry, then started and finished. */
    static void page(WebView web, String url)
    {
        // Commits in the order a real load does: history entry, then started, then finished.
        shadowOf(web).pushEntryToHistory(url);
        client(web).onPageStarted(web, url, null);
        client(web).onPageFinished(web, url);
    }

    /** The loaded page answers the startup probe ready until the cover lifts (or time runs out). */
    static void answerReady(MainActivity activity)
    {
        // Each round idles 120 ms so the activity can run its next probe, then answers its latest
        // callback ready; twelve rounds cap the wait at 1,440 ms, and a round with no probe yet
        // only waits.
        for (int i = 0; i < 12 && activity.startupVisibleForChecks(); i++)
        {
            idle(120);
            ValueCallback<String> probe = shadowOf(activity.webViewForChecks()).getLastEvaluatedJavascriptCallback();
            if (probe != null)
                probe.onReceiveValue("{\"document\":1,\"ready\":true}");
        }
        // Runs tasks already due, so work posted by the last answer finishes before the caller
        // checks the cover.
        idle(0);
    }

    /** window.open from source, with or without a user gesture: the popup, or null when it is denied. */
    static WebView popup(WebView source, boolean gesture)
    {
        // onCreateWindow returns whether the popup is allowed; the popup is then read from the
        // transport the activity filled, without the message being sent.
        WebView.WebViewTransport transport = source.new WebViewTransport();
        Message result = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        return chrome(source).onCreateWindow(source, false, gesture, result) ? transport.getWebView() : null;
    }

    static WebViewClient client(WebView web)
    {
        return shadowOf(web).getWebViewClient();
    }

    static WebChromeClient chrome(WebView web)
    {
        return shadowOf(web).getWebChromeClient();
    }

    static void idle(long ms)
    {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /**
     * Every request reports a user gesture and GET and is never a redirect; only url and mainFrame
     * vary.
     */
    static WebResourceRequest request(String url, boolean mainFrame)
    {
        return new WebResourceRequest()
        {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** The shown TextView (or Button) whose text is text, or null. */
    static TextView shown(View view, String text)
    {
        // Depth-first in child order, returning the first match; isShown needs the view and all
        // its ancestors visible, so hidden panels never match.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown())
            return (TextView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                TextView found = shown(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    static TextView shown(MainActivity activity, String text)
    {
        return shown(activity.getWindow().getDecorView(), text);
    }

    /** The toolbar's host label: the text between its Back and Close buttons, when the toolbar shows. */
    static String hostLabel(MainActivity activity)
    {
        TextView back = shown(activity, "Back");
        // Relies on the toolbar layout: the host label is the second child of the Back button's
        // parent.
        return back == null ? null : ((TextView) ((ViewGroup) back.getParent()).getChildAt(1)).getText().toString();
    }
}
