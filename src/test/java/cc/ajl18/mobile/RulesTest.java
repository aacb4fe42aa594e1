/*
 * Checks the rules MainActivity rests on: NavigationPolicy's website, external and return-link
 * decisions, and StartupGate's readiness and timeout clock, driven by explicit millisecond times
 * so no looper time passes there. The last three tests go through a started MainActivity and Site
 * to check intent: link rewriting, stale probe answers and which load failures show the error
 * panel.
 */
package cc.ajl18.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The rules the jobs rest on: link policy, the startup gate, intent: links, startup probes, errors. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest
{
    /**
     * Entry page, the app's return-link scheme and the template domain whose numbered p hosts also
     * count as the site.
     */
    private final NavigationPolicy policy = new NavigationPolicy(Site.HOME, "ajl18-skins-test", "shellhost.example");

    @Test
    public void websiteIsHttpsOnTheEntryHostOrATemplateHost()
    {
        // Host case is ignored; template hosts are p1 to p37 written without a leading zero, one
        // label directly under the domain.
        for (String url : new String[] {"https://PX.ShellHost.Example/a", "https://p1.shellhost.example/", "https://p37.shellhost.example/x"})
            assertTrue(url, policy.isWebsite(Uri.parse(url)));
        // Refused: plain http, user info, an explicit port, p0, p01, p38, a deeper subdomain and
        // the bare domain.
        for (String url : new String[] {"http://px.shellhost.example/", "https://user@px.shellhost.example/",
                "https://px.shellhost.example:8443/", "https://p0.shellhost.example/", "https://p01.shellhost.example/",
                "https://p38.shellhost.example/", "https://a.px.shellhost.example/", "https://shellhost.example/"})
            assertFalse(url, policy.isWebsite(Uri.parse(url)));
        // Without the template domain argument only the entry host counts as the site.
        assertFalse(new NavigationPolicy(Site.HOME, "ajl18-skins-test").isWebsite(Uri.parse("https://p1.shellhost.example/")));
    }

    @Test
    public void externalIsAListedSchemeOrAListedHostOverHttps()
    {
        // External means a listed scheme, or a listed host over https matched case-insensitively;
        // http to a listed host is not external, nor are the other two https hosts here.
        for (String url : new String[] {"mailto:help@shellhost.example", "tel:+6312345", "whatsapp://send?text=hi", "https://WA.ME/6312345"})
            assertTrue(url, policy.isExternal(Uri.parse(url)));
        for (String url : new String[] {"http://wa.me/6312345", "https://news.t.me/", "https://news.example/"})
            assertFalse(url, policy.isExternal(Uri.parse(url)));
    }

    @Test
    public void returnDestinationKeepsSiteLinksAndMapsReturnLinksOntoTheEntry()
    {
        Uri site = Uri.parse("https://p5.shellhost.example/a?b=1");
        // Site links come back unchanged; a return link with host open has its path, query and
        // fragment moved onto the entry page, so open/games?x=1#f becomes HOME plus games?x=1#f.
        // Any other host, scheme or off-site URL gives null.
        assertEquals(site, policy.returnDestination(site));
        assertEquals(Uri.parse(Site.HOME + "games?x=1#f"), policy.returnDestination(Uri.parse("ajl18-skins-test://open/games?x=1#f")));
        assertNull(policy.returnDestination(Uri.parse("ajl18-skins-test://close/games")));
        assertNull(policy.returnDestination(Uri.parse("other-app://open/games")));
        assertNull(policy.returnDestination(Uri.parse("https://news.example/games")));
    }

    @Test
    public void readinessMustHoldUnbrokenAndPauseClearsIt()
    {
        // Worked run: the false sample at 650 breaks the first streak, and 700 to 1,299 is only
        // 599 ms, so still false. pause clears the streak and samples while paused fail; resume
        // raises the generation by one, and the run ending at 2,200 passes.
        StartupGate gate = new StartupGate();
        gate.begin(0);
        assertFalse(gate.sample(true, 100));
        assertFalse(gate.sample(false, 650));
        assertFalse(gate.sample(true, 700));
        assertFalse(gate.sample(true, 1_299));
        long generation = gate.generation();
        gate.pause(1_300);
        assertFalse(gate.sample(true, 1_400));
        gate.resume(1_500);
        assertEquals(generation + 1, gate.generation());
        assertFalse(gate.sample(true, 1_600));
        assertTrue(gate.sample(true, 2_200));
    }

    @Test
    public void timeoutCountsOnlyUnpausedTimeAndNothingFollowsFinish()
    {
        // Only unpaused time counts: 10,000 ms before the pause plus 34,999 after resuming at
        // 70,000 is 44,999, not yet out; at 105,000 it is exactly 45,000 and timed out. Once timed
        // out, sample no longer reports ready.
        StartupGate gate = new StartupGate();
        gate.begin(0);
        gate.pause(10_000);
        assertFalse(gate.timedOut(100_000));
        gate.resume(70_000);
        assertFalse(gate.timedOut(104_999));
        assertTrue(gate.timedOut(105_000));
        assertFalse(gate.sample(true, 105_000));

        // After finish the gate reports neither readiness nor timeout for the rest of that begin.
        gate.begin(200_000);
        gate.finish();
        assertFalse(gate.sample(true, 200_700));
        assertFalse(gate.timedOut(300_000));
    }

    @Test
    public void intentLinksBecomePlainViewsWithTheirPackageOrFallback()
    {
        MainActivity activity = Site.start(null).get();
        WebView main = activity.webViewForChecks();
        // The intent: link becomes a plain VIEW of the rebuilt https URL with the fragment block
        // stripped; the package is kept, the component and extras are dropped and BROWSABLE is
        // added.
        Site.client(main).shouldOverrideUrlLoading(main, Site.request("intent://pay.example/checkout?id=9#Intent;scheme=https;"
                + "package=com.example.pay;component=com.example.pay/.Hidden;S.token=abc;end", true));
        Intent plain = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, plain.getAction());
        assertEquals(Uri.parse("https://pay.example/checkout?id=9"), plain.getData());
        assertEquals("com.example.pay", plain.getPackage());
        assertNull(plain.getComponent());
        assertNull(plain.getExtras());
        assertTrue(plain.hasCategory(Intent.CATEGORY_BROWSABLE));

        // A link whose scheme is intent itself is refused with a toast and starts nothing.
        Site.client(main).shouldOverrideUrlLoading(main, Site.request("intent://x#Intent;scheme=intent;end", true));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("This payment link cannot be opened.", ShadowToast.getTextOfLatestToast());

        // From here unresolved intents throw, so the missing package fails and only the https
        // fallback, which a registered browser resolves, is started. A javascript: fallback is
        // refused with the install toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Uri fallback = Uri.parse("https://pay.example/web");
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, fallback).addCategory(Intent.CATEGORY_BROWSABLE), browser);
        Site.client(main).shouldOverrideUrlLoading(main, Site.request("intent://pay#Intent;scheme=alipays;package=com.missing;"
                + "S.browser_fallback_url=https%3A%2F%2Fpay.example%2Fweb;end", true));
        assertEquals(fallback, shadowOf(activity).getNextStartedActivity().getData());
        Site.client(main).shouldOverrideUrlLoading(main, Site.request("intent://pay#Intent;scheme=alipays;package=com.missing;"
                + "S.browser_fallback_url=javascript%3Aalert(1);end", true));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("The required payment app is not installed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void probeAnswersFromAnEarlierPageAreIgnored()
    {
        MainActivity activity = Site.start(null).get();
        WebView main = activity.webViewForChecks();
        Site.page(main, Site.HOME);
        Site.idle(120);
        // Callback from the first page's probe; after the next page commits, its ready answers are
        // fed eight times over 960 ms and must not lift the cover, while answers to the new page's
        // probe do.
        ValueCallback<String> earlier = shadowOf(main).getLastEvaluatedJavascriptCallback();
        Site.page(main, Site.HOME + "games");
        for (int i = 0; i < 8; i++)
        {
            Site.idle(120);
            earlier.onReceiveValue("{\"document\":1,\"ready\":true}");
        }
        assertTrue(activity.startupVisibleForChecks());
        Site.answerReady(activity);
        assertFalse(activity.startupVisibleForChecks());
    }

    @Test
    public void onlyTopDocumentFailuresShowThePanelAndACrashedPopupGoes()
    {
        MainActivity activity = Site.start(null).get();
        WebView main = activity.webViewForChecks();
        Site.page(main, Site.HOME);
        // None of these shows the panel: a sub-resource network error, a main-frame 404 and a
        // sub-resource 502.
        Site.client(main).onReceivedError(main, Site.request(Site.HOME + "ad.js", false), null);
        Site.client(main).onReceivedHttpError(main, Site.request(Site.HOME, true), new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
        Site.client(main).onReceivedHttpError(main, Site.request(Site.HOME + "api", false), new WebResourceResponse("text/html", "utf-8", 502, "Bad Gateway", null, null));
        assertNull(Site.shown(activity, "Retry"));

        // A popup's renderer crash only removes that popup; the main page and panel are untouched.
        WebView popup = Site.popup(main, true);
        Site.client(popup).onRenderProcessGone(popup, null);
        assertEquals(0, activity.popupCountForChecks());
        assertNull(Site.shown(activity, "Retry"));

        // A main-frame 503 does show the panel, and back dismisses it.
        Site.client(main).onReceivedHttpError(main, Site.request(Site.HOME, true), new WebResourceResponse("text/html", "utf-8", 503, "Unavailable", null, null));
        assertNotNull(Site.shown(activity, "The service is temporarily unavailable. Please try again."));
        activity.onBackPressed();
        assertNull(Site.shown(activity, "Retry"));
    }
}
