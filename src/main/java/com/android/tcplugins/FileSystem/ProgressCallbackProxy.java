/*
 * Sends progress updates, messages and log lines to another process over Binder. Each method
 * writes the interface token and its arguments into one parcel and sends it one-way with no reply
 * parcel. The caller therefore does not wait, and no result or remote exception is read back. If
 * the transaction is not handled and the stub reports a default implementation, the call is
 * repeated on this class's defaultImpl field.
 */
package com.android.tcplugins.FileSystem;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class ProgressCallbackProxy implements IRemoteProgressCallback {
	private IBinder remote;

	@Override
	public IBinder asBinder() {
		return remote;
	}

	public static IRemoteProgressCallback defaultImpl;

	@Override
	public void log(int status, String message)
			throws RemoteException {
		Parcel parcel = Parcel.obtain();
		try {
			parcel.writeInterfaceToken(
					IRemoteProgressCallback.Stub.DESCRIPTOR);
			// status is written before message, and the receiver must read them in that order.
			parcel.writeInt(status);
			parcel.writeString(message);
			// Transaction codes must match the receiving stub: 1 is setProgress, 2 is showMessage
			// and 3 is log.
			boolean _status = this.remote.transact(
					3, parcel,
					null, IBinder.FLAG_ONEWAY);
			if (!_status) {
				if (IRemoteProgressCallback.Stub
						.getDefaultImpl() != null) {
					defaultImpl.log(status,
							message);

				}
			}
		} finally {
			parcel.recycle();
		}

	}

	@Override
	public void setProgress(int progress) throws RemoteException {
		Parcel parcel = Parcel.obtain();
		try {
			parcel.writeInterfaceToken(
					IRemoteProgressCallback.Stub.DESCRIPTOR);
			parcel.writeInt(progress);
			boolean _status = this.remote.transact(
					1,
					parcel, null,
					IBinder.FLAG_ONEWAY);


			if (!_status) {
				if (IRemoteProgressCallback.Stub
						.getDefaultImpl() != null) {
					defaultImpl.setProgress(progress);
				}
			}

		} finally {
			parcel.recycle();
		}

	}

	@Override
	public void showMessage(String text, String detail)
			throws RemoteException {
		Parcel parcel = Parcel.obtain();
		try {
			parcel.writeInterfaceToken(
					IRemoteProgressCallback.Stub.DESCRIPTOR);
			// text is written before detail, and the receiver reads them in the same order.
			parcel.writeString(text);
			parcel.writeString(detail);
			boolean _status = this.remote.transact(
					2,
					parcel, null,
					IBinder.FLAG_ONEWAY);

			if (!_status) {
				if (IRemoteProgressCallback.Stub
						.getDefaultImpl() != null) {
					defaultImpl
							.showMessage(text, detail);
				}
			}
		} finally {
			parcel.recycle();
		}
	}

	ProgressCallbackProxy(IBinder remote) {
		this.remote = remote;
	}

	public String getInterfaceDescriptor() {
		return IRemoteProgressCallback.Stub.DESCRIPTOR;
	}
}
