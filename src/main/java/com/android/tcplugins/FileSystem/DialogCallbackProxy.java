/*
 * Forwards dialog requests to another process over Binder. Each method writes the interface token
 * and its arguments into a parcel and sends it under a fixed code. It then reads any remote
 * exception and the result from the reply, and both parcels are recycled in finally blocks.
 */
package com.android.tcplugins.FileSystem;

import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class DialogCallbackProxy implements IRemoteDialogCallback {
	private IBinder remote;

	DialogCallbackProxy(IBinder remote) {
		this.remote = remote;
	}

	@Override
	public IBinder asBinder() {
		return remote;
	}

	public static IRemoteDialogCallback defaultImpl;

	@Override
	public String prompt(int flags, String msg, String title) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(getInterfaceDescriptor());
			_data.writeInt(flags);
			_data.writeString(msg);
			_data.writeString(title);
			// Code 1 is prompt, so the receiving stub must read flags, msg and title in this
			// order.
			boolean _status = remote.transact(1, _data, _reply, 0);
			// If the transaction is not handled and the stub reports a default implementation,
			// this class's defaultImpl field answers instead.
			if (!_status && IRemoteDialogCallback.Stub.getDefaultImpl() != null) {
				return defaultImpl.prompt(flags, msg, title);
			}
			_reply.readException();
			String _result = _reply.readString();
			return _result;
		}
		finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public int runIntent(Intent intent, int requestCode) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(getInterfaceDescriptor());
			// A leading 1 or 0 marks whether an intent follows, so a null intent can cross the
			// Binder.
			if ((intent != null)) {
				_data.writeInt(1);
				intent.writeToParcel(_data, 0);
			} else {
				_data.writeInt(0);
			}
			_data.writeInt(requestCode);
			boolean _status = remote.transact(2, _data, _reply, 0);
			if (!_status && IRemoteDialogCallback.Stub.getDefaultImpl() != null) {
				return defaultImpl.runIntent(intent, requestCode);
			}
			_reply.readException();
			int _result = _reply.readInt();
			return _result;
		}
		finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	public String getInterfaceDescriptor() {
		return IRemoteDialogCallback.Stub.DESCRIPTOR;
	}

}
