package cc.ajl18.mobile;

import android.net.Uri;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class NavigationPolicy {
    /**
     * isExternal looks schemes up after lowercasing, so every entry here must be lowercase to ever
     * match.
     */
    private static final Set<String> EXTERNAL_SCHEMES = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList("intent", "tg", "whatsapp", "mailto", "tel", "sms",
                    "market", "gcash", "paymaya", "maya",
                    "alipay", "alipays", "weixin", "paypal")));

    /**
     * These hosts are checked only for https URIs that pass isWeb, so a plain http link to t.me is
     * not treated as external.
     */
    private static final Set<String> EXTERNAL_HOSTS = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList("t.me", "telegram.me", "wa.me", "api.whatsapp.com",
                    "chat.whatsapp.com", "play.google.com", "apps.apple.com",
                    "www.facebook.com", "m.facebook.com")));

    private final Uri entry;
    private final String returnScheme;
    private final String templateDomain;

    public NavigationPolicy(String entryUrl, String returnScheme) {
        this(entryUrl, returnScheme, "");
    }

    public NavigationPolicy(String entryUrl, String returnScheme, String templateDomain) {
        entry = Uri.parse(entryUrl);
        this.returnScheme = returnScheme;
        // A null or empty template domain becomes "", which turns template-host matching off in
        // isTemplateHost.
        this.templateDomain = lowerCase(templateDomain);
    }

    public boolean isWebsite(Uri uri) {
        return uri != null
                && "https".equalsIgnoreCase(uri.getScheme())
                && uri.getUserInfo() == null
                && uri.getPort() == -1
                && (entry.getHost().equalsIgnoreCase(uri.getHost())
                || isTemplateHost(uri.getHost()));
    }

    private boolean isTemplateHost(String host) {
        if (host == null || templateDomain.isEmpty()) {
            return false;
        }
        // The leading dot stops a host such as xportal.example from matching the domain
        // portal.example.
        String suffix = "." + templateDomain;
        String normalized = lowerCase(host);
        if (!normalized.endsWith(suffix)) {
            return false;
        }
        String label = normalized.substring(0, normalized.length() - suffix.length());
        // Only one extra label is allowed: with domain portal.example, P12.Portal.Example lowers
        // to label "p12" and passes, while p0, p38 and a.p1 are all rejected.
        return "px".equals(label) || label.matches("p(?:[1-9]|[12][0-9]|3[0-7])");
    }

    public boolean isWeb(Uri uri) {
        return uri != null
                && "https".equalsIgnoreCase(uri.getScheme())
                && uri.getHost() != null
                && uri.getUserInfo() == null;
    }

    public boolean isExternal(Uri uri) {
        if (uri == null) return false;
        String scheme = lowerCase(uri.getScheme());
        return EXTERNAL_SCHEMES.contains(scheme)
                || (isWeb(uri) && EXTERNAL_HOSTS.contains(lowerCase(uri.getHost())));
    }

    public Uri returnDestination(Uri uri) {
        if (isWebsite(uri)) {
            return uri;
        }
        if (uri != null
                && returnScheme.equalsIgnoreCase(uri.getScheme())
                && "open".equalsIgnoreCase(uri.getHost())) {
            return entry.buildUpon()
                    .encodedPath(uri.getEncodedPath())
                    .encodedQuery(uri.getEncodedQuery())
                    .encodedFragment(uri.getEncodedFragment())
                    .build();
        }
        return null;
    }

    public String hostLabel(String url) {
        if (url == null) return "";
        // Returns "" for a null URL or one without a host, so callers never receive null.
        String host = Uri.parse(url).getHost();
        return host == null ? "" : host;
    }

    private static String lowerCase(String text) {
        return text == null ? "" : text.toLowerCase(Locale.ROOT);
    }
}
