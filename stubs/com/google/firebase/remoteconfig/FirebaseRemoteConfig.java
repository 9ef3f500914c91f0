// Stand-in for Firebase Remote Config (firebase-config, not served): no network; fetch completes at once with
// nothing new, so every value answers from the in-app defaults given to setDefaults ("", 0 and false without one).
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();

    private final Map<String, Object> defaults = new HashMap<>();

    public static FirebaseRemoteConfig getInstance() {
        return instance;
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
    }

    public void setDefaults(Map<String, Object> defaultsMap) {
        defaults.putAll(defaultsMap);
    }

    public Task<Void> fetch(long cacheExpirationSeconds) {
        return Tasks.forResult(null);
    }

    public boolean activateFetched() {
        return false;
    }

    public String getString(String key) {
        return defaults.containsKey(key) ? String.valueOf(defaults.get(key)) : "";
    }

    public long getLong(String key) {
        return defaults.containsKey(key) ? Long.parseLong(getString(key)) : 0L;
    }

    public boolean getBoolean(String key) {
        return Boolean.parseBoolean(getString(key));
    }
}
