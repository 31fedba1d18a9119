/*
 * Receives the outcome of probing a PrivateUri and also serves as a RequestTag.
 */
package sim.hidevpn.cache;

import sim.hidevpn.api.RequestTag;
import sim.hidevpn.cache.model.PrivateUri;

public interface UriCacheListener extends RequestTag {

    void onProbeSucceeded(PrivateUri uri);

    void onProbeFailed(PrivateUri uri);
}
