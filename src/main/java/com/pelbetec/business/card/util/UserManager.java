/*
 * A lazily created singleton caches the User that Gson parses from the "user" preferences entry.
 * getCurUser reads preferences only while the cache is null, save sets both the cache and the
 * JSON, and logout clears both.
 */
package com.pelbetec.business.card.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.pelbetec.business.card.App;
import com.pelbetec.business.card.loginAndVip.model.User;

/**
 * The logged-in user, kept in SharedPreferences.
 */
public class UserManager {
    private static final String KEY_USER = "user";
    private static UserManager instance;

    private final Gson gson = new Gson();
    private User user;

    public static synchronized UserManager getInstance() {
        if (instance == null) {
            instance = new UserManager();
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return App.getContext().getSharedPreferences("user", Context.MODE_PRIVATE);
    }

    public User getCurUser() {
        if (user == null) {
            // With nothing stored, the cache stays null, so each call reads preferences again
            // until save runs.
            String json = prefs().getString(KEY_USER, null);
            if (json != null) {
                user = gson.fromJson(json, User.class);
            }
        }
        return user;
    }

    public boolean isLoggedIn() {
        return getCurUser() != null;
    }

    public boolean isVip() {
        User u = getCurUser();
        return u != null && u.getIsVip() == 1;
    }

    public void save(User user) {
        this.user = user;
        // The cache is set before the write is applied, so getCurUser returns the new user at
        // once.
        prefs().edit().putString(KEY_USER, gson.toJson(user)).apply();
    }

    public void logout() {
        user = null;
        prefs().edit().remove(KEY_USER).apply();
    }
}
