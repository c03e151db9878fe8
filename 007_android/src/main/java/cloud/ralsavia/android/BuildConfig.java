package cloud.ralsavia.android;

/**
* Automatically generated file. DO NOT MODIFY
*/
public final class BuildConfig {
 public final static boolean DEBUG = false;
 public final static String LIBRARY_PACKAGE_NAME = "cloud.ralsavia.android";
 public final static String BUILD_TYPE = "release";
 public final static String EZ_SDK_VERSION = "3.0.0";
}
