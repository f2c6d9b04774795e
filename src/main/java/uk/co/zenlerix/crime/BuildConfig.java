package uk.co.zenlerix.crime;

public final class BuildConfig {
    public final static String APPLICATION_ID = "uk.co.zenlerix.crime";
    public final static String BUILD_TYPE = "release";
    public final static String FLAVOR = "FabricON";
    public final static int VERSION_CODE = 20;
    public final static String VERSION_NAME = "2.9";
    public final static boolean DEBUG = false;
    public final static Boolean enableFabric = true;
    public final static Boolean isBeta = true;
}
