/*
 * Builds a multi-line report of build properties, one KEY=value pair per line with a trailing
 * newline, reading the static Build fields each time it is called.
 */
package sim.hidevpn.utils;

import android.os.Build;

public final class DeviceInfo {
    public static String describe() {
        return "FINGERPRINT=" + Build.FINGERPRINT +
                "\nBRAND=" + Build.BRAND +
                "\nDEVICE=" + Build.DEVICE +
                "\nMANUFACTURER=" + Build.MANUFACTURER +
                "\nMODEL=" + Build.MODEL +
                "\nPRODUCT=" + Build.PRODUCT +
                "\nTYPE=" + Build.TYPE +
                "\nVERSION_NAME=" +
                "\nVERSION_CODE=" + -1 +
                '\n';
    }
}
