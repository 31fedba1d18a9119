package sim.hidevpn.connection.openvpn;

import android.annotation.SuppressLint;
import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import sim.hidevpn.connection.OpenVpnConnection;
import sim.hidevpn.connection.log.Log;
import sim.hidevpn.utils.IoUtils;
import sim.hidevpn.utils.StatefulThread;

/**
 * Runs and manages lifecycle of OpenVPN process.
 */
public class OpenVpnProcess extends StatefulThread
{
    public interface ProcessCallbacks
    {
        /**
         * Called when the OpenVPN process stops.
         */
        void onProcessExit();

        /**
         * Called if the TLS key negotiation fails or a packet fails authentication/decryption.
         */
        void onAuthFailure();

        /**
         * Called if the certificate is not yet valid.
         */
        void onCertNotYetValid();

        /**
         * Called if there is an error in the config file.
         */
        void onConfigError();
    }

    private static final String TAG = OpenVpnProcess.class.getSimpleName();

    private Process process;

    private final Context context;

    private final ProcessCallbacks listener;

    public OpenVpnProcess(Context context, ProcessCallbacks listener)
    {
        setName(TAG);
        this.context = context;
        this.listener = listener;
    }

    /**
     * Starts a process based on a ProcessBuilder.
     *
     * @param pb the builder to start the new process from.
     * @return the new process if successful, null if there is an exception (e.g. missing binary).
     */
    private Process startProcess(ProcessBuilder pb)
    {
        Process p = null;

        try
        {
            p = pb.start();
        }
        catch (Exception e)
        {
            Log.error(TAG, "Failed to start OpenVPN process", e);
        }

        return p;
    }

    /**
     * Appends the application library directory to the library path, or the
     * native library directory instead if the two differ.
     *
     * @param libraryPath the existing library path to append to.
     * @return the new library path.
     */
    private String buildLibraryPath(String libraryPath)
    {
        String nativeLibraryDir = context.getApplicationInfo().nativeLibraryDir;
        // The library directory is derived from the cache directory's path. For example,
        // "/data/data/pkg/cache" becomes "/data/data/pkg/lib". Every "/cache" occurrence is
        // replaced.
        String applicationLibraryDir = context.getCacheDir().toString().replace("/cache", "/lib");
        String newLdLibraryPath;

        if (libraryPath == null)
        {
            newLdLibraryPath = applicationLibraryDir;
        }
        else
        {
            // An existing path is kept first, e.g. "/system/lib" becomes
            // "/system/lib:/data/data/pkg/lib".
            newLdLibraryPath = libraryPath + ":" + applicationLibraryDir;
        }

        if (!applicationLibraryDir.equals(nativeLibraryDir))
        {
            newLdLibraryPath = (libraryPath == null ? "" : libraryPath + ":") + nativeLibraryDir;
        }

        return newLdLibraryPath;
    }

    /**
     * Reads the process output line by line while running.
     */
    private void readOutput(Process p)
    {
        BufferedReader br = null;

        try
        {
            InputStream in = p.getInputStream();
            br = new BufferedReader( new InputStreamReader(in));

            while (state == STATE_RUNNING)
            {
                String line = br.readLine();

                if (line != null)
                {
                    handleLogLine(line);
                }
                else
                {
                    break; // the process has closed its output
                }
            }
        }
        catch (Exception e)
        {
            Log.error(TAG, "Failed to read from OpenVPN", e);
            // A read failure stops this thread the same way an external shutdown does, which also
            // destroys the process.
            shutdown();
        }
        finally
        {
            IoUtils.closeQuietly(br);
        }
    }

    /**
     * Logs OpenVPN output and acts on it if necessary.
     * @param line the log line to read.
     */
    @SuppressLint("SdCardPath")
    private void handleLogLine(String line)
    {
        // The checks are exclusive and tried in this order, so a line triggers at most one
        // callback. Every line is logged regardless.
        if (line.contains("TLS key negotiation failed to occur within")
                || line.contains("Authenticate/Decrypt packet error"))
        {
            listener.onAuthFailure();
        }
        else if (line.contains("error=certificate is not yet valid"))
        {
            listener.onCertNotYetValid();
        }
        else if (line.contains("/data/data/sim.hidevpn/cache/pievpn")
                || line.contains("syntax error"))
        {
            listener.onConfigError();
        }

        Log.info(line);
    }

    /**
     * Creates the process builder for OpenVPN.
     * @return the new process builder.
     */
    private ProcessBuilder createProcessBuilder()
    {
        ProcessBuilder processBuilder = new ProcessBuilder(
                OpenVpnConnection.getBinaryPath(context),
                "--config", OpenVpnConnection.getConfigPath(context));

        String systemLibPath = processBuilder.environment().get("LD_LIBRARY_PATH");

        String ldp = buildLibraryPath(systemLibPath);

        // This environment map is the child's own copy, so the change affects only the OpenVPN
        // process.
        processBuilder.environment().put("LD_LIBRARY_PATH", ldp);

        // Combine STDERR and STDOUT so only one stream has to be read.
        processBuilder.redirectErrorStream(true);

        return processBuilder;
    }

    /**
     * Gets and logs the exit value of the process.
     */
    private void waitForExitValue()
    {
        try
        {
            int ret = process.waitFor();

            if (ret != 0)
            {
                Log.error(TAG, "OpenVPN process exit value = " + ret);
            }
        }
        catch (Exception e)
        {
            Log.warn(TAG, "Failed to get OpenVPN process exit value", e);
        }
    }

    public void shutdown()
    {
        if (state == STATE_NONE || state == STATE_RUNNING)
        {
            // Marking the thread dead first ends the read loop. Destroying the process ends its
            // output, so a blocked readLine can return.
            setDead();

            if (process != null)
            {
                process.destroy();
            }
        }
    }

    @Override
    public void run()
    {
        if (state == STATE_NONE)
        {
            setRunning();

            Log.info("OpenVPN process starting...");

            ProcessBuilder pb = createProcessBuilder();

            process = startProcess(pb);

            Log.info("OpenVPN process is running");

            readOutput(process);

            Log.info("OpenVPN process finishing...");

            if (process != null)
            {
                // The process is destroyed here as well, so it never outlives the reader, even
                // when the loop ended without shutdown().
                process.destroy();
            }

            // Waiting after destroy collects the exit code of the finished process. A non-zero
            // code is logged.
            waitForExitValue();

            Log.info("OpenVPN process finished");

            // Once run() has started, this is reached whatever the outcome, so listeners always
            // hear about the exit.
            listener.onProcessExit();
        }
    }
}
