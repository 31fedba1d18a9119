// Compile-time stand-in for the hidden pre-ICS platform AIDL interface android.net.vpn.IVpnService
// (the "android.net.vpn.SERVICE" binder, Android 1.6 to 3.2), which no served jar holds. Only the
// members LegacyVpnConnection calls; the platform service is not rebuilt, so asInterface returns
// only a service living in this process and null for any other binder.
package android.net.vpn;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IVpnService extends IInterface {

    boolean connect(VpnProfile profile, String username, String password) throws RemoteException;

    void disconnect() throws RemoteException;

    void checkStatus(VpnProfile profile) throws RemoteException;

    abstract class Stub extends Binder implements IVpnService {
        private static final String DESCRIPTOR = "android.net.vpn.IVpnService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IVpnService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IVpnService ? (IVpnService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
