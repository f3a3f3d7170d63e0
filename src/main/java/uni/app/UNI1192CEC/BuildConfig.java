package uni.app.UNI1192CEC;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "uni.app.UNI1192CEC";
    public static final String BUILD_TYPE = "release";
    public static final String OAK = "YOUR_OAK_KEY";
    public static final String UTSVersion = "31313932434543";
    public static final int VERSION_CODE = 309;
    public static final String VERSION_NAME = "3.0.9";
}
