/*
 * Lets a caller pull a byte stream from another process over Binder through open, read and close
 * calls. Each method writes the interface token and its arguments and makes a blocking
 * transaction. It then rethrows any remote exception from the reply and recycles both parcels. If
 * the transaction is not handled and the stub reports a default implementation, this class's
 * defaultImpl field answers instead.
 */
package com.android.tcplugins.FileSystem;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class RemoteCopyCallbackProxy implements IRemoteCopyCallback {
	private IBinder remote;

	@Override
	public IBinder asBinder() {
		return remote;
	}

	public static IRemoteCopyCallback defaultImpl;

	@Override
	public void close() throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(getInterfaceDescriptor());
			boolean _status = remote.transact(3, _data, _reply, 0);
			if (!_status && IRemoteCopyCallback.Stub.getDefaultImpl() != null) {
				defaultImpl.close();
				return;
			}
			_reply.readException();
		}
		finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public int read(byte[] data, int toread) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(getInterfaceDescriptor());
			// Only the buffer length is sent, with -1 standing for null, and the bytes come back
			// in the reply.
			if (data == null) {
				_data.writeInt(-1);
			} else {
				_data.writeInt(data.length);
			}
			_data.writeInt(toread);
			boolean _status = remote.transact(2, _data, _reply, 0);
			if (!_status && IRemoteCopyCallback.Stub.getDefaultImpl() != null) {
				return defaultImpl.read(data, toread);
			}
			_reply.readException();
			int _result = _reply.readInt();
			// The reply holds the count first and then the array, which is copied into data, so
			// the read order must match the sender.
			_reply.readByteArray(data);
			return _result;
		}
		finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public boolean open(long offset) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(getInterfaceDescriptor());
			_data.writeLong(offset);
			boolean _status = remote.transact(1, _data, _reply, 0);
			if (!_status && IRemoteCopyCallback.Stub.getDefaultImpl() != null) {
				return defaultImpl.open(offset);
			}
			_reply.readException();
			// The boolean travels as an int, so any nonzero value means the open succeeded.
			boolean _result = _reply.readInt() != 0;
			return _result;
		}
		finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	RemoteCopyCallbackProxy(IBinder remote) {
		this.remote = remote;
	}

	public String getInterfaceDescriptor() {
		return IRemoteCopyCallback.Stub.DESCRIPTOR;
	}
}
