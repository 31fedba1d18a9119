package sim.hidevpn.connection;

import java.util.ArrayList;

import sim.hidevpn.api.RequestTag;
import sim.hidevpn.connection.model.ConfigData;
import sim.hidevpn.connection.model.ServerLocation;
import sim.hidevpn.connection.model.TrafficInfo;

/**
 * Results of API requests. The instance also serves as the request tag passed to the API client.
 * ConnectionManager stores the first two onServersInfo strings as server host and config.
 */
public interface ConnectionCallback extends RequestTag {
    void onRequestStarted();
    void onError(int messageResId);
    void onWarning(int code);
    void onFailure(int code);
    void onTimeUpdate(String info, int time, int extra);
    void onTimeRequestFailed();
    void onTimeRefreshRequired();
    void onServersInfo(final String path, final String config,
                       final ArrayList<ServerLocation> servers, final ArrayList<ServerLocation> services);
    void onAuthResult(String nick, String token, boolean isActive, String message);
    void onHosts(String primaryHost, ArrayList<String> hosts);
    void onServers(ArrayList<TrafficInfo> profiles);
    void onConfigInfo(final ConfigData data);
    void onAdMobResult(final boolean isNotEmpty);
    void onCertInfo(final byte[] archive);
    void onReload();
    void onAuthorized();
    void onAuthMessage(String message);
    void onClearServers();
    void onClearAll();
    void cancel();
}
