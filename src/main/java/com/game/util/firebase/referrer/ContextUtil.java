/*
 * Keeps one referrer string in a private SharedPreferences file, taking an application Context
 * lazily from Unity's current activity. Reads, writes and checks all go through getSp, which
 * returns null while no context is available; reads then return the default, writes are dropped
 * and checks report false.
 */
package com.game.util.firebase.referrer;

import android.content.Context;
import android.content.SharedPreferences;

import com.unity3d.player.UnityPlayer;

public class ContextUtil {
  private static final String DB_NAME = "db_referrer_config";
  private static final String KEY_REFERRER = "firebase_referrer";
  private static Context sApplicationContext;

  /**
   * Caches the application context rather than the activity itself; when neither is available it
   * returns null, and later calls try again.
   */
  public static Context getContext() {
    if (sApplicationContext != null) {
      return sApplicationContext;
    } else if (UnityPlayer.currentActivity != null) {
      sApplicationContext = UnityPlayer.currentActivity.getApplicationContext();
    }
    return sApplicationContext;
  }

  private static SharedPreferences getSp() {
    Context context = getContext();
    if (context == null) {
      return null;
    }

    return context.getSharedPreferences(DB_NAME, Context.MODE_PRIVATE);
  }

  private static String getValue(String key, String defaultValue) {
    SharedPreferences sp = getSp();
    if (sp == null) {
      return defaultValue;
    }

    return sp.getString(key, defaultValue);
  }

  private static void setValue(String key, String value) {
    SharedPreferences sp = getSp();
    if (sp == null) {
      return;
    }

    // apply saves in the background and reports no failure.
    sp.edit().putString(key, value).apply();
  }

  public static boolean hadValue(String key) {
    SharedPreferences sp = getSp();
    if (sp == null) {
      return false;
    }

    return sp.contains(key);
  }

  /**
   * Only tests whether the key exists, so a stored empty string also counts as sent.
   */
  public static boolean isSendReferrer() {
    return hadValue(KEY_REFERRER);
  }

  public static String getReferrer() {
    return getValue(KEY_REFERRER, "");
  }

  public static void setReferrer(String referrer) {
    setValue(KEY_REFERRER, referrer);
  }
}
