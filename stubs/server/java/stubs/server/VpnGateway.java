/*
 * Stand-in for the VPN servers' OpenVPN port: it carries no traffic. The OpenVPN stand-in
 * (stubs/openvpn) sends one line, "HELLO cert <base64 PKCS#12>" or "HELLO key <base64 static key>";
 * the gateway asks ApiServer whose credential it is and answers one line, "PUSH_REPLY,ifconfig
 * <ip> <netmask>,route <net> <mask>,dhcp-option DNS <ip>" or "AUTH_FAILED,<reason>". While an
 * accepted connection stays open, ApiServer holds a VPN session of that account on that address.
 */
package stubs.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class VpnGateway {
    private final ApiServer server;
    private final List<ServerSocket> listeners = new ArrayList<>();
    private final Set<Socket> connections = ConcurrentHashMap.newKeySet();
    private final AtomicInteger clients = new AtomicInteger();
    private int port;

    private VpnGateway(ApiServer server, int port) {
        this.server = server;
        this.port = port;
    }

    /**
     * Listens on port (0 picks a free one) of each address, e.g. the servers' 127.0.0.x addresses;
     * getPort() tells the port in use.
     */
    public static VpnGateway start(ApiServer server, Collection<String> addresses, int port) throws IOException {
        VpnGateway gateway = new VpnGateway(server, port);
        try {
            for (String address : addresses) {
                ServerSocket listener = new ServerSocket();
                gateway.listeners.add(listener);
                listener.bind(new InetSocketAddress(address, gateway.port));
                gateway.port = listener.getLocalPort();
                daemon("vpn-gateway " + address, () -> gateway.accept(listener, address));
            }
        } catch (IOException e) {
            gateway.stop();
            throw e;
        }
        return gateway;
    }

    public int getPort() {
        return port;
    }

    /** Closes the listeners and drops every connection, as a server going away does. */
    public void stop() {
        for (ServerSocket listener : listeners) {
            close(listener);
        }
        for (Socket connection : connections) {
            close(connection);
        }
    }

    private static void daemon(String name, Runnable body) {
        Thread t = new Thread(body, name);
        t.setDaemon(true);
        t.start();
    }

    private static void close(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    private void accept(ServerSocket listener, String address) {
        while (!listener.isClosed()) {
            try {
                Socket connection = listener.accept();
                connections.add(connection);
                daemon("vpn-session " + address, () -> serve(connection, address));
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void serve(Socket connection, String address) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.US_ASCII));
            String line = in.readLine();
            String[] hello = line == null ? new String[0] : line.split(" ");
            String account = null;
            String reason = "unknown credential";
            if (hello.length == 3 && hello[0].equals("HELLO")) {
                try {
                    account = server.accountOfCredential(hello[1], Base64.getDecoder().decode(hello[2]));
                } catch (IllegalStateException e) {
                    // a credential of this server that is not valid now, e.g. "certificate is not yet valid"
                    reason = e.getMessage();
                } catch (IllegalArgumentException e) {
                    // not base64: unknown
                }
            }
            if (account == null) {
                connection.getOutputStream().write(("AUTH_FAILED," + reason + "\n").getBytes(StandardCharsets.US_ASCII));
                return;
            }
            int host = clients.getAndIncrement() % 253 + 2;
            String reply = "PUSH_REPLY,ifconfig 10.8.0." + host + " 255.255.255.0,route 0.0.0.0 0.0.0.0,dhcp-option DNS 10.8.0.1\n";
            server.vpnSession(account, address, true);
            try {
                connection.getOutputStream().write(reply.getBytes(StandardCharsets.US_ASCII));
                while (in.read() >= 0) {
                    // the session lasts until the client closes the link
                }
            } catch (IOException e) {
                // dropped
            } finally {
                server.vpnSession(account, address, false);
            }
        } catch (IOException e) {
            // the client went away during the handshake
        } finally {
            connections.remove(connection);
            close(connection);
        }
    }
}
