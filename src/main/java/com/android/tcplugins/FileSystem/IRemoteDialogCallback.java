/*
 * Binder form of the host's dialog callback. asInterface returns a local implementation directly
 * or wraps a remote binder in DialogCallbackProxy. onTransact serves prompt and runIntent for a
 * local implementation, and each reply carries the no-exception header followed by the result.
 */
package com.android.tcplugins.FileSystem;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Dialog callback implemented by the host; the plug-in calls it through DialogCallbackProxy
 * (codes 1 prompt, 2 runIntent).
 */
public interface IRemoteDialogCallback extends IInterface {
	String prompt(int flags, String msg, String title) throws RemoteException;

	int runIntent(Intent intent, int requestCode) throws RemoteException;

	abstract class Stub extends Binder implements IRemoteDialogCallback {
		static final String DESCRIPTOR = "com.android.tcplugins.FileSystem.IRemoteDialogCallback";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IRemoteDialogCallback asInterface(IBinder obj) {
			if (obj == null) return null;
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			if (local instanceof IRemoteDialogCallback) return (IRemoteDialogCallback) local;
			return new DialogCallbackProxy(obj);
		}

		public static IRemoteDialogCallback getDefaultImpl() {
			return DialogCallbackProxy.defaultImpl;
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
			// prompt reads its flags, message and title in that order and answers with a string.
			if (code == 1) {
				data.enforceInterface(DESCRIPTOR);
				String result = prompt(data.readInt(), data.readString(), data.readString());
				reply.writeNoException();
				reply.writeString(result);
				return true;
			}
			if (code == 2) {
				data.enforceInterface(DESCRIPTOR);
				// A presence flag comes before the intent, and 0 yields a null intent. The request
				// code is read only after the intent's own fields.
				Intent intent = data.readInt() != 0 ? Intent.CREATOR.createFromParcel(data) : null;
				int result = runIntent(intent, data.readInt());
				reply.writeNoException();
				reply.writeInt(result);
				return true;
			}
			// Unknown codes fall through to the base Binder.
			return super.onTransact(code, data, reply, flags);
		}
	}
}
