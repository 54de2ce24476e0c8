/*
 * Caches facts read from APK files: the package name for each APK path, an installed flag for each
 * package name, and the icon for each APK path. Icons are held through soft references, so the
 * garbage collector may clear them. All three maps belong to one lazily created instance that
 * getSelf returns. Icons are loaded by creating a fresh AssetManager through reflection, adding
 * the APK with the reflected addAssetPath method, and wrapping the manager in Resources. Rename
 * and remove calls keep the maps in step when files change.
 */
package com.tencent.FileManager.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import java.lang.ref.SoftReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;

public class ApkUtil
{
  /**
   * Name of the AssetManager method that initParse looks up by reflection and AddAssetPath
   * invokes.
   */
  private static final String addAssetPathMethodName = "addAssetPath";
  private static ApkUtil mySelf;
  private Method mAddAssetPathMethod;
  /**
   * Keyed by package name, not by path; isInstalled fills it.
   */
  private HashMap<String, Boolean> mInstalled;
  /**
   * Keyed by APK path; only non-null package names are stored.
   */
  private HashMap<String, String> mNames;
  /**
   * Keyed by APK path; an entry stays after its referent is cleared, so a lookup must also check
   * get() for null.
   */
  private HashMap<String, SoftReference<Drawable>> mThumbs;

  private ApkUtil()
  {
    initParse();
  }

  /**
   * Registers the APK as a resource source of the given manager; reflection failures are printed
   * and swallowed, which leaves the manager without the APK's resources.
   */
  private void AddAssetPath(AssetManager assetManager, String path)
  {
    Object[] args = new Object[1];
    args[0] = path;
    try
    {
      this.mAddAssetPathMethod.invoke(assetManager, args);
    } 
    catch (IllegalArgumentException e)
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
  }

  /**
   * Calls the no-argument constructor through reflection; any reflective failure is printed and
   * null is returned.
   */
  private AssetManager createNewAssetManager()
  {
    AssetManager assetManager = null;
    try
    {
      Constructor constructor = AssetManager.class.getConstructor(new Class[0]);
      Object[] args = new Object[0];
      assetManager = (AssetManager)constructor.newInstance(args);
    } 
    catch (NoSuchMethodException e)
    {
      e.printStackTrace();
    } 
    catch (InvocationTargetException e)
    {
      e.printStackTrace();
    } 
    catch (IllegalArgumentException e)
    {
      e.printStackTrace();
    } 
    catch (IllegalAccessException e)
    {
      e.printStackTrace();
    } 
    catch (InstantiationException e)
    {
      e.printStackTrace();
    }
    return assetManager;
  }

  /**
   * getDeclaredMethod searches only methods declared by targetClass itself; returns null when no
   * addAssetPath(String) exists there.
   */
  private Method getAddAssetPathMethod(Class<?> targetClass)
  {
    Class[] argTypes = new Class[1];
    argTypes[0] = String.class;
    Method method = null;
    try
    {
      method = targetClass.getDeclaredMethod(addAssetPathMethodName, argTypes);
    } 
    catch (NoSuchMethodException e)
    {
      e.printStackTrace();
    }
    return method;
  }

  /**
   * Walks every installed package and reports whether any has exactly this name; the loop does not
   * stop at a match, so cost grows with the number of installed packages.
   */
  private boolean getInstalledFromSystem(Context context, String packageName)
  {
    PackageManager packageManager = context.getPackageManager();
    boolean installed = false;
    Iterator iterator = packageManager.getInstalledPackages(PackageManager.GET_SIGNATURES).iterator();
    while (iterator.hasNext())
      if (((PackageInfo)iterator.next()).packageName.equals(packageName))
      {
        installed = true;
      }
    return installed;
  }

  /**
   * Parses the archive without installing it; returns null when the file cannot be parsed or has
   * no application info.
   */
  private String getPackageNameFromAPK(Context context, String apkPath)
  {
    PackageManager packageManager = context.getPackageManager();
    PackageInfo packageInfo = packageManager.getPackageArchiveInfo(apkPath, PackageManager.GET_GIDS);
    String packageName = null;
    if (packageInfo != null)
    {
      ApplicationInfo applicationInfo = packageInfo.applicationInfo;
      packageName = null;
      if (applicationInfo != null)
        packageName = packageInfo.packageName;
    }
    return packageName;
  }

  /**
   * Creates the single instance on the first call; later calls return the same object and its
   * caches.
   */
  public static ApkUtil getSelf()
  {
    if (mySelf == null)
      mySelf = new ApkUtil();
    return mySelf;
  }

