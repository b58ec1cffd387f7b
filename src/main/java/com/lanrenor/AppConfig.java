/*
 * Holds build-time constants: a debug switch, the application package name, build type, version
 * code and name, and the distribution channel.
 */
package com.lanrenor;

public final class AppConfig {

  
  public static final boolean DEBUG = false;
  
  public static final String PACKAGE_NAME = "com.gardatro.easyaudio";
  
  public static final String BUILD_TYPE = "release";
  
  public static final int VERSION_CODE = 26;
  public static final String VERSION_NAME = "1.2.6";

  
  public static final String CHANNEL = "qq";
}
