package cc.ajl18.mobile;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "cc.ajl18.mobile.skins.qa";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "skins";
    public static final int VERSION_CODE = 4;
    public static final String VERSION_NAME = "1.0.3-skins-qa";
    public static final String ENTRY_URL = "https://px.portal.example/";
    public static final String TEMPLATE_DOMAIN = "portal.example";
    public static final boolean TEMPLATE_FLEET = true;
}
