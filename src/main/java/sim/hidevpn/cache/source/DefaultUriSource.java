/*
 * UrlUriSource that UriCache tries first; getUrl supplies the address.
 */
package sim.hidevpn.cache.source;

public class DefaultUriSource extends UrlUriSource {

    @Override
    String getUrl() {
        return "";
    }
}
