/*
 * Binder form of the host's progress callback. asInterface keeps a local implementation or wraps a
 * remote binder in ProgressCallbackProxy, and onTransact dispatches codes 1 to 3 to setProgress,
 * showMessage and log.
 */
package com.android.tcplugins.FileSystem;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Progress callback implemented by the host; the plug-in calls it one-way through
 * ProgressCallbackProxy (codes 1 setProgress, 2 showMessage, 3 log).
 */
public interface IRemoteProgressCallback extends IInterface {
	void setProgress(int progress) throws RemoteException;

	void showMessage(String text, String detail) throws RemoteException;

	void log(int status, String message) throws RemoteException;

	abstract class Stub extends Binder implements IRemoteProgressCallback {
		static final String DESCRIPTOR = "com.android.tcplugins.FileSystem.IRemoteProgressCallback";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IRemoteProgressCallback asInterface(IBinder obj) {
			if (obj == null) return null;
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			if (local instanceof IRemoteProgressCallback) return (IRemoteProgressCallback) local;
			return new ProgressCallbackProxy(obj);
		}

		public static IRemoteProgressCallback getDefaultImpl() {
			return ProgressCallbackProxy.defaultImpl;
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
			// Codes outside 1 to 3 go to the base Binder before the interface token is checked.
			if (code < 1 || code > 3) return super.onTransact(code, data, reply, flags);
			data.enforceInterface(DESCRIPTOR);
			// log reads the status before the message, matching its parameter order.
			if (code == 1) setProgress(data.readInt());
			else if (code == 2) showMessage(data.readString(), data.readString());
			else log(data.readInt(), data.readString());
			// No reply is written, not even the no-exception header, so none of these calls
			// returns anything to the caller.
			return true;
		}
	}
}
