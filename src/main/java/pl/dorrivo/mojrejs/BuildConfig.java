package pl.dorrivo.mojrejs;

public final class BuildConfig {
    public static final String MAP_STYLE_URL = "https://tiles.openfreemap.org/styles/liberty";
    public static final String OPEN_METEO_BASE_URL = "https://api.open-meteo.com/v1/forecast";
    public static final String IMGW_WARNINGS_URL = "https://danepubliczne.imgw.pl/api/data/warningsmeteo";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "pl.dorrivo.mojrejs.debug";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 4;
    public static final String VERSION_NAME = "4.0.0-debug";
}
