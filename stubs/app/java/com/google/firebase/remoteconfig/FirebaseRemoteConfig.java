// Stand-in for Firebase Remote Config, which is not served: compile-time and run-time replacement
// with the members the app calls. Its fetch fails, as a service that can't be reached.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /**
     * Never reaches a config service: the task fails at once.
     */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        return Tasks.forException(new IOException("Remote Config service is not reachable"));
    }

    /**
     * Nothing is ever fetched, so there is nothing to activate.
     */
    public boolean activateFetched() {
        return false;
    }

    /**
     * No value is ever activated: "" is Firebase's default for a missing key.
     */
    public String getString(String key) {
        return "";
    }
}
