package sim.hidevpn.utils;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Base64 of UTF-8 text.
 */
public final class ByteCodec {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private ByteCodec() {
    }

    public static String encode(String text) {
        return Base64.encodeToString(text.getBytes(UTF8), Base64.NO_WRAP);
    }

    public static String decode(String data) {
        return new String(decode(data, Base64.DEFAULT), UTF8);
    }

    /**
     * The raw bytes, decoded with the given Base64 flags.
     */
    public static byte[] decode(String data, int flags) {
        return Base64.decode(data, flags);
    }

    /**
     * Chat text travels Base64-encoded.
     */
    public static String decodeText(String data) {
        return decode(data);
    }
}
