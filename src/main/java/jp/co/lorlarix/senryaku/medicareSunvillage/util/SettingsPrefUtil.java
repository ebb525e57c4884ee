package jp.co.lorlarix.senryaku.medicareSunvillage.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * SettingsPrefUtil.java
 * 設定情報（SharedPreferences）の読み書き
 */
public class SettingsPrefUtil {

    private static final String KEY_URL = "url";
    /**
     * 履歴／キャッシュ削除フラグ "history,cache"（"1" = 削除）
     */
    private static final String KEY_CACHE_CLEAR = "cache_clear";

    /**
     * getUrl(Context context)
     *
     * @param context context
     * @return URL または ID（未設定時は ""）
     */
    public static String getUrl(Context context) {
        return getPreferences(context).getString(KEY_URL, "");
    }

    /**
     * setUrl(Context context, String url)
     *
     * @param context context
     * @param url     URL または ID
     */
    public static void setUrl(Context context, String url) {
        getPreferences(context).edit().putString(KEY_URL, url).apply();
    }

    /**
     * getCacheClear(Context context)
     *
     * @param context context
     * @return 履歴／キャッシュ削除フラグ（未設定時は ""）
     */
    public static String getCacheClear(Context context) {
        return getPreferences(context).getString(KEY_CACHE_CLEAR, "");
    }

    /**
     * setCacheClear(Context context, String cacheClear)
     *
     * @param context    context
     * @param cacheClear 履歴／キャッシュ削除フラグ
     */
    public static void setCacheClear(Context context, String cacheClear) {
        getPreferences(context).edit().putString(KEY_CACHE_CLEAR, cacheClear).apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
