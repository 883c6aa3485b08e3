/*
 * Changes the app's look by inflating layouts against resources taken from a separate skin package
 * file. loadSkin maps a skin name to a file under the app's files directory, copying it out of the
 * bundled assets first if needed. It then builds an Android context over that file through
 * reflection on hidden framework classes and wraps that context in a SkinManager. The wrapper's
 * cloned LayoutInflater is kept in static state, handed out by getLayoutInflater and pushed into
 * activity windows by setSkin. Context methods the wrapper doesn't override, such as getResources
 * and getAssets, reach the skin, and most others are sent to the host app.
 */
package com.ixvatra.utils;

import android.app.Activity;
import android.app.ActivityThread;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Window;

import com.ixvatra.pai.IxvatraPai;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Context handed to the skin inflater. Its base context is the one built over the skin package,
 * while the overrides below route files, preferences, services, broadcasts, permissions and the
 * class loader to the host app.
 */
public class SkinManager extends ContextWrapper {

  /**
   * Put before every skin name to form both the on-disk file name and the asset name, e.g. "blue"
   * becomes "vv2_blue".
   */
  private static final String FILENAME_PREFIX = "vv2_";

  /**
   * Most recently built wrapper. In the shown code it is only assigned by loadSkin and tested for
   * null there, so only the first successful load runs the cleanup.
   */
  private static SkinManager mInstance;
  /**
   * Name of the active skin, or null for the app's own resources. loadSkin stores it only after a
   * context was built, but setSkinName writes it directly.
   */
  private static String mSkinName = null;
  /**
   * Written by each constructor call and never cleared, so it stays null until the first
   * successful loadSkin and then holds the latest skin's inflater.
   */
  private static LayoutInflater mSkinInflater;

  /**
   * Cloning the app's inflater into this wrapper makes views inflated through it resolve resources
   * through the skin context. Writing the static field here is what puts a new skin into effect.
   */
  private SkinManager(Context ctx) {
    super(ctx);
    mSkinInflater = LayoutInflater.from(getSelfAppContext()).cloneInContext(this);
  }

  public static void setSkinName(String skinName) {
    mSkinName = skinName;
  }

  public static String getSkinName() {
    return mSkinName;
  }

  public static File getSkinDir() {
    // The app's own folder: other apps can't put or replace a package that gets loaded here.
    return new File(getSelfAppContext().getFilesDir(), "skin");
  }

  /**
   * A name starting with "vv" is logged and trips the assertion when assertions are enabled, then
   * still maps to a file. A null name maps to "vv2_null" through string concatenation.
   */
  public static File getSkinFile(String skinName) {
    if (null != skinName && skinName.startsWith("vv")) {
      Log.d("SkinManager", "getSkinFile error. name=" + skinName);
      assert false;
    }
    return new File(getSkinDir(), FILENAME_PREFIX + skinName);
  }

  /**
   * Null selects the app's own context. Otherwise the skin file is used if present or copied from
   * assets, and a context is built from it. If either step fails, context stays null and the
   * current skin, inflater and name are left unchanged.
   */
  public static void loadSkin(String skinName) {
    System.gc();

    Context context = null;

    if (skinName != null) {
      File skinFile = getSkinFile(skinName);

      // The || short-circuits, so assets are copied only when the file is missing.
      if (skinFile.exists() || dumpSkin(skinName)) {
        context = createContextFromApk(getSelfAppContext(), skinFile.getPath());
      }
    } else {
      context = getSelfAppContext();
    }

    if (context != null) {
      // Cleanup runs only while no wrapper has been built yet in this process, i.e. on the first
      // successful load.
      if (mInstance == null) {
        cleanOldSkins();
      }

      mInstance = new SkinManager(context);
      setSkinName(skinName);
    }
  }

