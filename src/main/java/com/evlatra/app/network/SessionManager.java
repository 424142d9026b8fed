package com.evlatra.app.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

/**
 * The signed-in user (or guest mode), kept in SharedPreferences. A session counts as a guest
 * unless a user signed in; a signed-in session with a token is logged in.
 */
public class SessionManager {
    private static final String PREFS = "evlatra_session";
    private final Context context;
    private final SharedPreferences prefs;

    public SessionManager(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void saveUser(String uid, String name, String email, String token, String plan) {
        prefs.edit()
                .putBoolean("guest", false)
                .putString("uid", uid)
                .putString("name", name)
                .putString("email", email)
                .putString("token", token)
                .putString("plan", plan)
                .apply();
    }

    public void setGuest() {
        prefs.edit().clear().putBoolean("guest", true).apply();
    }

    public void setName(String name) {
        prefs.edit().putString("name", name).apply();
    }

    public boolean isGuest() {
        return prefs.getBoolean("guest", true) || getUid().isEmpty();
    }

    public boolean isLoggedIn() {
        return !isGuest() && !getToken().isEmpty();
    }

    public void clear() {
        prefs.edit().clear().apply();
    }

    public String getUid() { return prefs.getString("uid", ""); }
    public String getName() { return prefs.getString("name", ""); }
    public String getEmail() { return prefs.getString("email", ""); }
    public String getToken() { return prefs.getString("token", ""); }
    public String getPlan() { return prefs.getString("plan", ""); }

    public String getDeviceId() {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id != null ? id : "";
    }

    public String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