  /**
   * Returns null when the archive cannot be parsed, lacks application info, declares no icon, or
   * the icon resource is not found.
   */
  private Drawable getThumbFromAPK(Context context, String apkPath)
  {
    PackageManager packageManager = context.getPackageManager();
    PackageInfo packageInfo = packageManager.getPackageArchiveInfo(apkPath, PackageManager.GET_GIDS);
    Drawable drawable = null;
    if (packageInfo != null)
    {
      ApplicationInfo applicationInfo = packageInfo.applicationInfo;
      drawable = null;
      if (applicationInfo != null)
      {
        // Load the APK's resources through a separate AssetManager to read its icon
        AssetManager assetManager = createNewAssetManager();
        AddAssetPath(assetManager, apkPath);
        DisplayMetrics metrics = new DisplayMetrics();
        metrics.setToDefaults();
        Resources resources = new Resources(assetManager, metrics, context.getResources().getConfiguration());
        int icon;
        drawable = null;
        if (resources != null)
        {
          icon = packageInfo.applicationInfo.icon;
          drawable = null;
          // A resource id of 0 means no icon is declared, so no lookup is attempted.
          if (icon > 0)
          {
            try
            {
              drawable = resources.getDrawable(packageInfo.applicationInfo.icon);
              return drawable;
            } 
            catch (Resources.NotFoundException e)
            {
              e.printStackTrace();
            }
          }
        }
      }
    }
    return drawable;
  }

  /**
   * Creates empty caches and resolves addAssetPath once, so every later icon load reuses the same
   * Method object.
   */
  private void initParse()
  {
    this.mNames = new HashMap();
    this.mInstalled = new HashMap();
    this.mThumbs = new HashMap();
    this.mAddAssetPathMethod = getAddAssetPathMethod(AssetManager.class);
  }

  /**
   * Moves a cached installed flag from the old package name to the new one; nothing happens when
   * the old name was never cached.
   */
  private void updateFileNameInInstallCache(String oldKey, String newKey)
  {
    if (this.mInstalled.containsKey(oldKey))
    {
      Boolean installed = this.mInstalled.get(oldKey);
      this.mInstalled.remove(oldKey);
      this.mInstalled.put(newKey, installed);
    }
  }

  private void updateFileNameInPackageCache(String oldPath, String newPath)
  {
    if (this.mNames.containsKey(oldPath))
    {
      String packageName = this.mNames.get(oldPath);
      this.mNames.remove(oldPath);
      this.mNames.put(newPath, packageName);
    }
  }

  public void clearAllInfo()
  {
    this.mNames.clear();
    this.mInstalled.clear();
    this.mThumbs.clear();
  }

  /**
   * Serves the icon from the soft cache while its referent is alive; otherwise reloads it from the
   * archive and caches it. A null icon is not cached, so an APK without a loadable icon is
   * re-parsed on every call.
   */
  public Drawable getApkThumb(Context context, String apkPath)
  {
    SoftReference reference = this.mThumbs.get(apkPath);
    Drawable drawable;
    if ((reference != null) && (reference.get() != null))
    {
      drawable = (Drawable)reference.get();
    }
    else
    {
      Drawable thumb = getThumbFromAPK(context, apkPath);
      drawable = null;
      if (thumb != null)
      {
        reference = new SoftReference(thumb);
        this.mThumbs.put(apkPath, reference);
        drawable = thumb;
      }
    }
    return drawable;
  }

  /**
   * Same pattern as getApkThumb but with a strong cache: a failed parse stores nothing and is
   * retried on the next call.
   */
  public String getPackageName(Context context, String apkPath)
  {
    String packageName = this.mNames.get(apkPath);
    if (packageName == null)
    {
      packageName = getPackageNameFromAPK(context, apkPath);
      if (packageName != null)
        this.mNames.put(apkPath, packageName);
    }
    return packageName;
  }

  /**
   * With refresh true or no cached entry, scans installed packages and stores the answer;
   * otherwise answers from the cache. For example, after an APK is installed, a cached false stays
   * until a call passes refresh true.
   */
  public boolean isInstalled(Context context, String packageName, boolean refresh)
  {
    boolean installed;
    if ((refresh) || (!this.mInstalled.containsKey(packageName)))
    {
      installed = getInstalledFromSystem(context, packageName);
      this.mInstalled.put(packageName, Boolean.valueOf(installed));
    }
    else
    {
      installed = this.mInstalled.get(packageName).booleanValue();
    }
    return installed;
  }

  /**
   * Drops the installed flag only for the package name cached under this path, then the path's
   * name and icon entries. If no name was cached for the path, any installed flag for that package
   * stays.
   */
  public void remove(String apkPath)
  {
    if (this.mNames.containsKey(apkPath))
    {
      String packageName = this.mNames.get(apkPath);
      if (this.mInstalled.containsKey(packageName))
        this.mInstalled.remove(packageName);
      this.mNames.remove(apkPath);
    }
    if (this.mThumbs.containsKey(apkPath))
      this.mThumbs.remove(apkPath);
  }

  /**
   * Requires both paths to be non-null; the package names are passed on unchecked.
   */
  public void updateWhenRenameFile(String oldPath, String oldPackageName, String newPath, String newPackageName)
  {
    if ((oldPath != null) && (newPath != null))
    {
      updateFileNameInPackageCache(oldPath, newPath);
      updateFileNameInInstallCache(oldPackageName, newPackageName);
    }
  }
}
