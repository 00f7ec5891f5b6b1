/*
 * Static helpers over the context's default SharedPreferences. Each write opens its own editor and
 * uses apply, so readers in this process see the value at once while the disk write happens in the
 * background.
 */
package com.valtavo.vpnlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Small key-value store over the app's default SharedPreferences.
 */
public class Saver {

  private static SharedPreferences prefs(Context context) {
    return PreferenceManager.getDefaultSharedPreferences(context);
  }

  public static void write(Context context, String key, String value) {
    prefs(context).edit().putString(key, value).apply();
  }

  public static void write(Context context, String key, boolean value) {
    prefs(context).edit().putBoolean(key, value).apply();
  }

  public static void write(Context context, String key, long value) {
    prefs(context).edit().putLong(key, value).apply();
  }

  /**
   * Returns defaultValue when the key is missing.
   */
  public static String readString(Context context, String key, String defaultValue) {
    return prefs(context).getString(key, defaultValue);
  }
}
