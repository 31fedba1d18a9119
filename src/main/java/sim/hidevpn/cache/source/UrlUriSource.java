/*
 * Gets a JSON array of url strings through App.getApiClient().get from the address getUrl returns
 * and passes the body to parseUris. A request failure goes straight to onFailure.
 */
package sim.hidevpn.cache.source;

import sim.hidevpn.App;
import sim.hidevpn.api.ResponseListener;

abstract class UrlUriSource extends BaseUriSource {

    abstract String getUrl();

    @Override
    public void fetch(final Callback callback) {
        App.getApiClient().get(getUrl(), new ResponseListener() {

            @Override
            public void onFailure() {
                callback.onFailure();
            }

            @Override
            public void onSuccess(String data) {
                parseUris(data, callback);
            }
        });
    }
}
