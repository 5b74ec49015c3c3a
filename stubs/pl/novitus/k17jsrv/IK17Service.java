// Replacement for pl.novitus.k17jsrv.IK17Service, the AIDL interface of the K17 terminal's system
// service (package pl.novitus.k17jsrv, service K17JService). The service and its AIDL file come
// with the terminal's firmware and are served by no registry. Holds just the members this code
// calls: the port parameters (speed, data bits, stop bits, parity; setPortOps sets all four), the
// port remap of the PC2 module, and the answers to the fiscal module's dialogs (OK, C).
// Stub.asInterface hands back a service living in this process (queryLocalInterface), as the
// stand-in pl.com.galnolix.standin.k17.K17ServiceStandIn is; there is no cross-process transport
// here, so a binder of another process gives null, the same as no service.
package pl.novitus.k17jsrv;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IK17Service extends IInterface {

    int getPortSpeed(int port) throws RemoteException;

    int getPortDataBit(int port) throws RemoteException;

    int getPortStopBit(int port) throws RemoteException;

    int getPortParity(int port) throws RemoteException;

    void setPortOps(int port, int speed, int dataBit, int stopBit, int parity) throws RemoteException;

    int getPortRemap(int port) throws RemoteException;

    void setPortRemap(int port, int remap) throws RemoteException;

    void sendOK() throws RemoteException;

    void sendC() throws RemoteException;

    abstract class Stub extends Binder implements IK17Service {
        private static final String DESCRIPTOR = "pl.novitus.k17jsrv.IK17Service";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IK17Service asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (iInterface instanceof IK17Service) {
                return (IK17Service) iInterface;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
