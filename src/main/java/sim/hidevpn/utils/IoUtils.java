/*
 * Small file and stream helpers that report failure through return values instead of exceptions:
 * reads give null, writes give false, and close calls swallow errors.
 */
package sim.hidevpn.utils;

import android.net.LocalSocket;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

public class IoUtils {
    private static final String TAG = IoUtils.class.getSimpleName();

    private IoUtils() {
    }

    public static String readFile(String fileName) {
        String result = null;
        FileInputStream fin = null;
        try {
            fin = new FileInputStream(fileName);

            BufferedReader reader = new BufferedReader(new InputStreamReader(fin));
            StringBuilder sb = new StringBuilder();
            String line;

            // readLine strips line terminators and none are added back, so a file holding a, a
            // newline, then b reads as ab.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            result = sb.toString();

        } catch (Exception ignored) {
        } finally {
            closeQuietly(fin);
        }

        // null means the file could not be opened or read; an empty file gives the empty string.
        return result;
    }

    public static void closeQuietly(LocalSocket closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception ignored) {
        }
    }

    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception ignored) {
        }
    }

    public static boolean writeFile(String fileName, String data) {
        // The string is encoded with the platform default charset before writing.
        return writeFile(fileName, data.getBytes());
    }

    public static boolean writeFile(String fileName, byte[] bytes) {
        FileOutputStream fout = null;
        try {
            // Without append mode this truncates an existing file, so its contents are replaced;
            // true is returned only after write and flush both succeed, and the stream is closed
            // either way.
            fout = new FileOutputStream(fileName);
            fout.write(bytes);
            fout.flush();
            return true;
        } catch (Exception ignored) {
        } finally {
            closeQuietly(fout);
        }
        return false;
    }
}
