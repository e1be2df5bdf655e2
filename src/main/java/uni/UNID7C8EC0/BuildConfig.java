package uni.UNID7C8EC0;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "uni.UNID7C8EC0";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2162;
  public static final String VERSION_NAME = "2.1.62";
  public static final String OAK = "YOUR_OAK_PLACEHOLDER";
  public static final String UTSVersion = "44374338454330";
}
