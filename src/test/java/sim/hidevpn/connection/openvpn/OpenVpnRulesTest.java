/*
 * Checks three parsing rules the OpenVPN connection depends on. Route turns a netmask into a
 * prefix length. OpenVpnProcess reads the output lines of the executable at the app's binary path
 * and maps some of them to callbacks. ManagementThread connects to a Unix socket, turns management
 * lines into callbacks and writes replies. The callbacks record their names in one shared list,
 * which each test compares with the expected order.
 */
package sim.hidevpn.connection.openvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.InputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sim.hidevpn.connection.OpenVpnConnection;

/** The rules the connection rests on: netmasks, OpenVPN's output lines, its management lines. */
@RunWith(RobolectricTestRunner.class)
public class OpenVpnRulesTest {
    /**
     * Callbacks run on the process and management threads, so additions go through call() under
     * the list's lock.
     */
    private final List<String> calls = new ArrayList<>();

    private void call(String name) {
        synchronized (calls) {
            calls.add(name);
        }
    }

    @Test
    public void routeNetmasks() {
        assertEquals(24, new Route("10.8.0.0", "255.255.255.0").prefixLength);
        // A zero mask is the default route, with prefix 0.
        assertEquals(0, new Route("0.0.0.0", "0.0.0.0").prefixLength);
        assertEquals(32, new Route("10.8.0.1", "255.255.255.255").prefixLength);
        // not a netmask (the peer address of a net30 ifconfig): taken as /32
        assertEquals(32, new Route("10.9.0.6", "10.9.0.5").prefixLength);
        // A mask whose one bits are not contiguous is also taken as /32.
        assertEquals(32, new Route("10.0.0.0", "255.0.255.0").prefixLength);
        Route route = new Route("172.16.5.4", "255.240.0.0");
        assertTrue(route.applyNetmask());
        assertEquals("172.16.0.0/12", route.toString());
        assertFalse(new Route("10.0.0.0", "255.0.0.0").applyNetmask());
    }

    @Test
    public void outputLinesReachTheirCallbacks() throws Exception {
        File binary = new File(OpenVpnConnection.getBinaryPath(RuntimeEnvironment.getApplication()));
        // The shell script written to the binary path prints fixed OpenVPN lines and exits, so the
        // test controls every line the process reads.
        Files.write(binary.toPath(), ("#!/bin/sh\n"
                + "echo 'TLS Error: TLS key negotiation failed to occur within 60 seconds'\n"
                + "echo 'Authenticate/Decrypt packet error: packet HMAC authentication failed'\n"
                + "echo 'VERIFY ERROR: depth=0, error=certificate is not yet valid: CN=x'\n"
                + "echo 'Options error: syntax error in x.ovpn:3: foo'\n"
                + "echo 'Initialization Sequence Completed'\n").getBytes(StandardCharsets.US_ASCII));
        assertTrue(binary.setExecutable(true));
        OpenVpnProcess process = new OpenVpnProcess(RuntimeEnvironment.getApplication(), new OpenVpnProcess.ProcessCallbacks() {
            public void onProcessExit() {
                call("exit");
            }

            public void onAuthFailure() {
                call("auth");
            }

            public void onCertNotYetValid() {
                call("cert");
            }

            public void onConfigError() {
                call("config");
            }
        });
        process.start();
        // Waits up to 20 s for the process thread to end after the script exits.
        process.join(20000);
        // The lines map as follows: TLS negotiation failure and HMAC failure both to auth, a
        // not-yet-valid certificate to cert, and an options error to config. The completed line
        // fires nothing, and exit comes last, once output ends.
        assertEquals(Arrays.asList("auth", "auth", "cert", "config", "exit"), calls);
    }

    @Test
    public void managementLinesAreParsedAndAnswered() throws Exception {
        // The socket path sits in a fresh temp directory, so binding cannot collide with a
        // leftover file.
        String path = Files.createTempDirectory("mgmt").resolve("s").toString();
        ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(path));
        // The thread connects to the path as a client, which is why the test accepts on it right
        // after start.
        ManagementThread thread = new ManagementThread(new ManagementThread.ManagementCallbacks() {
            public void onFatalError() {
                call("fatal");
            }

            public void onStateChange(String state) {
                call("state " + state);
            }

            public void setMtu(int mtu) {
                call("mtu " + mtu);
            }

            public void setAddress(String local, String prefixLength, String extra) {
                call("address " + local + " " + prefixLength + " " + extra);
            }

            public void addRoute(String network, String netmask) {
                call("route " + network + " " + netmask);
            }

            public void protectFd(int fd) {
                call("protect");
            }

            public ParcelFileDescriptor createTunDevice() {
                return null;
            }

            public String persistTunAction() {
                return "NOACTION";
            }

            public void addDnsServer(String server) {
                call("dns " + server);
            }

            public void addDnsDomain(String domain) {
                call("domain " + domain);
            }
        }, path);
        thread.start();
        SocketChannel peer = server.accept();
        // One batch covers each message kind; the unknown SOMETHING request and the bare SUCCESS
        // line test what is ignored.
        peer.write(ByteBuffer.wrap((">INFO:OpenVPN Management Interface Version 1\r\n"
                + ">HOLD:Waiting for hold release:0\r\n"
                + ">STATE:1700000000,WAIT,,,\r\n"
                + ">NEED-OK:Need 'IFCONFIG' confirmation MSG:10.8.0.6 10.8.0.5 1500 net30\r\n"
                + ">NEED-OK:Need 'ROUTE' confirmation MSG:0.0.0.0 0.0.0.0\r\n"
                + ">NEED-OK:Need 'DNSSERVER' confirmation MSG:10.8.0.1\r\n"
                + ">NEED-OK:Need 'DNSDOMAIN' confirmation MSG:vpn.test\r\n"
                + ">NEED-OK:Need 'PERSIST_TUN_ACTION' confirmation MSG:tun\r\n"
                + ">NEED-OK:Need 'SOMETHING' confirmation MSG:x\r\n"
                + "SUCCESS: needok command succeeded\r\n"
                + ">STATE:1700000001,CONNECTED,SUCCESS,10.8.0.6,127.0.0.2\r\n"
                + ">FATAL:gone\r\n").getBytes(StandardCharsets.US_ASCII)));
        long end = System.currentTimeMillis() + 20000;
        // Polls every 20 ms, for up to 20 s, until the FATAL line (the last one written) reaches
        // its callback.
        while (!calls.contains("fatal") && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // OpenVPN closes the management socket: the thread ends
        peer.shutdownOutput();
        thread.join(5000);
        assertFalse(thread.isAlive());
        thread.shutdown();
        InputStream replies = Channels.newInputStream(peer);
        // Replies come only where one is needed. Hold release and state on come first. Each known
        // NEED-OK gets ok, except PERSIST_TUN_ACTION, which carries persistTunAction's NOACTION.
        // SOMETHING gets no reply.
        assertEquals("hold release\nstate on\n"
                + "needok 'IFCONFIG' ok\nneedok 'ROUTE' ok\nneedok 'DNSSERVER' ok\nneedok 'DNSDOMAIN' ok\n"
                + "needok 'PERSIST_TUN_ACTION' NOACTION\n", new String(replies.readAllBytes(), StandardCharsets.US_ASCII));
        assertEquals(Arrays.asList("state WAIT", "mtu 1500", "address 10.8.0.6 10.8.0.5 net30", "route 0.0.0.0 0.0.0.0",
                "dns 10.8.0.1", "domain vpn.test", "state CONNECTED", "fatal"), calls);
        server.close();
    }
}
