/*
 * Runs OpenVPN by writing a generated config into the cache directory, copying a native executable
 * out of the assets when needed and starting OpenVpnService with the profile name. connect first
 * asks VpnService.prepare for user consent; while consent is pending it opens
 * VpnServicePrepareActivity and goes no further. The public static path helpers name each file
 * under the cache directory, so any caller gets the same paths that the config refers to. The
 * listener gets the initial state from whether the service is running, and gets DISCONNECTING when
 * disconnect is called.
 */
package sim.hidevpn.connection;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import sim.hidevpn.connection.ConnectionManager.ConnectionStatus;
import sim.hidevpn.connection.log.Log;
import sim.hidevpn.connection.openvpn.NativeUtils;
import sim.hidevpn.connection.openvpn.OpenVpnService;
import sim.hidevpn.connection.ui.VpnServicePrepareActivity;
import sim.hidevpn.utils.Digests;
import sim.hidevpn.utils.IoUtils;
import sim.hidevpn.utils.ToastUtil;

@SuppressLint("NewApi")
public class OpenVpnConnection implements VpnConnection {

    private static final String tag = OpenVpnConnection.class.getSimpleName();

    private final Context context;
    private final StateListener listener;
    /**
     * Set by disablePie; makes getLibraryName choose the nopie asset.
     */
    private boolean pieDisabled;

    public OpenVpnConnection(Context context, StateListener listener) {
        this.context = context;
        this.listener = listener;

        // Running maps to CONNECTED and anything else to DISCONNECTED; no intermediate state is
        // reported here.
        if (OpenVpnService.isRunning(this.context)) {
            this.listener.onStateChanged(ConnectionStatus.CONNECTED);
        } else {
            this.listener.onStateChanged(ConnectionStatus.DISCONNECTED);
        }
    }

    public static String getBinaryPath(Context context) {
        return context.getCacheDir() + "/openvpn";
    }

    public static String getPkcs12Path(Context context, String name) {
        // The name is hashed with Digests.sha256, so equal names give the same file.
        return context.getCacheDir() + "/" + Digests.sha256(name) + ".p12";
    }

    private void startOpenVpn(OpenVpnParams params) {
        Intent intent = null;
        try {
            // A non-null intent means VPN consent has not yet been granted. If prepare throws,
            // intent stays null, so after the toast the code goes on to build and start as though
            // consent were granted.
            intent = VpnService.prepare(context);
        } catch (Exception e) {
            ToastUtil.showToast(context, "Unable to prepare VPN. Try to reboot device", Toast.LENGTH_SHORT);
        }
        if (intent != null) {
            // Returns without writing a config or starting OpenVPN.
            VpnServicePrepareActivity.start(context);
        } else {

            String config = buildConfig(params);
            // A failed write is only logged; the service is still started if the library is ready.
            if (!IoUtils.writeFile(getConfigPath(context), config)) {
                Log.error(tag, "Failed to write openvpn config");
            }

            if (prepareNativeLibrary()) {
                OpenVpnService.start(context, params.profileName, params.usesSecretKey ? 2000 : 0);
            } else {
                Log.error(tag, "Failed to connect, no OpenVpn library");
            }
        }
    }

    /**
     * Copies the asset "<library name>.<abi>" to getBinaryPath and marks it executable. This is
     * skipped when an executable file already exists, so a different library name or ABI takes
     * effect only after that file is removed.
     */
    private boolean extractLibrary(String abi) {
        boolean result = true;

        File bin = new File(getBinaryPath(context));
        if (!bin.exists() || !bin.canExecute()) {
            InputStream is = null;
            FileOutputStream os = null;
            try {
                // The inner try turns a missing asset into an immediate false, while the outer
                // finally still closes both streams.
                try {
                    is = context.getAssets().open(getLibraryName() + "." + abi);
                } catch (IOException e) {
                    Log.error(tag, "Failed getting assets for architecture " + abi, e);
                    return false;
                }
                os = new FileOutputStream(bin);

                byte buf[] = new byte[4096];
                while (true) {
                    int len = is.read(buf);
                    // read returns -1 at end of stream, which ends the copy.
                    if (len <= 0) {
                        break;
                    }
                    os.write(buf, 0, len);
                }
                // Closed before setExecutable so the whole file is on disk; closeQuietly in the
                // finally closes it again.
                os.close();

                if (!bin.setExecutable(true)) {
                    Log.error(tag, "Failed to set OpenVpn library executable");
                    result = false;
                }
            } catch (IOException e) {
                Log.error(tag, "Failed to write OpenVpn library", e);
                result = false;
            } finally {
                IoUtils.closeQuietly(is);
                IoUtils.closeQuietly(os);
            }
        }
        return result;
    }

    public static String getConfigPath(Context context) {
        return context.getCacheDir() + "/examplevpn.ovpn";
    }

