/*
 * Launches the app once, from the launcher or from the link system property when set, commits
 * whatever page the WebView starts on, answers the startup probe ready, and prints the URL,
 * whether the cover lifted and the toolbar's host.
 */
package cc.ajl18.mobile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): launches MainActivity from the manifest, or from -Dlink=..., plays the site's
 * part for the first page and prints what the screen shows. Not part of `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch
{
    @Test
    public void start()
    {
        MainActivity activity = Site.start(System.getProperty("link")).get();
        String url = activity.webViewForChecks().getUrl();
        Site.page(activity.webViewForChecks(), url);
        Site.answerReady(activity);
        System.out.println("page: " + url);
        System.out.println("startup cover: " + (activity.startupVisibleForChecks() ? "shown" : "lifted"));
        String host = Site.hostLabel(activity);
        System.out.println("toolbar: " + (host == null ? "hidden (on the site)" : "host " + host));
    }
}
