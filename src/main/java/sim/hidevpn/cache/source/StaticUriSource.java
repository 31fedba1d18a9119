/*
 * Supplies eight fixed HostUri entries, each rated 6 and built through HostUri.create. It answers
 * synchronously on the caller's thread and never calls onFailure, which suits its last place in
 * UriCache's order.
 */
package sim.hidevpn.cache.source;

import java.util.ArrayList;
import java.util.List;

import sim.hidevpn.cache.model.HostUri;
import sim.hidevpn.cache.model.Uri;

public class StaticUriSource implements UriSource {

    @Override
    public void fetch(Callback callback) {
        final List<Uri> uris = new ArrayList<>(8);
        uris.add(HostUri.create("", 6, ""));
        uris.add(HostUri.create("", 6, ""));
        uris.add(HostUri.create("", 6, ""));
        uris.add(HostUri.create("", 6, ""));
        uris.add(HostUri.create("", 6, ""));
        uris.add(HostUri.create("", 6, ""));
        uris.add(HostUri.create("", 6, ""));
        uris.add(HostUri.create("", 6, ""));
        callback.onSuccess(uris);
    }
}