    private String buildConfig(OpenVpnParams params) {
        StringBuilder config = new StringBuilder();
        // management-hold with the unix management socket keeps openvpn waiting until a client on
        // that socket releases the hold.
        config.append("# Examplevpn\n")
                .append("management-hold\n")
                .append("management ").append(getManagementSocketPath(context)).append(" unix\n")
                .append("suppress-timestamps\n")
                .append("script-security 0\n")
                .append("dev tun\n")
                .append("comp-lzo no\n")
                .append("cipher AES-256-CBC\n")
                .append("verb 3\n");

        if (params.useUdp) {
            config.append("proto udp\n");
        } else {
            // TCP gives up after one connection retry; the UDP branch sets no retry limit.
            config.append("proto tcp-client\n")
                    .append("connect-retry-max 1\n");
        }

        final String port = params.port;
        // Example: port null or "" gives "remote <host> 443"; port "1194" gives "remote <host>
        // 1194".
        final String portStr = TextUtils.isEmpty(port) ? "443" : port;

        config.append("remote ").append(params.host).append(' ').append(portStr).append('\n');

        // Static-key mode uses the key file at getSecretKeyPath, the tunnel addresses from
        // ifconfigAddress and a default route sending all IPv4 traffic through the tunnel;
        // otherwise TLS with the PKCS#12 bundle and settings pulled from the server.
        if (params.usesSecretKey) {
            config.append("secret ").append(getSecretKeyPath(context)).append('\n');
            config.append("ifconfig ").append(params.ifconfigAddress).append("\n");
            config.append("route 0.0.0.0 0.0.0.0\n");
        } else {
            config.append("pkcs12 ").append(params.pkcs12Path).append("\n");
            config.append("ns-cert-type server\n");

            config.append("tls-client\n");
            config.append("tls-timeout 20\n");

            config.append("topology subnet\n");
            config.append("pull\n");
            config.append("persist-tun\n");
            config.append("persist-key\n");
            config.append("persist-remote-ip\n");
            config.append("nobind\n");
        }

        // Written without a trailing newline, so this must stay the last directive.
        config.append("dhcp-option DNS 172.16.255.1");

        return config.toString();
    }

    public static String getSecretKeyPath(Context context) {
        return context.getCacheDir() + "/secret.key";
    }

    private boolean prepareNativeLibrary() {
        String[] abis;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            abis = Build.SUPPORTED_ABIS;
        } else {
            abis = new String[]{Build.CPU_ABI, Build.CPU_ABI2};
        }

        String nativeAPI = NativeUtils.getNativeAPI();
        // Example: SUPPORTED_ABIS {"arm64-v8a", "armeabi-v7a"} with getNativeAPI() "armeabi-v7a"
        // becomes {"armeabi-v7a"}; if getNativeAPI() returns "arm64-v8a" the list is kept.
        if (!nativeAPI.equals(abis[0])) {
            abis = new String[]{nativeAPI};
        }
        // Only the first ABI is tried
        boolean result = false;
        for (String abi : abis) {
            result = extractLibrary(abi);
            break;
        }
        return result;
    }

    private String getLibraryName() {
        // Gives asset names such as "pie_openvpn.arm64-v8a"; the nopie build is chosen below Jelly
        // Bean or after disablePie.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && !pieDisabled) {
            return "pie_openvpn";
        }
        return "nopie_openvpn";
    }

    public static String getManagementSocketPath(Context context) {
        return context.getCacheDir() + "/OpenVpnManagementInterfaceSocket";
    }

    @Override
    public void disconnect() {
        // DISCONNECTING is reported before the stop request, whether or not the service is
        // running.
        listener.onStateChanged(ConnectionStatus.DISCONNECTING);
        OpenVpnService.stop(context);
    }

    @Override
    public void connect(ConnectionParams params) {
        startOpenVpn((OpenVpnParams) params);
    }

    public void disablePie() {
        pieDisabled = true;
    }

    public static class OpenVpnParams implements ConnectionParams {

        public final boolean usesSecretKey;
        public final String host;
        public final String port;
        public final String profileName;
        public final String pkcs12Path;
        public final String ifconfigAddress;
        public final boolean useUdp;

        /**
         * Private so that callers go through the two factories, which set usesSecretKey and leave
         * the other mode's field null.
         */
        private OpenVpnParams(boolean usesSecretKey, String host, String port, String profileName, String pkcs12Path, String ifconfigAddress, boolean useUdp) {
            this.usesSecretKey = usesSecretKey;
            this.host = host;
            this.port = port;
            this.profileName = profileName;
            this.pkcs12Path = pkcs12Path;
            this.ifconfigAddress = ifconfigAddress;
            this.useUdp = useUdp;
        }

        /**
         * In PKCS#12 mode, ifconfigAddress is null and buildConfig never reads it.
         */
        public static OpenVpnParams createPkcs12Params(String host, String port, String profileName, String pkcs12Path, boolean useUdp) {
            return new OpenVpnParams(false, host, port, profileName, pkcs12Path, null, useUdp);
        }

        /**
         * In secret-key mode, pkcs12Path is null and the key is read from getSecretKeyPath
         * instead.
         */
        public static OpenVpnParams createSecretKeyParams(String host, String port, String profileName, String ifconfigAddress, boolean useUdp) {
            return new OpenVpnParams(true, host, port, profileName, null, ifconfigAddress, useUdp);
        }
    }
}
