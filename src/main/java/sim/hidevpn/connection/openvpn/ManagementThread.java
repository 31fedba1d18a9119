package sim.hidevpn.connection.openvpn;

import android.annotation.TargetApi;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.LinkedList;

import sim.hidevpn.connection.log.Log;
import sim.hidevpn.utils.IoUtils;
import sim.hidevpn.utils.StatefulThread;
import sim.hidevpn.utils.ThreadUtil;

/**
 * Reads, parses and responds to OpenVPN's management interface messages.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
class ManagementThread extends StatefulThread
{
    private static final String TAG = ManagementThread.class.getSimpleName();

    private final String socketName;

    private LinkedList<FileDescriptor> fdQueue;

    private LocalSocket socket;

    private final ManagementCallbacks callbacks;

    public ManagementThread(ManagementCallbacks callbacks, String socketName)
    {
        setName(TAG);
        this.callbacks = callbacks;
        this.socketName = socketName;
        fdQueue = new LinkedList<FileDescriptor>();
    }

    /**
     * Attempt to read one or more file descriptor from the socket.
     *
     * If any file descriptors were read they are added to
     * FileDescriptor fdQueue.
     *
     * @param socket the local socket.
     */
    private void receiveFileDescriptors(LocalSocket socket)
    {
        try
        {
            FileDescriptor[] fds = socket.getAncillaryFileDescriptors();

            if (fds != null)
            {
                Collections.addAll(fdQueue, fds);
            }
        }
        catch (IOException e)
        {
            Log.error(TAG, "Failed to read file descriptors from socket", e);
        }
    }

    /**
     * Retrieve the file descriptor or int from the FileDescriptor
     * object, pass it to protect() to put it outside the tunnel and
     * close it using native close().
     *
     * The integer is read through the hidden getInt$() method via reflection.
     *
     * @param fileDescriptor The file descriptor to protect with protect().
     */
    @SuppressWarnings("JavaReflectionMemberAccess")
    private void protectReceivedFd(FileDescriptor fileDescriptor)
    {
        try
        {
            Method m = FileDescriptor.class.getDeclaredMethod("getInt$");
            int fd = (Integer) m.invoke(fileDescriptor);

            // Protect must happen before the close, while the descriptor number is still valid in
            // this process.
            callbacks.protectFd(fd);
            // This closes only this process's copy of the descriptor received over the socket.
            NativeUtils.jniclose(fd);
        }
        catch (Exception e)
        {
            Log.error(TAG, "Failed to retrieve file descriptor from socket: " + fileDescriptor, e);
        }
    }

    /**
     * Parses a management interface command into a command and parameter.
     *
     * @param line the full command line received from the management port.
     */
    private void processLine(String line)
    {
        // Only lines of the form ">HEADER:rest" are dispatched. The split limit of 2 keeps any
        // later colons in the command, so ">STATE:1234,CONNECTED,SUCCESS" gives header "STATE" and
        // command "1234,CONNECTED,SUCCESS".
        if (line.startsWith(">") && line.contains(":"))
        {
            String[] parts = line.split(":", 2);
            String header = parts[0].substring(1);
            String command = parts[1];

            switch (header)
            {
                case "STATE":
                    handleState(command);
                    break;

                case "NEED-OK":
                    handleNeedOk(command);
                    break;

                case "INFO":
                    // informational messages are ignored
                    break;

                case "HOLD":
                    // Every HOLD is answered, so OpenVPN never stays paused waiting for a release.
                    holdRelease();
                    break;

                case "FATAL":
                    callbacks.onFatalError();
                    Log.error(TAG, "Management got fatal error: " + command);
                    break;

                default:
                    Log.warn(TAG, "Management received unknown command: " + header);
                    break;
            }
        }
        else if (line.startsWith("SUCCESS:"))
        {
            // command acknowledged, nothing more to do
        }
        else
        {
            Log.warn(TAG, "Management received unknown line: " + line);
        }
    }

    /**
     * Opens the TUN device in response to "NEEDOK OPENTUN" message.
     *
     * @param key the key for the needok command.
     * @param value the value of the subcommand. type of device: TUN or TAP.
     * @return true if TUN device was successfully opened, false if the type isn't TUN or an error occurred.
     */
    private boolean openTun(String key, String value)
    {
        boolean result = false;

        if (!value.equals("tun"))
        {
            Log.error("Device type %s requested, but only tun is possible with the Android API, sorry!", value);
        }
        else
        {
            ParcelFileDescriptor pfd = callbacks.createTunDevice();

            try
            {
                // Wrap the raw fd in a FileDescriptor so it can be sent over the socket
                int fd = pfd.getFd();
                FileDescriptor fdDup = new FileDescriptor();
                Method m = FileDescriptor.class.getDeclaredMethod("setInt$", Integer.TYPE);
                m.invoke(fdDup, fd);

                // The descriptor travels as ancillary data on the same write as the needok reply.
                // It must be set before sendCommand, and cleared afterwards so later commands do
                // not carry it again.
                socket.setFileDescriptorsForSend(new FileDescriptor[] { fdDup });
                sendCommand(String.format("needok '%s' ok\n", key));
                socket.setFileDescriptorsForSend(null);

                // Passing a descriptor over a Unix socket gives the receiver its own copy, so the
                // local one can be closed once sent.
                pfd.close();

                result = true;
            }
            catch (Exception e)
            {
                Log.error(TAG, "Failed to send file descriptor over socket", e);
                IoUtils.closeQuietly(pfd);
            }
        }

        return result;
    }

    /**
     * Sends a response to the needok message.
     *
     * @param command the needok message command to parse and respond to.
     */
    private void handleNeedOk(String command)
    {
        int firstQuoteIdx = command.indexOf('\'');
        String key = command.substring(firstQuoteIdx + 1, command.indexOf('\'', firstQuoteIdx + 1));
        String value = command.split(":", 2)[1];
        String answer = "ok";

        switch (key)
        {
            case "PROTECTFD":
                // This relies on receiveFileDescriptors having queued the descriptor before this
                // line is processed. Descriptors are consumed in arrival order, one per PROTECTFD
                // request.
                FileDescriptor fdToProtect = fdQueue.pollFirst();
                protectReceivedFd(fdToProtect);
                break;

            case "IFCONFIG":
                // The value must hold at least four space-separated fields: address, second
                // parameter, MTU and extra. Fewer fields, or a non-numeric MTU, throw here, and
                // nothing in this method catches that.
                String[] ifconfig = value.split(" ");
                int mtu = Integer.parseInt(ifconfig[2]);

                callbacks.setMtu(mtu);
                callbacks.setAddress(ifconfig[0], ifconfig[1], ifconfig[3]);
                break;

            case "ROUTE":
                String[] route = value.split(" ");
                callbacks.addRoute(route[0], route[1]);
                break;

            case "DNSSERVER":
                callbacks.addDnsServer(value);
                break;

            case "DNSDOMAIN":
                callbacks.addDnsDomain(value);
                break;

            case "PERSIST_TUN_ACTION":
                answer = callbacks.persistTunAction();
                break;

            case "OPENTUN":
                // On success openTun has already sent the reply with the descriptor attached.
                // Answering again would send a second needok for the same key.
                if (openTun(key, value))
                {
                    return; // do not send the response, already taken care of
                }
                else
                {
                    // A failed or non-tun open is answered with "cancel" rather than left
                    // unanswered.
                    answer = "cancel";
                }
                break;

            default:
                Log.warn(TAG, "Unknown needok command " + command);
                // Unknown keys get no reply at all.
                return;
        }

        sendCommand(String.format("needok '%s' %s\n", key, answer));
    }

    /**
     * Passes a state change notification to the callbacks.
     *
     * @param command the state command to parse and respond to.
     */
    private void handleState(String command)
    {
        String[] parts = command.split(",");

        // The state name is the second comma-separated field, e.g. "CONNECTED" from
        // "1234,CONNECTED,SUCCESS". At least one comma is required.
        callbacks.onStateChange(parts[1]);
    }

    /**
     * Connects the local socket to OpenVPN.
     *
     * @return the connected socket, or null if it could not connect.
     */
    private LocalSocket connectSocket()
    {
        LocalSocket ls = new LocalSocket();
        // The retry budget is 25 attempts, each failure followed by a 200 ms sleep: roughly 5
        // seconds for OpenVPN to create the socket. The loop also stops as soon as shutdown()
        // leaves the running state.
        int tries = 25;
        LocalSocketAddress address = new LocalSocketAddress(socketName, LocalSocketAddress.Namespace.FILESYSTEM);

        while (state == STATE_RUNNING && tries-- > 0 && !ls.isConnected())
        {
            try
            {
                ls.connect(address);
            }
            catch (IOException e)
            {
                // still waiting for OpenVPN...
                ThreadUtil.sleep(200);
            }
        }

        if (!ls.isConnected())
        {
            IoUtils.closeQuietly(ls);
        }

        // A null here makes run() report a fatal error instead of entering the read loop.
        return (ls.isConnected()) ? ls : null;
    }

    /**
     * Sends a command to the managed OpenVPN process.
     *
     * @param command the command to be sent.
     */
    private void sendCommand(String command)
    {
        if (socket != null)
        {
            try
            {
                socket.getOutputStream().write(command.getBytes());
                socket.getOutputStream().flush();
            }
            catch (Exception e){}
        }
    }

    /**
     * Reads and parses socket lines.
     */
    private void readLoop()
    {
        BufferedReader br = null;

        try
        {
            InputStream in = socket.getInputStream();
            br = new BufferedReader(new InputStreamReader(in));

            while (state == STATE_RUNNING)
            {
                String line = br.readLine();

                if (line != null)
                {
                    // Parse any new fds as needed
                    receiveFileDescriptors(socket);

                    // Parse line
                    processLine(line);
                }
                else
                {
                    break; // OpenVPN has closed the management socket
                }
            }
        }
        catch (IOException e)
        {
            Log.error(TAG, "Failed to read from management socket", e);
        }
        finally
        {
            IoUtils.closeQuietly(br);
        }
    }

    /**
     * Sends the commands answering a HOLD message:
     * Releases the hold so OpenVPN continues connecting.
     * Turns state notifications on in order to read state changes such as CONNECTED.
     */
    private void holdRelease()
    {
        // Both commands go out in one write. State notifications are what drive onStateChange.
        sendCommand("hold release\nstate on\n");
    }

    public void shutdown()
    {
        if (state == STATE_NONE || state == STATE_RUNNING)
        {
            // The state is marked dead before the socket is closed, so the read loop's state check
            // fails. Closing the socket unblocks a pending readLine.
            setDead();
            IoUtils.closeQuietly(socket);
        }
    }

    @Override
    public void run()
    {
        if (state == STATE_NONE)
        {
            setRunning();
            Log.info("Management thread starting...");

            socket = connectSocket();

            if (socket == null)
            {
                Log.info("Management thread failed to open socket");
                callbacks.onFatalError();
            }
            else
            {
                Log.info("Management thread is running");
                readLoop();
            }

            Log.info("Management thread finished");
        }
    }

    public interface ManagementCallbacks
    {
        void onFatalError();

        void onStateChange(String state);

        /**
         * Sets the MTU for the VPN interface.
         * @param mtu the new MTU.
         */
        void setMtu(int mtu);

        /**
         * Sets the address for the VPN interface.
         * @param local the new address.
         * @param netmask the second IFCONFIG parameter.
         * @param mode the fourth IFCONFIG parameter.
         */
        void setAddress(String local, String netmask, String mode);

        /**
         * Adds a route to the VPN interface.
         * @param network the network address of the route.
         * @param netmask the netmask of the network to add.
         */
        void addRoute(String network, String netmask);

        void protectFd(int fd);

        ParcelFileDescriptor createTunDevice();

        /**
         * @return the answer to the PERSIST_TUN_ACTION request.
         */
        String persistTunAction();

        void addDnsServer(String server);

        void addDnsDomain(String domain);
    }
}
