/*
 * Lets `App` find replacement auth and connection managers by type. It scans a static list of
 * objects and returns the first one that is an instance of the requested class. Each typed getter
 * returns null when nothing matches, and `App` then falls back to its own lazily built manager.
 */
package sim.hidevpn;

import java.util.ArrayList;
import java.util.List;

import sim.hidevpn.auth.AuthManager;
import sim.hidevpn.connection.ConnectionManager;

public final class ComponentRegistry {

    private static final String TAG = ComponentRegistry.class.getSimpleName();

    private static List<Object> instances = new ArrayList<>();

    private ComponentRegistry() {
    }

    /**
     * Matching uses `isInstance`, so a subclass instance also matches; list order decides which
     * one is returned when several match.
     */
    public static Object findInstance(Class type) {
        for (Object o : instances) {
            if (type.isInstance(o)) {
                return o;
            }
        }

        return null;
    }

    public static AuthManager getAuthService() {
        Object instance = findInstance(AuthManager.class);
        return instance != null ? (AuthManager) instance : null;
    }

    public static ConnectionManager getConnectionService() {
        Object instance = findInstance(ConnectionManager.class);
        return instance != null ? (ConnectionManager) instance : null;
    }
}
