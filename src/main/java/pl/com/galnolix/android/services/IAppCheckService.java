/*
 * Defines a Binder interface for asking a service whether a newer version of a package is
 * available. On the service side, Stub receives transaction 1, reads the package name and writes
 * back a no-exception marker and an int flag. On the client side, Proxy writes the interface token
 * and the name, sends the transaction and reads the reply in the same order. asInterface chooses
 * between the two: it returns the local object when the binder lives in this process and a Proxy
 * otherwise.
 */
package pl.com.galnolix.android.services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IAppCheckService extends IInterface {	
	public abstract boolean isNewVersionAvailable(String packageName) throws RemoteException;

	public static abstract class Stub extends Binder implements IAppCheckService {
		private static final String DESCRIPTOR = "pl.com.galnolix.android.services.IAppCheckService";

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * A null binder gives null. A local object that matches the descriptor is returned as it
		 * is, so calls skip the Parcel marshalling.
		 */
		public static IAppCheckService asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
			if (iInterface != null && iInterface instanceof IAppCheckService) { 
				return (IAppCheckService) iInterface;
			}
			return new Proxy(binder);
		}

		/**
		 * Stub and Proxy share this code; it must match on both sides.
		 */
		static final int TRANSACTION_isNewVersionAvailable = 0x00000001;

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_isNewVersionAvailable:
				// Rejects a Parcel whose interface token was written for a different descriptor.
				data.enforceInterface(DESCRIPTOR);
				String pkgName = data.readString();
				boolean b = isNewVersionAvailable(pkgName);
				reply.writeNoException();
				// The boolean goes over the wire as 1 for true and 0 for false.
				reply.writeInt(b ? 1 : 0);
				return true;
			}
			return super.onTransact(code, data, reply, flags);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		private static class Proxy implements IAppCheckService {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				this.mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}
			
			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public boolean isNewVersionAvailable(String pkgName) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean bResult = false;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(pkgName);
					mRemote.transact(TRANSACTION_isNewVersionAvailable, data, reply, 0);
					// Throws on the client any exception the service reported, before the result
					// is read.
					reply.readException();
					bResult = (reply.readInt() != 0);
				} finally {
					// Both Parcels are recycled even when transact or readException throws.
					reply.recycle();
					data.recycle();
				}
				return bResult;
			}
			
		}
	}

}
