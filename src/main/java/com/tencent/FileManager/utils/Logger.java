/*
 * Static logging entry points for levels d, e, i, v and w with several overloads; the e variants
 * return 0, and isLogEnabled returns the constant false.
 */
package com.tencent.FileManager.utils;

// Logging is disabled; every call is a no-op.
public final class Logger
{
	private static final boolean ENABLE_LOG = false;
	private static final String LOG_TAG = "QFileManager";

  /**
   * The private constructor blocks instantiation from outside, since the class holds only static
   * methods.
   */
  private Logger()
  {
  }
  
  public static void d(String tag)
  {
  }

  public static void d(String tag, String message)
  {
  }

  public static void d(String tag, String message, Throwable throwable)
  {
  }

  public static int e(String tag)
  {
    return 0;
  }

  public static int e(String tag, String message)
  {
    return 0;
  }

  public static int e(String tag, String message, Throwable throwable)
  {
    return 0;
  }

  public static void i(String tag, String message)
  {
  }

  public static void i(String tag, String message, Throwable throwable)
  {
  }

  /**
   * Callers can check this before building log messages; it always reports false.
   */
  public static boolean isLogEnabled()
  {
      return ENABLE_LOG;
  }

  public static void v(String tag)
  {
  }

  public static void v(String tag, String message)
  {
  }

  public static void v(String tag, String message, Throwable throwable)
  {
  }

  public static void w(String tag, String message)
  {
  }

  public static void w(String tag, String message, Throwable throwable)
  {
  }
}
