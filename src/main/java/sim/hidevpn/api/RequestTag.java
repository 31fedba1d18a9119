/*
 * Marker type with no methods, used to tag a request.
 */
package sim.hidevpn.api;

public interface RequestTag {
}
