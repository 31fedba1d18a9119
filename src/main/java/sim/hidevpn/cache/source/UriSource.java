/*
 * Asynchronous provider of uris that reports either a list or a failure through its Callback.
 */
package sim.hidevpn.cache.source;

import java.util.List;

import sim.hidevpn.cache.model.Uri;

public interface UriSource {

    void fetch(Callback callback);

    interface Callback {
        void onSuccess(List<Uri> v);

        void onFailure();
    }
}