  /**
   * Checks the extracted file first and then the bundled asset of the same name. For example,
   * "blue" looks for files/skin/vv2_blue and then for asset vv2_blue. A missing asset prints the
   * exception and returns false.
   */
  public static boolean isExistSkin(String skinName) {
    File skinFile = getSkinFile(skinName);
    if (skinFile.exists())
      return true;

    AssetManager am = getSelfAppContext().getAssets();
    InputStream isSkinFile = null;
    try {
      isSkinFile = am.open(skinFile.getName());
      return true;
    } catch (IOException e) {
      e.printStackTrace();
      return false;
    } finally {
      // Runs on both paths. The stream is opened only to test that the asset exists, and it is
      // null here when open threw.
      FileUtils.closeSilently(isSkinFile);
    }
  }

  /**
   * Copies the bundled asset into the skin directory, or returns true at once if the file already
   * exists.
   */
  private static boolean dumpSkin(String skinName) {
    File skinFile = getSkinFile(skinName);
    if (skinFile.exists())
      return true;

    // The skin directory may not exist yet on first use.
    skinFile.getParentFile().mkdirs();
    // The copy goes into a side file and is renamed only after the copy reports success. This
    // keeps an interrupted copy from being taken for a complete skin by the exists() checks.
    File skinFileTmp = new File(skinFile.getPath() + ".tmp");

    if (FileUtils.dumpAssetFile(getSelfAppContext(), skinFile.getName(), skinFileTmp)) {
      skinFileTmp.renameTo(skinFile);
      return true;
    }

    // Removes any partial copy left by a failed dump.
    skinFileTmp.delete();
    return false;
  }

  /**
   * Loads whatever name ConfigManager.readSkin returns. A null result restores the app's own
   * resources, as in loadSkin(String).
   */
  public static void loadSkin() {
    loadSkin(ConfigManager.readSkin());
  }

  /**
   * Falls back to the app's plain inflater until a wrapper has been built.
   */
  public static LayoutInflater getLayoutInflater() {
    if (mSkinInflater == null) {
      return LayoutInflater.from(getSelfAppContext());
    }

    return mSkinInflater;
  }

  /**
   * Replaces the inflater held in the window's private mLayoutInflater field, so layouts the
   * activity inflates afterwards go through the skin; views inflated before the call keep their
   * old resources. Does nothing before the first successful loadSkin. Any reflection failure is
   * printed and ignored.
   */
  public static void setSkin(Activity activity) {
    if (mSkinInflater != null) {
      try {
        Window w = activity.getWindow();
        // getDeclaredField searches only the window's concrete class, not its superclasses.
        Field mLayoutInflater = w.getClass().getDeclaredField("mLayoutInflater");
        mLayoutInflater.setAccessible(true);
        mLayoutInflater.set(w, mSkinInflater);
      } catch (SecurityException e) {
        e.printStackTrace();
      } catch (NoSuchFieldException e) {
        e.printStackTrace();
      } catch (IllegalArgumentException e) {
        e.printStackTrace();
      } catch (IllegalAccessException e) {
        e.printStackTrace();
      }

    }
  }

  /**
   * Clears both the older cache-based skin directory and the current files-based one, skipping the
   * second when the two paths are equal.
   */
  private static void cleanOldSkins() {
    final File skinDirOld = new File(getSelfAppContext().getCacheDir(), "skin");
    cleanOldSkins(skinDirOld);

    final File skinDirNew = getSkinDir();
    if (!skinDirNew.equals(skinDirOld)) {
      cleanOldSkins(skinDirNew);
    }
  }

  private static void cleanOldSkins(File skinDir) {
    // list() is used only to visit each entry. The filter deletes as it goes and always answers
    // false, so the returned array is empty and ignored. A missing directory makes list() return
    // null without calling the filter.
    skinDir.list(new FilenameFilter() {
      @Override
      public boolean accept(File dir, String filename) {
        // An entry is deleted when it lacks the vv2_ prefix or the .apk suffix, so only names
        // shaped like "vv2_x.apk" survive.
        if (!filename.startsWith(FILENAME_PREFIX) || !filename.endsWith(".apk")) {
          File file = new File(dir, filename);
          file.delete();
          if (ConfigManager.DEBUG)
            Log.d("SkinManager", "cleanOldSkins: delete " + file.getPath());
        }
        return false;
      }
    });
  }

