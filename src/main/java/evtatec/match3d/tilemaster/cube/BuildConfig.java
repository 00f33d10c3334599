package evtatec.match3d.tilemaster.cube;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "evtatec.match3d.tilemaster.cube";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.4.0";
    public static final int VERSION_CODE = 59;
}
