package sim.hidevpn.connection.openvpn;

import android.os.Build;

public class NativeUtils {
    static {
        System.loadLibrary("opvpnutil");
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
            System.loadLibrary("jbcrypto");
        }
    }

    static native void jniclose(int fdint);

    /**
     * A native method that is implemented by the 'opvpnutil' native library.
     */
    public static native String getNativeAPI();
}