  /**
   * Host application context from IxvatraPai. Every delegating override and every skin path in
   * this class goes through it.
   */
  private static Context getSelfAppContext() {
    return IxvatraPai.getContext();
  }

  /**
   * From here on, the overrides forward to the host context rather than the skin base context. The
   * package manager, content resolver, storage, databases, wallpaper, activity and service starts,
   * broadcasts and permission checks all act as the app itself.
   */
  @Override
  public PackageManager getPackageManager() {
    return getSelfAppContext().getPackageManager();
  }

  @Override
  public ContentResolver getContentResolver() {
    return getSelfAppContext().getContentResolver();
  }

  @Override
  public Looper getMainLooper() {
    return getSelfAppContext().getMainLooper();
  }

  @Override
  public Context getApplicationContext() {
    return getSelfAppContext().getApplicationContext();
  }

  /**
   * Returning the app's loader lets the inflater load view classes named in skin layouts from the
   * app's own code.
   */
  @Override
  public ClassLoader getClassLoader() {
    return getSelfAppContext().getClassLoader();
  }

  @Override
  public String getPackageCodePath() {
    return getSelfAppContext().getPackageCodePath();
  }

  @Override
  public SharedPreferences getSharedPreferences(String name, int mode) {
    return getSelfAppContext().getSharedPreferences(name, mode);
  }

  @Override
  public FileInputStream openFileInput(String name) throws FileNotFoundException {
    return getSelfAppContext().openFileInput(name);
  }

