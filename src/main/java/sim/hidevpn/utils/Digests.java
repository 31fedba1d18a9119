/*
 * Hashes a string with SHA-256 or MD5 and returns the digest as lowercase hex, two characters per
 * byte, after encoding the string with the platform default charset.
 */
package sim.hidevpn.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Digests {

    public static String sha256(String data) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException ignored) {

        }
        digest.reset();
        digest.update(data.getBytes());
        byte[] hash = digest.digest();
        StringBuilder sb = new StringBuilder();
        for (byte b : hash) {
            // Masking with 0xff turns a signed byte into 0..255, so -1 becomes 255 and prints as
            // ff; values below 16 get a leading zero, so 10 prints as 0a and the 32 digest bytes
            // give 64 characters.
            int i = b & 0xff;
            if (i < 0x10) sb.append("0");
            sb.append(Integer.toHexString(i));
        }
        return sb.toString();
    }

    public static String md5(String data) {
        String digest = "";
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(data.getBytes());
            byte[] result = md5.digest();
            StringBuilder sb = new StringBuilder();
            for (byte aResult : result) {
                String hex = Integer.toHexString(aResult & 0xFF);
                while (hex.length() < 2)
                    hex = "0" + hex;
                sb.append(hex);
            }
            digest = sb.toString();
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        }
        return digest;
    }
}
