/*
 * Common contract for VPN backends: connect takes backend-specific params, and status changes
 * arrive through StateListener.
 */
package sim.hidevpn.connection;

import sim.hidevpn.connection.ConnectionManager.ConnectionStatus;

public interface VpnConnection {

    void disconnect();
    void connect(ConnectionParams params);

    interface ConnectionParams {

    }

    interface StateListener {
        void onStateChanged(ConnectionStatus status);
    }
}
