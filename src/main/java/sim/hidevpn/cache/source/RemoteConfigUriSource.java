package sim.hidevpn.cache.source;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public class RemoteConfigUriSource extends BaseUriSource {
    private static final String TAG = RemoteConfigUriSource.class.getSimpleName();

    private final FirebaseRemoteConfig remoteConfig;
    private final Handler handler;

    public RemoteConfigUriSource() {
        remoteConfig = FirebaseRemoteConfig.getInstance();
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void fetch(final Callback callback) {
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                callback.onFailure();
            }
        };
        handler.postDelayed(r, 5000);

        long cacheExpiration = 3600 * 12; // 12 hours in seconds.
        remoteConfig.fetch(cacheExpiration)
                .addOnCompleteListener(new OnCompleteListener<Void>() {

                    @Override
                    public void onComplete(Task<Void> task) {
                        handler.removeCallbacks(r);
                        if (task.isSuccessful()) {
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
