/*
 * Binder form of the copy byte source. asInterface hands back a local implementation or wraps a
 * remote binder in RemoteCopyCallbackProxy, while onTransact unpacks calls for a local
 * implementation and packs each result back. The read transaction returns the count and then the
 * filled buffer.
 */
package com.android.tcplugins.FileSystem;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * A byte source handed across Binder in both directions: the host's source for
 * putFileFromCallback, and RemoteCopyReader for openRemoteReader (codes 1 open, 2 read, 3 close).
 */
public interface IRemoteCopyCallback extends IInterface {
	boolean open(long offset) throws RemoteException;

	int read(byte[] data, int toread) throws RemoteException;

	void close() throws RemoteException;

	abstract class Stub extends Binder implements IRemoteCopyCallback {
		static final String DESCRIPTOR = "com.android.tcplugins.FileSystem.IRemoteCopyCallback";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IRemoteCopyCallback asInterface(IBinder obj) {
			if (obj == null) return null;
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			if (local instanceof IRemoteCopyCallback) return (IRemoteCopyCallback) local;
			// A remote binder is wrapped in a proxy instead of being returned as null, so calls
			// can cross the process boundary.
			return new RemoteCopyCallbackProxy(obj);
		}

		public static IRemoteCopyCallback getDefaultImpl() {
			return RemoteCopyCallbackProxy.defaultImpl;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			if (code == INTERFACE_TRANSACTION) {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			// Only codes 1 to 3 are handled here; any other code goes to the base Binder before
			// the interface token is checked.
			if (code < 1 || code > 3) return super.onTransact(code, data, reply, flags);
			data.enforceInterface(DESCRIPTOR);
			if (code == 1) {
				boolean result = open(data.readLong());
				reply.writeNoException();
				reply.writeInt(result ? 1 : 0);
			}
			else if (code == 2) {
				int length = data.readInt();
				// The caller sends the buffer length first. A negative length means a null buffer;
				// otherwise a zeroed array of that size, such as 8192 bytes, is filled by read and
				// sent back after the count.
				byte[] buffer = length < 0 ? null : new byte[length];
				int result = read(buffer, data.readInt());
				reply.writeNoException();
				reply.writeInt(result);
				reply.writeByteArray(buffer);
			}
			else {
				close();
				reply.writeNoException();
			}
			return true;
		}
	}
}
