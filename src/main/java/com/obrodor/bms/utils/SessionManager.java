/*
 * Wraps one private SharedPreferences file, named bms_session, behind typed getters and two
 * setters. Every screen builds its own instance, yet all of them read the same stored values.
 */
package com.obrodor.bms.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the session in SharedPreferences: the token sent as Authorization, the user and business
 * names, and the currency symbol put before every amount. Every getter returns "" when unset, the
 * currency "৳".
 */
public class SessionManager {

    private static final String PREF_NAME = "bms_session";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_BIZ_NAME = "biz_name";
    private static final String KEY_CURRENCY = "currency";

    private final SharedPreferences prefs;

    public SessionManager(Context ctx) {
        // Every instance opens the same named file, so a value saved through one instance is seen
        // by the getters of any other.
        prefs = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public String getToken() {
        return prefs.getString(KEY_TOKEN, "");
    }

    public String getUserName() {
        return prefs.getString(KEY_USER_NAME, "");
    }

    public String getBizName() {
        return prefs.getString(KEY_BIZ_NAME, "");
    }

    public String getCurrency() {
        return prefs.getString(KEY_CURRENCY, "৳");
    }

    public void saveBizName(String name) {
        // apply changes the in-memory values at once and writes them to disk in the background.
        prefs.edit().putString(KEY_BIZ_NAME, name).apply();
    }

    public void saveCurrency(String currency) {
        prefs.edit().putString(KEY_CURRENCY, currency).apply();
    }
}
