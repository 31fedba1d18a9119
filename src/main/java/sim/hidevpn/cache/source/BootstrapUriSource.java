/*
 * UrlUriSource tried second by UriCache; getUrl supplies the address.
 */
package sim.hidevpn.cache.source;

public class BootstrapUriSource extends UrlUriSource {

    @Override
    String getUrl() {
        return "";
    }
}
