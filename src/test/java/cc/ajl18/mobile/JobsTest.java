/*
 * Drives MainActivity end to end under Robolectric, one test per user-visible job: launch and the
 * startup cover, timeouts, return links, link routing, the off-site toolbar, popups, back, error
 * panels, downloads, file input, fullscreen video, permissions and state across recreation. JUnit
 * builds a new instance for each test, so every test gets its own activity from the field
 * initialisers, launched as the launcher would launch it. Site plays the web page's part
 * (committing pages, answering probes, opening windows) and finds text on screen. Assertions read
 * the activity's check accessors, Robolectric shadows and the toast queue.
 */
package cc.ajl18.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.RoboCookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCookieManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** One short test a job (../shared/JOBS.md), through MainActivity as the manifest starts it. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest
{
    /**
     * Site.start has already run the activity through setup(), so it is resumed and showing before
     * any test line runs.
     */
    private final ActivityController<MainActivity> app = Site.start(null);
    private final MainActivity activity = app.get();
    /**
     * The WebView as first created; a test that makes the activity replace it must read
     * webViewForChecks() again rather than this field.
     */
    private final WebView main = activity.webViewForChecks();

    /**
     * Pops the next activity the app asked Android to start, or null when none is queued, so each
     * call consumes one launch.
     */
    private Intent started()
    {
        return shadowOf(activity).getNextStartedActivity();
    }

    private void click(String text)
    {
        Site.shown(activity, text).performClick();
    }

    @Test
    public void launchLiftsTheCoverOnceTheSiteIsReadyAndPainted() throws Exception
    {
        // Launch loads the entry page at once and keeps the startup cover up until the page
        // reports ready.
        assertEquals(Site.HOME, main.getUrl());
        assertTrue(activity.startupVisibleForChecks());

        // Committing the page and answering ready lifts the cover; the script evaluated last is
        // then the whole native-shell.js asset, read relative to the working directory and
        // compared character for character.
        Site.page(main, Site.HOME);
        Site.answerReady(activity);
        assertFalse(activity.startupVisibleForChecks());
        assertEquals(new String(Files.readAllBytes(Paths.get("src/main/assets/native-shell.js")), StandardCharsets.UTF_8),
                shadowOf(main).getLastEvaluatedJavascript());
    }

    @Test
    public void startupTimesOutAfter45UnpausedSecondsAndRetryReloads()
    {
        // Worked count: 20,000 ms before the pause plus 24,000 after it is 44,000 unpaused ms, so
        // no Retry yet; the 60,000 ms while paused add nothing. Another 1,500 ms reaches 45,500,
        // past 45 s, and the timeout message shows.
        Site.page(main, Site.HOME);
        Site.idle(20_000);
        app.pause();
        Site.idle(60_000);
        app.resume();
        Site.idle(24_000);
        assertNull(Site.shown(activity, "Retry"));
        Site.idle(1_500);
        assertNotNull(Site.shown(activity, "The page is taking too long to load. Check your connection and tap Retry."));

        // Retry puts the cover back and reloads the WebView exactly once.
        click("Retry");
        assertTrue(activity.startupVisibleForChecks());
        assertEquals(1, shadowOf(main).getReloadInvocations());
    }

    @Test
    public void returnLinksOpenTheirPageOfTheSite()
    {
        // A return link on the app's scheme with host open keeps its path, query and fragment and
        // lands them on the entry page.
        ActivityController<MainActivity> linked = Site.start("ajl18-skins-test://open/games/slots?tab=new#top");
        WebView web = linked.get().webViewForChecks();
        assertEquals(Site.HOME + "games/slots?tab=new#top", web.getUrl());

        // A popup is opened first so the next step shows that an incoming site link also closes
        // every popup.
        Site.popup(web, true);
        // resolve pins the intent to the activity the manifest picks for this https link; the link
        // is on a template host, so it loads in the existing WebView.
        linked.newIntent(Site.resolve(new Intent(Intent.ACTION_VIEW, Uri.parse("https://p7.shellhost.example/promo"))));
        assertEquals("https://p7.shellhost.example/promo", web.getUrl());
        assertEquals(0, linked.get().popupCountForChecks());
        // A link to a host outside the site is ignored and the current page stays.
        linked.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/promo")));
        assertEquals("https://p7.shellhost.example/promo", web.getUrl());
    }

    @Test
    public void linksLoadInsideGoToAnotherAppOrAreRefused()
    {
        WebViewClient client = Site.client(main);
        // false means the WebView loads the off-site https page itself and no other app is
        // started.
        assertFalse(client.shouldOverrideUrlLoading(main, Site.request("https://news.example/", true)));
        assertNull(started());

        // A non-web scheme the policy lists as external goes to another app as a plain VIEW
        // intent.
        assertTrue(client.shouldOverrideUrlLoading(main, Site.request("tg://resolve?domain=ajl", true)));
        Intent intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("tg://resolve?domain=ajl"), intent.getData());

        // A scheme that is neither web nor listed is always consumed; the refusal toast appears
        // only for a main-frame request, and nothing starts in either case.
        assertTrue(client.shouldOverrideUrlLoading(main, Site.request("ftp://files.example/a", false)));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(client.shouldOverrideUrlLoading(main, Site.request("ftp://files.example/a", true)));
        assertEquals("This link cannot be opened.", ShadowToast.getTextOfLatestToast());
        assertNull(started());
    }

    @Test
    public void offSiteToolbarShowsTheHostAndCloseReturns()
    {
        // On the site the toolbar stays hidden; off-site it shows the bare host, and Close goes
        // back to the entry page.
        Site.page(main, Site.HOME);
        assertNull(Site.hostLabel(activity));
        Site.page(main, "https://news.example/story");
        assertEquals("news.example", Site.hostLabel(activity));
        click("Close");
        assertEquals(Site.HOME, main.getUrl());
        assertNull(Site.hostLabel(activity));

        // A popup counts as off-site too, so the toolbar shows; Close there closes the popup
        // instead of navigating.
        Site.popup(main, false);
        assertNotNull(Site.hostLabel(activity));
        click("Close");
        assertEquals(0, activity.popupCountForChecks());
        assertNull(Site.hostLabel(activity));
    }

    @Test
    public void popupsOpenOnAGestureOrFromTheSiteAtMostThree()
    {
        // From an off-site page a window.open without a gesture is refused; with gestures three
        // popups open and a fourth is refused.
        Site.page(main, "https://news.example/");
        assertNull(Site.popup(main, false));
        WebView first = Site.popup(main, true);
        Site.popup(main, true);
        Site.popup(main, true);
        assertNull(Site.popup(main, true));
        assertEquals(3, activity.popupCountForChecks());

        // The page closing its own window removes that popup from the count.
        Site.chrome(first).onCloseWindow(first);
        assertEquals(2, activity.popupCountForChecks());
    }

    @Test
    public void backWalksPopupsAndHistoryThenExitsOnASecondPress()
    {
        // Popup history is about:blank, a, b. Back steps b to a, then closes the popup rather than
        // returning to about:blank, then walks main history from games to the entry page.
        Site.page(main, Site.HOME);
        Site.page(main, Site.HOME + "games");
        WebView popup = Site.popup(main, true);
        Site.page(popup, "about:blank");
        Site.page(popup, "https://p2.shellhost.example/a");
        Site.page(popup, "https://p2.shellhost.example/b");
        activity.onBackPressed();
        assertEquals("https://p2.shellhost.example/a", popup.getUrl());
        activity.onBackPressed();
        assertEquals(0, activity.popupCountForChecks());
        activity.onBackPressed();
        assertEquals(Site.HOME, main.getUrl());

        // With no history left, a press only shows the exit toast; a second press 1,000 ms later
        // finishes the activity.
        Site.idle(2_000);
        activity.onBackPressed();
        assertEquals("Press back again to exit.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        Site.idle(1_000);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loadErrorsShowThePanelWhoseButtonsRecover()
    {
        Site.page(main, Site.HOME + "games");
        // A main-frame failure on the current page shows the panel, even with a null error.
        Site.client(main).onReceivedError(main, Site.request(Site.HOME + "games", true), null);
        assertNotNull(Site.shown(activity, "Unable to load this page. Check your connection and try again."));
        click("Retry");
        assertEquals(1, shadowOf(main).getReloadInvocations());
        assertNull(Site.shown(activity, "Retry"));

        // The handler must be cancelled, never proceeded, and the panel shows; Back to home clears
        // it and loads the entry page.
        boolean[] cancelled = {false};
        Site.client(main).onReceivedSslError(main, new SslErrorHandler()
        {
            @Override
            public void cancel() { cancelled[0] = true; }
        }, null);
        assertTrue(cancelled[0]);
        assertNotNull(Site.shown(activity, "A secure connection could not be established. Please try again later."));
        click("Back to home");
        assertNull(Site.shown(activity, "Retry"));
        assertEquals(Site.HOME, main.getUrl());

        // A crashed renderer makes the activity build a new WebView, so later checks use the
        // replacement, and Retry loads the entry page in it.
        Site.client(main).onRenderProcessGone(main, null);
        WebView replaced = activity.webViewForChecks();
        assertNotSame(main, replaced);
        assertNotNull(Site.shown(activity, "The page was closed to free memory. Tap Retry to reopen it."));
        click("Retry");
        assertEquals(Site.HOME, replaced.getUrl());
    }

    @Test
    public void onlyHttpsDownloadsGoToAnotherApp()
    {
        // An https download is handed to another app by its URL; a data: download gets a toast and
        // no launch.
        shadowOf(main).getDownloadListener().onDownloadStart("https://cdn.example/app.apk", "", "", "application/octet-stream", 10);
        assertEquals(Uri.parse("https://cdn.example/app.apk"), started().getData());
        shadowOf(main).getDownloadListener().onDownloadStart("data:text/plain;base64,SGk=", "", "", "text/plain", 2);
        assertEquals("This download is not supported.", ShadowToast.getTextOfLatestToast());
        assertNull(started());
    }

    @Test
    public void fileInputGetsThePickedFileOrNullWithoutAPicker()
    {
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams()
        {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        List<Uri[]> answers = new ArrayList<>();
        ValueCallback<Uri[]> page = answers::add;
        // The activity starts the params' intent for a result, and the page's callback receives
        // the picked Uri as a one-element array.
        assertTrue(Site.chrome(main).onShowFileChooser(main, page, params));
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        Uri picked = Uri.parse("content://media/external/images/1");
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[] {picked}, answers.get(0));

        // checkActivities(true) makes Robolectric throw when no activity resolves an intent, so
        // the picker cannot start; the page still gets exactly one answer, null, plus a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Site.chrome(main).onShowFileChooser(main, page, params);
        assertEquals(2, answers.size());
        assertNull(answers.get(1));
        assertEquals("No file picker is available on this device.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fullscreenVideoCoversTheScreenUntilBack()
    {
        View video = new View(activity);
        View second = new View(activity);
        int[] hidden = {0, 0};
        // While one custom view is showing, a second request is turned down at once by calling its
        // hide callback, and its view is never attached.
        Site.chrome(main).onShowCustomView(video, () -> hidden[0]++);
        assertTrue(video.isShown());
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        Site.chrome(main).onShowCustomView(second, () -> hidden[1]++);
        assertEquals(1, hidden[1]);
        assertNull(second.getParent());

        // Back leaves fullscreen: the view is detached, its hide callback runs once and the system
        // UI flags return to SYSTEM_UI_FLAG_VISIBLE.
        activity.onBackPressed();
        assertNull(video.getParent());
        assertEquals(1, hidden[0]);
        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, activity.getWindow().getDecorView().getSystemUiVisibility());
    }

    @Test
    public void pagePermissionRequestsAreDenied()
    {
        List<String> answers = new ArrayList<>();
        // Every page permission request is denied; grant is never called, so only one answer is
        // recorded.
        Site.chrome(main).onPermissionRequest(new PermissionRequest()
        {
            public Uri getOrigin() { return Uri.parse(Site.HOME); }
            public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
            public void grant(String[] resources) { answers.add("grant"); }
            public void deny() { answers.add("deny"); }
        });
        assertEquals(List.of("deny"), answers);
    }

    @Test
    public void historySurvivesRecreationAndCookiesAreKept()
    {
        int[] flushes = {0};
        // Swaps the shadow's shared cookie manager for one counting flush calls; each finished
        // page flushes once (two pages, 2) and pausing flushes once more (3).
        ReflectionHelpers.setStaticField(ShadowCookieManager.class, "cookieManager", new RoboCookieManager()
        {
            @Override
            public void flush() { flushes[0]++; }
        });
        Site.page(main, Site.HOME);
        Site.page(main, Site.HOME + "games");
        assertEquals(2, flushes[0]);
        app.pause();
        assertEquals(3, flushes[0]);
        app.resume();

        // Recreation restores the WebView's history, so the new view shows games with the entry
        // page behind it, and cookies stay accepted.
        app.recreate();
        WebView restored = app.get().webViewForChecks();
        assertEquals(Site.HOME + "games", restored.getUrl());
        assertTrue(restored.canGoBack());
        assertTrue(CookieManager.getInstance().acceptCookie());
    }
}
