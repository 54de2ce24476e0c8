/*
 * Drives the platform class android.media.MediaScanner through reflection. The class and its
 * Context constructor are resolved on first use and cached in static fields. createMediaScanner
 * builds a scanner and sets its locale, and scanDirecotries creates a new scanner on every call
 * and invokes its scanDirectories method. isMediaScannerScanning instead queries the MediaStore
 * scanner URI. Reflective failures are printed and swallowed, so callers see null or a silent
 * return rather than an exception.
 */
package com.tencent.FileManager.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

public class MediaScannerUtil
{
  private static Class<?> mMediaScannerClass;
  private static final String mMediaScannerClassName = "android.media.MediaScanner";
  private static Constructor<?> mMediaScannerContructor;
  private static Object mMediaScannerObject;
  private static Method mScanDirectoriesMethod;
  private static final String mScanDirectoriesMethodName = "scanDirectories";

  /**
   * Returns null if the scanner cannot be constructed, including when the class or constructor was
   * not found, because the resulting NullPointerException is caught. If only setLocale fails, the
   * scanner is still returned, without a locale.
   */
  public static Object createMediaScanner(Context context)
  {
    Object scanner = null;
    Constructor constructor = getMediaScannerConstructor();
    try
    {
      scanner = constructor.newInstance(new Object[] { context });
      Class scannerClass = getMediaScannerClass();
      Class[] argTypes = new Class[1];
      argTypes[0] = String.class;
      Method setLocaleMethod = scannerClass.getDeclaredMethod("setLocale", argTypes);
      Locale locale = context.getResources().getConfiguration().locale;
      if (locale != null)
      {
        String language = locale.getLanguage();
        String country = locale.getCountry();
        if (language != null)
        {
          // The locale text is language_country, for example zh_CN, or the language alone when the
          // country is null.
          if (country != null)
            setLocaleMethod.invoke(scanner, new Object[] { language + "_" + country });
          else
            setLocaleMethod.invoke(scanner, new Object[] { language });
        }
      }
    }
    catch (IllegalArgumentException e)
    {
      e.printStackTrace();
    }
    catch (InstantiationException e)
    {
      e.printStackTrace();
    }
    catch (IllegalAccessException e)
    {
      e.printStackTrace();
    }
    catch (InvocationTargetException e)
    {
      e.printStackTrace();
    }
    catch (NoSuchMethodException e)
    {
      e.printStackTrace();
    }
    catch (NullPointerException e)
    {
      e.printStackTrace();
    }
    return scanner;
  }

  /**
   * Caches the class after the first successful lookup; a failed lookup leaves the field null, so
   * the next call tries again.
   */
  private static Class<?> getMediaScannerClass()
  {
    if (mMediaScannerClass == null)
      mMediaScannerClass = initMediaScannerClass();
    return mMediaScannerClass;
  }

  private static Constructor<?> getMediaScannerConstructor()
  {
    if (mMediaScannerContructor == null)
      mMediaScannerContructor = initMediaScannerConstructor();
    return mMediaScannerContructor;
  }

  private static Class<?> initMediaScannerClass()
  {
    Class scannerClass = null;
    try
    {
      scannerClass = Class.forName(mMediaScannerClassName);
    }
    catch (ClassNotFoundException e)
    {
      e.printStackTrace();
    }
    return scannerClass;
  }

  /**
   * Looks up the public constructor that takes one Context; returns null when it does not exist or
   * when the class was not found.
   */
  private static Constructor<?> initMediaScannerConstructor()
  {
    Class scannerClass = getMediaScannerClass();
    Constructor constructor = null;
    try
    {
      Class[] argTypes = new Class[1];
      argTypes[0] = Context.class;
      constructor = scannerClass.getConstructor(argTypes);
    }
    catch (NoSuchMethodException e)
    {
      e.printStackTrace();
    }
    catch (NullPointerException e)
    {
      e.printStackTrace();
    }
    return constructor;
  }

  /**
   * Reports true only when the query returns exactly one row whose volume column equals external;
   * a null cursor, a row count other than one, or another volume gives false. The cursor is closed
   * before returning.
   */
  public static boolean isMediaScannerScanning(ContentResolver resolver)
  {
    String[] projection = new String[1];
    projection[0] = MediaStore.MEDIA_SCANNER_VOLUME;
    Cursor cursor = resolver.query(MediaStore.getMediaScannerUri(), projection, null, null, null);
    boolean scanning = false;
    if (cursor != null)
    {
      int columnIndex = cursor.getColumnIndex(MediaStore.MEDIA_SCANNER_VOLUME);
      if (cursor.getCount() == 1)
      {
        cursor.moveToFirst();
        String volume = cursor.getString(columnIndex);
        scanning = "external".equals(volume);
      }
      cursor.close();
    }
    return scanning;
  }

  /**
   * Resolves scanDirectories(String[], String) on every call and runs it on a fresh scanner from
   * createMediaScanner, blocking until the reflected call returns. If the scanner is null, invoke
   * throws NullPointerException for this instance method, and that exception is caught like the
   * other reflective failures.
   */
  public static void scanDirecotries(Context context, String[] directories, String volumeName)
  {
    Class scannerClass = getMediaScannerClass();
    Class[] argTypes = new Class[2];
    argTypes[0] = String[].class;
    argTypes[1] = String.class;
    try
    {
      Method scanMethod = scannerClass.getDeclaredMethod(mScanDirectoriesMethodName, argTypes);
      Object[] args = new Object[2];
      args[0] = directories;
      args[1] = volumeName;
      scanMethod.invoke(createMediaScanner(context), args);
      return;
    }
    catch (NoSuchMethodException e)
    {
      e.printStackTrace();
      return;
    }
    catch (IllegalArgumentException e)
    {
      e.printStackTrace();
      return;
    }
    catch (IllegalAccessException e)
    {
      e.printStackTrace();
      return;
    }
    catch (InvocationTargetException e)
    {
      e.printStackTrace();
    }
    catch (NullPointerException e)
    {
      e.printStackTrace();
    }
  }
}
