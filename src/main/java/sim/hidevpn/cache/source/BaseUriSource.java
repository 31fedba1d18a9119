/*
 * Shared parsing for sources that deliver a JSON array of url strings, each becoming a Uri rated
 * 0. Any exception, such as malformed text, reports onFailure, and no partial list is passed on.
 */
package sim.hidevpn.cache.source;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import sim.hidevpn.cache.model.Uri;

abstract class BaseUriSource implements UriSource {

    protected void parseUris(String json, Callback callback) {
        try {
            final JSONArray list = new JSONArray(json);
            final int size = list.length();
            final List<Uri> uris = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                final String uri = list.getString(i);
                uris.add(new Uri(uri, 0));
            }
            callback.onSuccess(uris);
        } catch (Exception e) {
            callback.onFailure();
        }
    }
}
