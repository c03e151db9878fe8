package cloud.ralsavia.android;

public final class BuildConfig {
	public static final String EZ_SDK_VERSION = "4.0.5";

	public static final boolean DEBUG = false;
	public static final String LIBRARY_PACKAGE_NAME = "cloud.ralsavia.android";
	public static final String BUILD_TYPE = "release";
}
