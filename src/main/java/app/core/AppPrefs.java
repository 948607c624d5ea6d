/*
 * Stores the user's key, the flags and the last lecture in one private SharedPreferences file,
 * reached through the application context. Every getter and setter opens that file again. Writes
 * are applied asynchronously, but a read straight after a write already sees the new value.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.obvelio.realplayer.activity.ObvelioApplication;

/**
 * The app's stored settings: the user key, the logged-in, paid and unpack flags and the last
 * lecture. Read through the application context.
 */
public class AppPrefs {

    private static final String PREFS_NAME = "app_prefs";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_LOGGED_IN = "logged_in";
    private static final String KEY_UNZIPPED = "unzipped";
    private static final String KEY_PAID = "paid";
    private static final String KEY_CATEGORY_NO = "category_no";
    private static final String KEY_CLASS_NO = "class_no";
    private static final String KEY_LECTURE_NO = "lecture_no";
    private static final String KEY_LOGIN_ID_TEXT = "login_id_text";
    private static final String KEY_LOGIN_PUSH_TEXT = "login_push_text";
    private static final String KEY_LOGIN_USER_TEXT = "login_user_text";

    /**
     * Looked up on every call rather than cached, so the application context must exist before the
     * first read or write. MODE_PRIVATE keeps the file to this app.
     */
    private static SharedPreferences prefs() {
        return ObvelioApplication.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static void putString(String key, String value) {
        // apply() returns at once and writes to disk in the background; the in-memory copy is
        // updated before it returns.
        prefs().edit().putString(key, value).apply();
    }

    private static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    /** The user key the server issued at sign-in; null before any. */
    public static String getToken() {
        // The default is null rather than an empty string, so callers must handle the case where
        // no user has signed in yet.
        return prefs().getString(KEY_TOKEN, null);
    }

    public static void saveToken(String token) {
        putString(KEY_TOKEN, token);
    }

    public static boolean isLoggedIn() {
        // Reads false until setLoggedIn(true) has been stored.
        return prefs().getBoolean(KEY_LOGGED_IN, false);
    }

    public static void setLoggedIn(boolean loggedIn) {
        putBoolean(KEY_LOGGED_IN, loggedIn);
    }

    public static boolean isUnzipped() {
        return prefs().getBoolean(KEY_UNZIPPED, false);
    }

    public static void setUnzipped(boolean unzipped) {
        putBoolean(KEY_UNZIPPED, unzipped);
    }

    public static void setPaid(boolean paid) {
        putBoolean(KEY_PAID, paid);
    }

    public static String getCategoryNo() {
        // Unlike getToken, these lecture getters default to an empty string, never null.
        return prefs().getString(KEY_CATEGORY_NO, "");
    }

    public static void setCategoryNo(String categoryNo) {
        putString(KEY_CATEGORY_NO, categoryNo);
    }

    public static String getClassNo() {
        return prefs().getString(KEY_CLASS_NO, "");
    }

    public static void setClassNo(String classNo) {
        putString(KEY_CLASS_NO, classNo);
    }

    public static String getLectureNo() {
        return prefs().getString(KEY_LECTURE_NO, "");
    }

    public static void setLectureNo(String lectureNo) {
        putString(KEY_LECTURE_NO, lectureNo);
    }

    public static void setLoginIdText(String text) {
        putString(KEY_LOGIN_ID_TEXT, text);
    }

    public static void setLoginPushText(String text) {
        putString(KEY_LOGIN_PUSH_TEXT, text);
    }

    public static void setLoginUserText(String text) {
        putString(KEY_LOGIN_USER_TEXT, text);
    }
}
