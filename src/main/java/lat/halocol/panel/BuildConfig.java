package lat.halocol.panel;

public final class BuildConfig {
    public static final String APPLICATION_ID = "lat.halocol.panel";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String PANEL_URL = "https://panel.example";
    public static final String PRIVACY_URL = "";
    public static final int VERSION_CODE = 10;
    public static final String VERSION_NAME = "4.5.1";
}