  @Override
  public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
    return getSelfAppContext().openFileOutput(name, mode);
  }

  @Override
  public boolean deleteFile(String name) {
    return getSelfAppContext().deleteFile(name);
  }

  @Override
  public File getFileStreamPath(String name) {
    return getSelfAppContext().getFileStreamPath(name);
  }

  @Override
  public String[] fileList() {
    return getSelfAppContext().fileList();
  }

  @Override
  public File getFilesDir() {
    return getSelfAppContext().getFilesDir();
  }

  @Override
  public File getExternalFilesDir(String type) {
    return getSelfAppContext().getExternalFilesDir(type);
  }

  @Override
  public File getCacheDir() {
    return getSelfAppContext().getCacheDir();
  }

  @Override
  public File getExternalCacheDir() {
    return getSelfAppContext().getExternalCacheDir();
  }

  @Override
  public File getDir(String name, int mode) {
    return getSelfAppContext().getDir(name, mode);
  }

  @Override
  public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
    return getSelfAppContext().openOrCreateDatabase(name, mode, factory);
  }

  @Override
  public boolean deleteDatabase(String name) {
    return getSelfAppContext().deleteDatabase(name);
  }

  @Override
  public File getDatabasePath(String name) {
    return getSelfAppContext().getDatabasePath(name);
  }

  @Override
  public String[] databaseList() {
    return getSelfAppContext().databaseList();
  }

  @Override
  public Drawable getWallpaper() {
    return getSelfAppContext().getWallpaper();
  }

  @Override
  public Drawable peekWallpaper() {
    return getSelfAppContext().peekWallpaper();
  }

  @Override
  public int getWallpaperDesiredMinimumWidth() {
    return getSelfAppContext().getWallpaperDesiredMinimumWidth();
  }

  @Override
  public int getWallpaperDesiredMinimumHeight() {
    return getSelfAppContext().getWallpaperDesiredMinimumHeight();
  }

  @Override
  public void setWallpaper(Bitmap bitmap) throws IOException {
    getSelfAppContext().setWallpaper(bitmap);
  }

  @Override
  public void setWallpaper(InputStream data) throws IOException {
    getSelfAppContext().setWallpaper(data);
  }

  @Override
  public void clearWallpaper() throws IOException {
    getSelfAppContext().clearWallpaper();
  }

  @Override
  public void startActivity(Intent intent) {
    getSelfAppContext().startActivity(intent);
  }

  @Override
  public void startIntentSender(IntentSender intent, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags) throws IntentSender.SendIntentException {
    getSelfAppContext().startIntentSender(intent, fillInIntent, flagsMask, flagsValues, extraFlags);
  }

  @Override
  public void sendBroadcast(Intent intent) {
    getSelfAppContext().sendBroadcast(intent);
  }

  @Override
  public void sendBroadcast(Intent intent, String receiverPermission) {
    getSelfAppContext().sendBroadcast(intent, receiverPermission);
  }

  @Override
  public void sendOrderedBroadcast(Intent intent, String receiverPermission) {
    getSelfAppContext().sendOrderedBroadcast(intent, receiverPermission);
  }

  @Override
  public void sendOrderedBroadcast(Intent intent, String receiverPermission, BroadcastReceiver resultReceiver, Handler scheduler, int initialCode, String initialData, Bundle initialExtras) {
    getSelfAppContext().sendOrderedBroadcast(intent, receiverPermission, resultReceiver, scheduler, initialCode, initialData, initialExtras);
  }

  @Override
  public void sendStickyBroadcast(Intent intent) {
    getSelfAppContext().sendStickyBroadcast(intent);
  }

  @Override
  public void sendStickyOrderedBroadcast(Intent intent, BroadcastReceiver resultReceiver, Handler scheduler, int initialCode, String initialData, Bundle initialExtras) {
    getSelfAppContext().sendStickyOrderedBroadcast(intent, resultReceiver, scheduler, initialCode, initialData, initialExtras);
  }

  @Override
  public void removeStickyBroadcast(Intent intent) {
    getSelfAppContext().removeStickyBroadcast(intent);
  }

  @Override
  public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
    return getSelfAppContext().registerReceiver(receiver, filter);
  }

  @Override
  public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, String broadcastPermission, Handler scheduler) {
    return getSelfAppContext().registerReceiver(receiver, filter, broadcastPermission, scheduler);
  }

  @Override
  public void unregisterReceiver(BroadcastReceiver receiver) {
    getSelfAppContext().unregisterReceiver(receiver);
  }

  @Override
  public ComponentName startService(Intent service) {
    return getSelfAppContext().startService(service);
  }

  @Override
  public boolean stopService(Intent name) {
    return getSelfAppContext().stopService(name);
  }

  @Override
  public boolean bindService(Intent service, ServiceConnection conn, int flags) {
    return getSelfAppContext().bindService(service, conn, flags);
  }

  @Override
  public void unbindService(ServiceConnection conn) {
    getSelfAppContext().unbindService(conn);
  }

  @Override
  public boolean startInstrumentation(ComponentName className, String profileFile, Bundle arguments) {
    return getSelfAppContext().startInstrumentation(className, profileFile, arguments);
  }

  /**
   * System services come from the app context, so LayoutInflater.from on this wrapper yields the
   * app's inflater. The skin inflater comes from cloneInContext, not from this lookup.
   */
  @Override
  public Object getSystemService(String name) {
    return getSelfAppContext().getSystemService(name);
  }

  @Override
  public int checkPermission(String permission, int pid, int uid) {
    return getSelfAppContext().checkPermission(permission, pid, uid);
  }

  @Override
  public int checkCallingPermission(String permission) {
    return getSelfAppContext().checkCallingPermission(permission);
  }

  @Override
  public int checkCallingOrSelfPermission(String permission) {
    return getSelfAppContext().checkCallingOrSelfPermission(permission);
  }

  @Override
  public void enforcePermission(String permission, int pid, int uid, String message) {
    getSelfAppContext().enforcePermission(permission, pid, uid, message);
  }

  @Override
  public void enforceCallingPermission(String permission, String message) {
    getSelfAppContext().enforceCallingPermission(permission, message);
  }

  @Override
  public void enforceCallingOrSelfPermission(String permission, String message) {
    getSelfAppContext().enforceCallingOrSelfPermission(permission, message);
  }

  @Override
  public void grantUriPermission(String toPackage, Uri uri, int modeFlags) {
    getSelfAppContext().grantUriPermission(toPackage, uri, modeFlags);
  }

  @Override
  public void revokeUriPermission(Uri uri, int modeFlags) {
    getSelfAppContext().revokeUriPermission(uri, modeFlags);
  }

  @Override
  public int checkUriPermission(Uri uri, int pid, int uid, int modeFlags) {
    return getSelfAppContext().checkUriPermission(uri, pid, uid, modeFlags);
  }

  @Override
  public int checkCallingUriPermission(Uri uri, int modeFlags) {
    return getSelfAppContext().checkCallingUriPermission(uri, modeFlags);
  }

  @Override
  public int checkCallingOrSelfUriPermission(Uri uri, int modeFlags) {
    return getSelfAppContext().checkCallingOrSelfUriPermission(uri, modeFlags);
  }

  @Override
  public int checkUriPermission(Uri uri, String readPermission, String writePermission, int pid, int uid, int modeFlags) {
    return getSelfAppContext().checkUriPermission(uri, readPermission, writePermission, pid, uid, modeFlags);
  }

  @Override
  public void enforceUriPermission(Uri uri, int pid, int uid, int modeFlags, String message) {
    getSelfAppContext().enforceUriPermission(uri, pid, uid, modeFlags, message);
  }

  @Override
  public void enforceCallingUriPermission(Uri uri, int modeFlags, String message) {
    getSelfAppContext().enforceCallingUriPermission(uri, modeFlags, message);
  }

  @Override
  public void enforceCallingOrSelfUriPermission(Uri uri, int modeFlags, String message) {
    getSelfAppContext().enforceCallingOrSelfUriPermission(uri, modeFlags, message);
  }

  @Override
  public void enforceUriPermission(Uri uri, String readPermission, String writePermission, int pid, int uid, int modeFlags, String message) {
    getSelfAppContext().enforceUriPermission(uri, readPermission, writePermission, pid, uid, modeFlags, message);
  }

  // unwraps a ContextWrapper to its base context
  private static Context getContextImp(Context ctx) {
    // Only one level is unwrapped, so a wrapper around another wrapper yields the inner wrapper.
    return ctx instanceof ContextWrapper ? ((ContextWrapper) ctx).getBaseContext() : ctx;
  }

  /**
   * Reads the private mMainThread field from the base context's concrete class. Returns null when
   * the field is missing or can't be read.
   */
  private static ActivityThread getMainThread(Context ctx) {

    try {
      ctx = getContextImp(ctx);
      Field mMainThreadField = ctx.getClass().getDeclaredField("mMainThread");
      mMainThreadField.setAccessible(true);
      return (ActivityThread) mMainThreadField.get(ctx);
    } catch (SecurityException e) {
      e.printStackTrace();
    } catch (NoSuchFieldException e) {
      e.printStackTrace();
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Parses the archive's manifest and points both source paths at the archive, so the framework
   * reads the package's code and resources from that file. It then asks ActivityThread's hidden
   * getPackageInfo for the loaded-package object. The result is typed Object because that class
   * isn't public. Returns null if the archive can't be parsed or the reflective call fails.
   */
  private static Object getPackageInfo(Context ctx, ActivityThread mainThread, String apkPath) {
    PackageManager pm = ctx.getPackageManager();
    // Flags of 0 request only the basic package fields, which include applicationInfo.
    PackageInfo packageInfo = pm.getPackageArchiveInfo(apkPath, 0); // flags

    if (packageInfo != null) {
      final String outerDir = apkPath;
      packageInfo.applicationInfo.publicSourceDir = outerDir;
      packageInfo.applicationInfo.sourceDir = outerDir;

      try {
        final Method getPackageInfoMethod = mainThread.getClass().getDeclaredMethod("getPackageInfo", new Class[]{ApplicationInfo.class, int.class});
        getPackageInfoMethod.setAccessible(true);
        return getPackageInfoMethod.invoke(mainThread, packageInfo.applicationInfo, 0);
      } catch (SecurityException e) {
        e.printStackTrace();
      } catch (NoSuchMethodException e) {
        e.printStackTrace();
      } catch (IllegalArgumentException e) {
        e.printStackTrace();
      } catch (IllegalAccessException e) {
        e.printStackTrace();
      } catch (InvocationTargetException e) {
        e.printStackTrace();
      }
    }

    return null;
  }

  /**
   * Calls the hidden setOuterContext on the given context. Failures are printed and ignored,
   * leaving the context without an outer context set.
   */
  private static void setOuterContext(Context ctx, Context outerCtx) {
    try {
      final Method setOuterContext = ctx.getClass().getDeclaredMethod("setOuterContext", Context.class);
      setOuterContext.setAccessible(true);
      setOuterContext.invoke(ctx, outerCtx);
    } catch (SecurityException e) {
      e.printStackTrace();
    } catch (NoSuchMethodException e) {
      e.printStackTrace();
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    } catch (InvocationTargetException e) {
      e.printStackTrace();
    }
  }

  /**
   * Looks up ContextImpl by name, then falls back to the base context's runtime class and then to
   * the older ApplicationContext name.
   */
  private static Class getContextImpClass(Context ctx) {
    Class clzContextImp;
    try {
      clzContextImp = Class.forName("android.app.ContextImpl");
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
      clzContextImp = getContextImp(ctx).getClass();
      if (clzContextImp == null)
        try {
          clzContextImp = Class.forName("android.app.ApplicationContext");
        } catch (ClassNotFoundException e1) {
          e1.printStackTrace();
        }
    }
    return clzContextImp;
  }

  /**
   * Builds a ContextImpl for the skin archive in this order: main thread, loaded-package object,
   * then a copy of the host's base context re-initialised with that package. Each prerequisite
   * returns null on failure, and loadSkin then keeps the current skin.
   */
  private static Context createContextFromApk(Context ctx, String apkPath) {
    Class clzContextImp = getContextImpClass(ctx);
    if (null == clzContextImp)
      return null;

    Context newContext = null;

    ActivityThread mainThread = getMainThread(ctx);
    if (mainThread == null)
      return null;

    Object packageInfo = getPackageInfo(ctx, mainThread, apkPath);
    if (packageInfo == null)
      return null;

    try {

      // The init lookup uses the runtime class of the package object, so that class must match the
      // declared parameter type exactly.
      final Method init = clzContextImp.getDeclaredMethod("init", new Class[]{packageInfo.getClass(), IBinder.class, ActivityThread.class, Resources.class});
      init.setAccessible(true);
      // getConstructor finds only public constructors. This one takes an existing ContextImpl to
      // copy from.
      final Constructor setCtx = clzContextImp.getConstructor(new Class[]{clzContextImp});
      setCtx.setAccessible(true);
      newContext = (Context) setCtx.newInstance(getContextImp(ctx));
      // The null argument fills the IBinder slot, and the host's Resources fills the last slot.
      init.invoke(newContext, packageInfo, null, mainThread, ctx.getResources());
      // Makes the new context report the host context as its outer context.
      setOuterContext(newContext, ctx);
      return newContext;
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    } catch (InstantiationException e) {
      e.printStackTrace();
    } catch (SecurityException e) {
      e.printStackTrace();
    } catch (NoSuchMethodException e) {
      e.printStackTrace();
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
    } catch (InvocationTargetException e) {
      e.printStackTrace();
    }

    return null;
  }

}
