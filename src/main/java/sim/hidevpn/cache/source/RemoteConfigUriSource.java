/*
 * Reads a JSON list of uris from Firebase Remote Config and gives up after a timeout. fetch posts
 * a delayed failure on the main looper and starts a Remote Config fetch. Whichever finishes first
 * claims the AtomicBoolean and answers the callback, so only one result is delivered. On success
 * the fetched values are activated and the string parameter goes to parseUris.
 */
package sim.hidevpn.cache.source;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicBoolean;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public class RemoteConfigUriSource extends BaseUriSource {
    private static final String TAG = RemoteConfigUriSource.class.getSimpleName();

    private final FirebaseRemoteConfig remoteConfig;
    private final Handler handler;

    public RemoteConfigUriSource() {
        remoteConfig = FirebaseRemoteConfig.getInstance();
        // The main looper makes the timeout run on the main thread whatever thread calls fetch.
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void fetch(final Callback callback) {
        // Only the first of the timeout and the completion reaches the callback.
        final AtomicBoolean answered = new AtomicBoolean();
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                if (answered.compareAndSet(false, true)) {
                    callback.onFailure();
                }
            }
        };
        // Handler delays are in milliseconds, so the fetch gets five seconds.
        handler.postDelayed(r, 5000);

        long cacheExpiration = 3600 * 12; // 12 hours in seconds.
        // Values cached within the 43200-second expiration may be returned without a network round
        // trip.
        remoteConfig.fetch(cacheExpiration)
                .addOnCompleteListener(new OnCompleteListener<Void>() {

                    @Override
                    public void onComplete(Task<Void> task) {
                        // Removing the timeout is harmless if it already ran; the compareAndSet
                        // below then drops this late result.
                        handler.removeCallbacks(r);
                        if (!answered.compareAndSet(false, true)) {
                            return;
                        }
                        if (task.isSuccessful()) {
                            // Activation makes the fetched values visible to getString.
                            remoteConfig.activateFetched();
                            final String json = remoteConfig.getString("");
                            parseUris(json, callback);
                        } else {
                            callback.onFailure();
                        }
                    }
                });
    }
}
