package cc.ajl18.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** One short test a job (../shared/JOBS.md), through MainActivity as the manifest starts it. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest
{
    @Test
    public void launchLiftsTheCoverOnceTheSiteIsReadyAndPainted() throws Exception
    {
        MainActivity activity = Site.start(null).get();
        WebView main = activity.webViewForChecks();
        assertEquals(Site.HOME, main.getUrl());
        assertTrue(activity.startupVisibleForChecks());

        Site.page(main, Site.HOME);
        Site.answerReady(activity);
        assertFalse(activity.startupVisibleForChecks());
        assertEquals(new String(Files.readAllBytes(Paths.get("src/main/assets/native-shell.js")), StandardCharsets.UTF_8),
                shadowOf(main).getLastEvaluatedJavascript());
    }
}
