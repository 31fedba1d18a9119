package sim.hidevpn.connection;

import java.util.ArrayList;

import sim.hidevpn.api.RequestTag;
import sim.hidevpn.connection.model.ConfigData;
import sim.hidevpn.connection.model.ServerLocation;
import sim.hidevpn.connection.model.TrafficInfo;

/**
 * Results of API requests. The instance also serves as the request tag passed to the API client.
 * ConnectionManager stores the first two onServersInfo strings as the connection username and password.
 */
public interface ConnectionCallback extends RequestTag {
    void onRequestStarted();
    void onError(int messageResId);
    void onWarning(int code);
    void onFailure(int code);
    void onTimeUpdate(String info, int time, int extra);
    void onTimeRequestFailed();
    void onTimeRefreshRequired();
    void onServersInfo(final String username, final String password,
                       final ArrayList<ServerLocation> countries, final ArrayList<ServerLocation> unavailableCountries);
    void onAuthResult(String countryCode, String city, boolean isActive, String ip);
    void onHosts(String currentIp, ArrayList<String> hosts);
    void onForwardings(ArrayList<TrafficInfo> forwardings);
    void onConfigInfo(final ConfigData data);
    void onAdMobResult(final boolean isNotEmpty);
    void onCertInfo(final byte[] archive);
    void onReload();
    void onAuthorized();
    void onAuthMessage(String ip);
    void onClearForwardings();
    void onClearAll();
    void cancel();
}
