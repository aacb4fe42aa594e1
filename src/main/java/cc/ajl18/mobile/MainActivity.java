/*
 * Runs a website inside a full-screen WebView activity. Windows that the page opens are stacked as
 * up to three popup WebViews, and a toolbar appears only for popups or off-site pages. An error
 * panel and a startup cover sit over the pages. URL decisions go through NavigationPolicy: which
 * links stay in the WebView, which go to other apps, and which count as the website itself. The
 * active view is the newest popup, or main when there are none, and back, close, retry, progress
 * and error handling act only on it. Startup is a polling loop that probes main with a script,
 * feeds the result to StartupGate, and removes the cover after the rendered frame is confirmed.
 */
package cc.ajl18.mobile;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class MainActivity extends Activity
{
    /**
     * Request code for the file chooser launched in onShowFileChooser, matched again in
     * onActivityResult.
     */
    private static final int FILE_REQUEST = 3101;
    private static final int BACKGROUND = Color.rgb(6, 69, 45);

    /**
     * Popups in opening order; the last entry is the active view and sits on top inside pages.
     */
    private final List<WebView> popups = new ArrayList<>();
    private final StartupGate startup = new StartupGate();
    /**
     * One shared Runnable instance, so removeCallbacks cancels exactly the pending startup check
     * before a new one is posted.
     */
    private final Runnable startupCheck = this::checkStartup;
    private NavigationPolicy navigation;
    private WebView main;
    private FrameLayout screen;
    private FrameLayout pages;
    private LinearLayout toolbar;
    private LinearLayout errorPanel;
    private LinearLayout startupCover;
    private TextView hostLabel;
    private TextView errorText;
    private ProgressBar progress;
    private View fullscreen;
    /**
     * Both fullscreen fields are set together in onShowCustomView and cleared together in
     * hideFullscreen; fullscreen is non-null only while a page element is shown fullscreen.
     */
    private WebChromeClient.CustomViewCallback fullscreenCallback;
    /**
     * Pending file chooser callback. Every replaced, failed or abandoned callback is handed null,
     * so the page is not left waiting for a result.
     */
    private ValueCallback<Uri[]> upload;
    /**
     * elapsedRealtime of the back press that showed the exit hint; zero until the first such
     * press.
     */
    private long lastBack;
    /**
     * Set at the start of onDestroy so late script, visual-state and render callbacks return
     * without touching destroyed views.
     */
    private boolean destroyed;
    private String nativePresentation;
    /**
     * Counts only onPageStarted calls for main; pageStartsForChecks is the only reader.
     */
    private int mainPageStarts;
    /**
     * performance.timeOrigin of the last document probed, or -1 when none has been seen since
     * startup began or main last started a page. A change in this value tells the gate that a new
     * document replaced the old one.
     */
    private double startupDocument = -1;
    /**
     * True while a probe's evaluateJavascript result is outstanding, so probes never overlap.
     */
    private boolean startupProbePending;
    /**
     * Bumped on every startup begin, main page start and probe. A probe callback whose captured
     * value no longer matches is stale and is dropped.
     */
    private long startupProbeSequence;

    @Override
    public void onCreate(Bundle saved)
    {
        super.onCreate(saved);
        navigation = new NavigationPolicy("https://px.shellhost.example/", "ajl18-skins-test", "shellhost.example");
        // Read before any WebView exists; a missing asset throws here and aborts creation of the
        // activity.
        nativePresentation = readNativePresentation();
        // ADJUST_RESIZE shrinks the layout above the keyboard, so focused inputs in the page stay
        // visible.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
        createScreen();

        main = createWebView();
        pages.addView(main, match());
        // The cover goes up before the first load, so the first navigation is already under it.
        beginStartup();
        // From Android 13 back presses arrive through the dispatcher; older versions reach
        // handleBack through onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::handleBack);

        // A destination returned by the policy for the launch URI wins over saved state. Without
        // one, saved history is restored, and the home page loads on a fresh start or when
        // restoreState returns null.
        Uri data = navigation.returnDestination(getIntent().getData());
        if (data != null)
            main.loadUrl(data.toString());
        else if (saved == null || main.restoreState(saved) == null)
            main.loadUrl("https://px.shellhost.example/");
    }

    /**
     * Children of screen are stacked in the order they are added: the layout with toolbar, 2 dp
     * progress bar and pages, then the startup cover, then the error panel. The error panel
     * therefore covers the cover, and fullscreen views added later cover everything.
     */
    private void createScreen()
    {
        screen = new FrameLayout(this);
        screen.setBackgroundColor(BACKGROUND);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Only the inner layout is padded away from the system bars; the screen background still
        // fills the area behind them.
        layout.setFitsSystemWindows(true);

        toolbar = new LinearLayout(this);
        toolbar.setGravity(Gravity.CENTER_VERTICAL);
        toolbar.setBackgroundColor(BACKGROUND);
        Button back = new Button(this);
        back.setText("Back");
        back.setTextSize(12);
        back.setOnClickListener(v -> handleBack());
        toolbar.addView(back, new LinearLayout.LayoutParams(dp(76), dp(44)));
        hostLabel = new TextView(this);
        hostLabel.setTextColor(Color.WHITE);
        hostLabel.setTextSize(12);
        hostLabel.setMaxLines(1);
        toolbar.addView(hostLabel, new LinearLayout.LayoutParams(0, dp(44), 1));
        Button close = new Button(this);
        close.setText("Close");
        close.setTextSize(12);
        // Close pops the top popup first; only when no popups remain does it leave off-site
        // content through returnToLobby.
        close.setOnClickListener(v -> {
            if (!popups.isEmpty())
                removePopup(activeWebView());
            else
                returnToLobby();
        });
        toolbar.addView(close, new LinearLayout.LayoutParams(dp(76), dp(44)));
        toolbar.setVisibility(View.GONE);
        layout.addView(toolbar);

        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        layout.addView(progress, new LinearLayout.LayoutParams(MATCH_PARENT, dp(2)));

        pages = new FrameLayout(this);
        // Height 0 with weight 1 gives pages all the height that is left under the toolbar and
        // progress bar.
        layout.addView(pages, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        screen.addView(layout, match());

        startupCover = new LinearLayout(this);
        startupCover.setOrientation(LinearLayout.VERTICAL);
        startupCover.setGravity(Gravity.CENTER);
        startupCover.setBackgroundColor(BACKGROUND);
        // Clickable and focusable, so taps and key focus stop at the cover instead of reaching the
        // page loading underneath.
        startupCover.setClickable(true);
        startupCover.setFocusable(true);
        startupCover.setContentDescription("Loading");
        ImageView icon = new ImageView(this);
        icon.setImageResource(R.drawable.app_icon);
        icon.setContentDescription(getString(R.string.app_name));
        startupCover.addView(icon, new LinearLayout.LayoutParams(dp(88), dp(88)));
        ProgressBar spinner = new ProgressBar(this);
        spinner.setIndeterminateTintList(ColorStateList.valueOf(Color.WHITE));
        LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(dp(28), dp(28));
        spinnerParams.topMargin = dp(24);
        startupCover.addView(spinner, spinnerParams);
        screen.addView(startupCover, match());

        errorPanel = new LinearLayout(this);
        errorPanel.setOrientation(LinearLayout.VERTICAL);
        errorPanel.setGravity(Gravity.CENTER);
        errorPanel.setPadding(dp(28), dp(28), dp(28), dp(28));
        errorPanel.setBackgroundColor(BACKGROUND);
        errorText = new TextView(this);
        errorText.setTextColor(Color.WHITE);
        errorText.setTextSize(17);
        errorText.setGravity(Gravity.CENTER);
        errorPanel.addView(errorText);
        Button retry = new Button(this);
        retry.setText("Retry");
        // Only main restarts the startup cover; a popup retries without one. A null URL means the
        // view has loaded nothing, as with the fresh main created after a render crash, so reload
        // would do nothing and the home page is loaded instead.
        retry.setOnClickListener(v -> {
            errorPanel.setVisibility(View.GONE);
            WebView web = activeWebView();
            if (web == main)
                beginStartup();
            if (web.getUrl() == null)
                web.loadUrl("https://px.shellhost.example/");
            else
                web.reload();
        });
        errorPanel.addView(retry);
        Button lobby = new Button(this);
        lobby.setText("Back to home");
        lobby.setOnClickListener(v -> returnToLobby());
        errorPanel.addView(lobby);
        screen.addView(errorPanel, match());
        errorPanel.setVisibility(View.GONE);
        setContentView(screen);
    }

    /**
     * Bytes are collected in 2 KB chunks and decoded as UTF-8 only at the end, so a multibyte
     * character split across two reads is still decoded whole.
     */
    private String readNativePresentation()
    {
        try (InputStream in = getAssets().open("native-shell.js"))
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[2048];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
            return out.toString("UTF-8");
        }
        catch (IOException e)
        {
            throw new IllegalStateException("Missing native presentation asset", e);
        }
    }

    /**
     * Injects only into pages the policy counts as the website. It is called on commit, on finish
     * and when startup becomes ready, so the script can run more than once on the same document.
     */
    private void applyNativePresentation(WebView web, String url)
    {
        if (url == null || !navigation.isWebsite(Uri.parse(url)))
            return;
        web.evaluateJavascript(nativePresentation, null);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private WebView createWebView()
    {
        // Main, popups and the replacement after a render crash all come from here, so they share
        // the same settings, clients and download handling.
        WebView web = new WebView(this);
        web.setBackgroundColor(BACKGROUND);
        web.setOverScrollMode(View.OVER_SCROLL_NEVER);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setTextZoom(100);
        // Multiple-window support routes window.open and target=_blank through onCreateWindow
        // instead of loading them in the same view.
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Appends an app marker to the platform user agent so the server can tell requests that
        // come from this shell.
        settings.setUserAgentString(settings.getUserAgentString() + " AJL18Android/1.0.3-skins-qa");
        CookieManager.getInstance().setAcceptCookie(true);
        // Third-party cookies are enabled per WebView, so each popup gets this call too when it is
        // created.
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);
        web.setWebViewClient(new PageClient());
        web.setWebChromeClient(new BrowserChrome());
        // The WebView does not download by itself: web URLs are handed to an outside app, and any
        // other scheme is refused with a toast.
        web.setDownloadListener((url, agent, disposition, mime, length) -> {
            Uri uri = Uri.parse(url);
            if (navigation.isWeb(uri))
                openExternal(uri);
            else
                message("This download is not supported.");
        });
        return web;
    }

    private void openExternal(Uri uri)
    {
        try
        {
            // An intent: URI is unpacked rather than launched as is. Its data URI must be web, or
            // external and not itself another intent: URI. Any package it names is kept, so the
            // link opens in that app.
            if ("intent".equalsIgnoreCase(uri.getScheme()))
            {
                Intent parsed = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
                String fallback = parsed.getStringExtra("browser_fallback_url");
                Uri target = parsed.getData();
                if (!navigation.isWeb(target) && (!navigation.isExternal(target) || "intent".equalsIgnoreCase(target.getScheme())))
                {
                    message("This payment link cannot be opened.");
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, target).addCategory(Intent.CATEGORY_BROWSABLE);
                if (parsed.getPackage() != null)
                    intent.setPackage(parsed.getPackage());
                try
                {
                    startActivity(intent);
                }
                catch (ActivityNotFoundException e)
                {
                    Uri web = fallback == null ? null : Uri.parse(fallback);
                    if (navigation.isWeb(web))
                        startActivity(new Intent(Intent.ACTION_VIEW, web).addCategory(Intent.CATEGORY_BROWSABLE));
                    else
                        message("The required payment app is not installed.");
                }
            }
            else
            {
                startActivity(new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE));
            }
        }
        catch (ActivityNotFoundException | URISyntaxException | SecurityException e)
        {
            message("No app is available to open this link.");
        }
    }

    /**
     * Back is handled in priority order: leave fullscreen, step back or close the top popup, leave
     * an error page, step back in main, then exit on a second press.
     */
    private void handleBack()
    {
        if (fullscreen != null)
        {
            hideFullscreen();
            return;
        }
        WebView current = activeWebView();
        if (!popups.isEmpty())
        {
            // Popups often start at about:blank before their real URL loads. Going back onto that
            // entry would show an empty page, so the popup closes instead.
            WebBackForwardList history = current.copyBackForwardList();
            int backIndex = history.getCurrentIndex() - 1;
            boolean hasRealBackPage = backIndex >= 0
                    && !"about:blank".equals(history.getItemAtIndex(backIndex).getUrl());
            if (current.canGoBack() && hasRealBackPage)
                current.goBack();
            else
                removePopup(current);
            return;
        }
        if (errorPanel.getVisibility() == View.VISIBLE)
        {
            returnToLobby();
            return;
        }
        if (main.canGoBack())
        {
            main.goBack();
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // Example: a press at 10 000 ms shows the hint. A second press at 11 500 ms (1 500 apart)
        // finishes the activity; one at 12 000 ms (2 000 apart) shows the hint again and restarts
        // the window.
        if (now - lastBack < 1800)
            finish();
        else
        {
            lastBack = now;
            message("Press back again to exit.");
        }
    }

    @Override
    public void onBackPressed()
    {
        handleBack();
    }

    private void returnToLobby()
    {
        hideFullscreen();
        // Iterates a copy because removePopup removes entries from popups.
        for (WebView web : new ArrayList<>(popups))
            removePopup(web);
        // A failed page keeps its on-site URL under the panel, so it is left for home as well.
        boolean failed = errorPanel.getVisibility() == View.VISIBLE;
        errorPanel.setVisibility(View.GONE);
        Uri current = Uri.parse(main.getUrl() == null ? "" : main.getUrl());
        // When main is off-site, home is reached by one step back if history allows, otherwise by
        // loading the root. An on-site main is left as it is unless it had failed.
        if (!navigation.isWebsite(current))
        {
            if (main.canGoBack())
                main.goBack();
            else
                main.loadUrl("https://px.shellhost.example/");
        }
        else if (failed)
            main.loadUrl("https://px.shellhost.example/");
        updateToolbar();
    }

    /**
     * Views not in the list are ignored, so a second removal (onCloseWindow after Close, for
     * example) does nothing. The view leaves the layout before it is destroyed.
     */
    private void removePopup(WebView popup)
    {
        if (!popups.remove(popup))
            return;
        pages.removeView(popup);
        popup.stopLoading();
        popup.destroy();
        // Any visible error belonged to the closed view or covers the view now exposed, so it is
        // cleared.
        errorPanel.setVisibility(View.GONE);
        updateToolbar();
    }

    private void hideFullscreen()
    {
        if (fullscreen == null)
            return;
        screen.removeView(fullscreen);
        fullscreen = null;
        // Restores the system bars, and the callback tells the WebView to leave its fullscreen
        // state. The fields are cleared so repeated calls return early.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        if (fullscreenCallback != null)
            fullscreenCallback.onCustomViewHidden();
        fullscreenCallback = null;
    }

    private WebView activeWebView()
    {
        return popups.isEmpty() ? main : popups.get(popups.size() - 1);
    }

    private void updateToolbar()
    {
        WebView active = activeWebView();
        String current = active == null ? null : active.getUrl();
        // The toolbar is hidden only with no popups and an active URL that is null, about:blank or
        // on the website. An off-site page in main gets the toolbar with its host label.
        boolean ordinary = current == null || "about:blank".equals(current)
                || navigation.isWebsite(Uri.parse(current));
        toolbar.setVisibility(popups.isEmpty() && ordinary ? View.GONE : View.VISIBLE);
        hostLabel.setText(navigation.hostLabel(current));
    }

    private void showError(String message)
    {
        // Startup ends first, so the check loop stops and the cover, which the panel sits above,
        // is hidden too.
        finishStartup();
        errorText.setText(message);
        errorPanel.setVisibility(View.VISIBLE);
        progress.setVisibility(View.GONE);
    }

    /**
     * Resets probe state and bumps the sequence so a probe still running from an earlier load is
     * ignored. Callbacks are removed before posting so only one check chain runs.
     */
    private void beginStartup()
    {
        startup.begin(SystemClock.elapsedRealtime());
        startupDocument = -1;
        startupProbeSequence++;
        startupProbePending = false;
        startupCover.setVisibility(View.VISIBLE);
        screen.removeCallbacks(startupCheck);
        screen.postDelayed(startupCheck, 100);
    }

    /**
     * Repeats every 120 ms while the gate is active, starting 100 ms after a startup begins or the
     * activity resumes. A timeout ends startup through the error panel.
     */
    private void checkStartup()
    {
        if (destroyed || !startup.active())
            return;
        if (startup.timedOut(SystemClock.elapsedRealtime()))
        {
            showError("The page is taking too long to load. Check your connection and tap Retry.");
            return;
        }
        WebView web = main;
        // The script reports performance.timeOrigin to identify the document. It reports ready
        // when the grid has a card, or when an app or root element looks framework-mounted and has
        // children, more than 20 characters of text and a link, button, input or image. Any
        // exception reports not ready.
        String script = "(()=>{try{const a=document.getElementById('app')||document.getElementById('root');"
                + "const gallery=document.querySelectorAll('#grid .card').length>0;"
                + "const mounted=a&&(a.__vue__||a.__vue_app__||a.querySelector('[data-v-],[data-reactroot]'));"
                + "return {document:performance.timeOrigin,ready:!!(gallery||"
                + "(mounted&&a.children.length&&a.textContent.trim().length>20&&a.querySelector('a,button,input,img')))}"
                + "}catch(e){return {document:performance.timeOrigin,ready:false}}})()";
        // Off-site pages are never probed; while one is shown, startup ends only through an error,
        // a timeout or finishStartup.
        if (!startupProbePending && web.getUrl() != null && navigation.isWebsite(Uri.parse(web.getUrl())))
        {
            startupProbePending = true;
            // Results of probes started before a newer navigation are ignored
            long sequence = ++startupProbeSequence;
            web.evaluateJavascript(script, value -> {
                if (destroyed || web != main || !startup.active() || sequence != startupProbeSequence)
                    return;
                startupProbePending = false;
                boolean ready = false;
                try
                {
                    // The callback value is the JSON form of the returned object. A parse error or
                    // missing key leaves ready false, and the sample still counts as not ready.
                    JSONObject result = new JSONObject(value);
                    double document = result.getDouble("document");
                    if (document != startupDocument)
                    {
                        startupDocument = document;
                        startup.navigationStarted();
                    }
                    ready = result.optBoolean("ready");
                }
                catch (Exception ignored)
                {
                }
                // Nothing more happens until the gate accepts the samples as ready. The
                // presentation script is applied before the visual-state request, so its changes
                // are part of the frame that ends startup.
                if (!startup.sample(ready, SystemClock.elapsedRealtime()))
                    return;
                applyNativePresentation(web, web.getUrl());
                long generation = startup.generation();
                // The generation doubles as the request id. onComplete fires once content current
                // at this point would be drawn, and a mismatched id means a newer startup has
                // begun.
                web.postVisualStateCallback(generation, new WebView.VisualStateCallback()
                {
                    @Override
                    public void onComplete(long result)
                    {
                        if (!destroyed && web == main && startup.active() && result == startup.generation())
                            finishStartup();
                    }
                });
            });
        }
        // Reposted whether or not a probe was sent; the pending flag prevents overlap, and
        // finishStartup ends the chain.
        screen.postDelayed(startupCheck, 120);
    }

    private void finishStartup()
    {
        startup.finish();
        screen.removeCallbacks(startupCheck);
        startupCover.setVisibility(View.GONE);
    }

    private void message(String text)
    {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    private int dp(int value)
    {
        // Converts dp to pixels. At density 2.75, dp(44) = round(121.0) = 121 px and dp(76) =
        // round(209.0) = 209 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private FrameLayout.LayoutParams match()
    {
        return new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newer intent. A link that arrives
        // while running clears popups and loads in main with no startup cover.
        setIntent(intent);
        Uri data = navigation.returnDestination(intent.getData());
        if (data != null)
        {
            for (WebView popup : new ArrayList<>(popups))
                removePopup(popup);
            main.loadUrl(data.toString());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FILE_REQUEST && upload != null)
        {
            // parseResult turns the picker result into URIs and gives null when the picker was
            // cancelled.
            upload.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            upload = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);
        // Only main's history is saved; popups are not restored.
        main.saveState(state);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The gate receives the pause time and the check loop stops; onResume posts a new check
        // only if startup is still active.
        startup.pause(SystemClock.elapsedRealtime());
        screen.removeCallbacks(startupCheck);
        if (main != null)
            main.onPause();
        for (WebView popup : popups)
            popup.onPause();
        // Flushing on pause writes cookies to storage before the app goes to the background.
        CookieManager.getInstance().flush();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        startup.resume(SystemClock.elapsedRealtime());
        if (startup.active())
        {
            screen.removeCallbacks(startupCheck);
            screen.postDelayed(startupCheck, 100);
        }
        if (main != null)
            main.onResume();
        for (WebView popup : popups)
            popup.onResume();
    }

    @Override
    protected void onDestroy()
    {
        // The flag is set before any teardown, so callbacks that arrive during or after it return
        // early.
        destroyed = true;
        finishStartup();
        hideFullscreen();
        if (upload != null)
        {
            upload.onReceiveValue(null);
            upload = null;
        }
        for (WebView popup : new ArrayList<>(popups))
            removePopup(popup);
        if (main != null)
        {
            pages.removeView(main);
            main.stopLoading();
            main.destroy();
        }
        super.onDestroy();
    }

    /**
     * Package-level accessors that expose main, the popup count, the cover state and the
     * page-start count to other code in this package.
     */
    WebView webViewForChecks() { return main; }
    int popupCountForChecks() { return popups.size(); }
    boolean startupVisibleForChecks() { return startupCover.getVisibility() == View.VISIBLE; }
    int pageStartsForChecks() { return mainPageStarts; }

    /**
     * One instance is attached to every WebView. Each callback compares web with main or
     * activeWebView, so background views do not change the shared panels.
     */
    private final class PageClient extends WebViewClient
    {
        @Override
        public void onPageCommitVisible(WebView web, String url)
        {
            // Injecting on commit lets the script act before the new page's first paint, not only
            // after loading finishes.
            applyNativePresentation(web, url);
        }

        /**
         * Order matters: external schemes go to other apps first, then anything neither web nor
         * about:blank is blocked. Blocked subframe loads fail silently, and false lets the WebView
         * load the URL itself.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView web, WebResourceRequest request)
        {
            Uri uri = request.getUrl();
            if (navigation.isExternal(uri))
            {
                openExternal(uri);
                return true;
            }
            if (!navigation.isWeb(uri) && !"about:blank".equals(uri.toString()))
            {
                if (request.isForMainFrame())
                    message("This link cannot be opened.");
                return true;
            }
            return false;
        }

        @Override
        public void onPageStarted(WebView web, String url, android.graphics.Bitmap icon)
        {
            if (web == main)
                mainPageStarts++;
            // A new main page during startup tells the gate a navigation began and resets probe
            // state, so results from the previous document are dropped.
            if (web == main && startup.active())
            {
                startup.navigationStarted();
                startupDocument = -1;
                startupProbeSequence++;
                startupProbePending = false;
            }
            if (web == activeWebView())
            {
                errorPanel.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
                updateToolbar();
            }
        }

        @Override
        public void onPageFinished(WebView web, String url)
        {
            applyNativePresentation(web, url);
            CookieManager.getInstance().flush();
            if (web == activeWebView())
            {
                progress.setVisibility(View.GONE);
                updateToolbar();
            }
        }

        @Override
        public void doUpdateVisitedHistory(WebView web, String url, boolean reload)
        {
            if (web == activeWebView())
                updateToolbar();
        }

        @Override
        public void onReceivedError(WebView web, WebResourceRequest request, WebResourceError error)
        {
            // Only main-frame failures show the panel; failed subresources are ignored.
            if (request.isForMainFrame() && web == activeWebView())
                showError("Unable to load this page. Check your connection and try again.");
        }

        @Override
        public void onReceivedHttpError(WebView web, WebResourceRequest request, WebResourceResponse response)
        {
            // Only 5xx statuses count; a 4xx page stays visible with the server's own response.
            if (request.isForMainFrame() && web == activeWebView() && response.getStatusCode() >= 500)
                showError("The service is temporarily unavailable. Please try again.");
        }

        @Override
        public void onReceivedSslError(WebView web, SslErrorHandler handler, SslError error)
        {
            // The load is always cancelled and never continued past a certificate error.
            handler.cancel();
            if (web == activeWebView())
                showError("A secure connection could not be established. Please try again later.");
        }

        /**
         * Returning true keeps the app alive. A lost popup is simply closed. Main is replaced at
         * index 0 so it sits under any remaining popups; its URL is null, so Retry loads home.
         */
        @Override
        public boolean onRenderProcessGone(WebView web, RenderProcessGoneDetail detail)
        {
            if (destroyed)
                return true;
            if (web != main)
            {
                removePopup(web);
                return true;
            }
            pages.removeView(main);
            main.destroy();
            main = createWebView();
            pages.addView(main, 0, match());
            showError("The page was closed to free memory. Tap Retry to reopen it.");
            return true;
        }
    }

    private final class BrowserChrome extends WebChromeClient
    {
        @Override
        public void onProgressChanged(WebView web, int value)
        {
            // Progress from background views is ignored, so the bar reflects only the visible
            // view.
            if (web != activeWebView())
                return;
            progress.setProgress(value);
            progress.setVisibility(value >= 100 ? View.GONE : View.VISIBLE);
        }

        @Override
        public boolean onCreateWindow(WebView source, boolean dialog, boolean gesture, Message result)
        {
            boolean trustedOrigin = source.getUrl() != null
                    && navigation.isWebsite(Uri.parse(source.getUrl()));
            // A window opens only after a user gesture or from a website page, and only while
            // fewer than three popups exist. Example: with three open, a fourth window.open is
            // refused even with a gesture.
            if ((gesture || trustedOrigin) && popups.size() < 3)
            {
                WebView popup = createWebView();
                popups.add(popup);
                pages.addView(popup, match());
                toolbar.setVisibility(View.VISIBLE);
                // The transport hands the new view back to the opener's WebView, which then loads
                // the window's content into it.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) result.obj;
                transport.setWebView(popup);
                result.sendToTarget();
                return true;
            }
            return false;
        }

        @Override
        public void onCloseWindow(WebView web)
        {
            removePopup(web);
        }

        @Override
        public boolean onShowFileChooser(WebView web, ValueCallback<Uri[]> callback, FileChooserParams params)
        {
            // Only one chooser can be pending, so an earlier callback is answered with null first.
            // Returning true means this code owns the callback.
            if (upload != null)
                upload.onReceiveValue(null);
            upload = callback;
            try
            {
                startActivityForResult(params.createIntent(), FILE_REQUEST);
            }
            catch (ActivityNotFoundException e)
            {
                upload.onReceiveValue(null);
                upload = null;
                message("No file picker is available on this device.");
            }
            return true;
        }

        @Override
        public void onPermissionRequest(PermissionRequest request)
        {
            // Every permission request is denied, whatever resource it asks for.
            request.deny();
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback)
        {
            // A second fullscreen request while one is shown is declined at once through its own
            // callback.
            if (fullscreen != null)
            {
                callback.onCustomViewHidden();
                return;
            }
            fullscreen = view;
            fullscreenCallback = callback;
            screen.addView(view, match());
            // Immersive sticky hides the status and navigation bars; a swipe shows them only
            // briefly.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }

        @Override
        public void onHideCustomView()
        {
            hideFullscreen();
        }
    }
}
