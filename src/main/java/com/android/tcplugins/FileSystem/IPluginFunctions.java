/*
 * Binder plumbing for the plug-in's functions: a caller's transaction code picks one of the
 * eighteen methods, and Stub.onTransact reads that method's arguments from the parcel in
 * declaration order, calls the implementation, and writes the result in a form chosen by its type.
 * Callback arguments arrive as binders and are wrapped by the callback interfaces' own
 * asInterface. Both sides must agree on the argument order for each code, since nothing in the
 * parcel names the values.
 */
package com.android.tcplugins.FileSystem;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * The plug-in's Binder interface, implemented by PluginFunctions and handed out by PluginService.
 * Transaction codes follow the declaration order, starting at FIRST_CALL_TRANSACTION.
 */
public interface IPluginFunctions extends IInterface {
	String queryString(String name, String renameTo) throws RemoteException;

	void applySetting(String value, int hash, int settingId) throws RemoteException;

	Bitmap getPreviewBitmap(String remoteName) throws RemoteException;

	String getDescription(String ServerPlugin) throws RemoteException;

	void setCancelled(String ClientPlugin, boolean cancel) throws RemoteException;

	boolean removeDir(String remoteName) throws RemoteException;

	int executeFile(String[] remoteName, String verb) throws RemoteException;

	int putFile(String localName, String remoteName, int copyFlags) throws RemoteException;

	IRemoteCopyCallback openRemoteReader(String remoteName) throws RemoteException;

	int putFileFromCallback(IRemoteCopyCallback sourceCallback, String destName, int copyFlags, long size, long lastModified) throws RemoteException;

	boolean makeDirectory(String remoteName) throws RemoteException;

	boolean deleteFile(String remoteName) throws RemoteException;

	int renameMoveFile(String sourceName, String renameTo, boolean sameFileSystem, boolean overwrite, long size, long lastModified) throws RemoteException;

	int getCapabilities() throws RemoteException;

	void setCallbacks(IRemoteProgressCallback pCallback, IRemoteDialogCallback dCallback) throws RemoteException;

	String disconnect(String remoteName) throws RemoteException;

	int getFile(String remoteName, String[] localName, int copyFlags, long size, long lastModified) throws RemoteException;

	List listDirectory(String path) throws RemoteException;

	abstract class Stub extends Binder implements IPluginFunctions {
		static final String DESCRIPTOR = "com.android.tcplugins.FileSystem.IPluginFunctions";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Only a binder from this same process yields an interface here; any other binder, and
		 * null, give null.
		 */
		public static IPluginFunctions asInterface(IBinder obj) {
			if (obj == null) return null;
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			return local instanceof IPluginFunctions ? (IPluginFunctions) local : null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// INTERFACE_TRANSACTION lets a caller query the descriptor without the interface token
			// check below.
			if (code == INTERFACE_TRANSACTION) {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			// Codes are shifted to a zero-based index. For example, FIRST_CALL_TRANSACTION + 12
			// becomes 12 and runs renameMoveFile, which reads two strings, two ints taken as
			// booleans, and two longs. Indexes past 17 go to the base Binder.
			int call = code - FIRST_CALL_TRANSACTION;
			if (call < 0 || call > 17) return super.onTransact(code, data, reply, flags);
			// A parcel whose interface token is not this descriptor is rejected before any
			// argument is read.
			data.enforceInterface(DESCRIPTOR);
			Object result = null;
			switch (call) {
				case 0: result = queryString(data.readString(), data.readString()); break;
				case 1: applySetting(data.readString(), data.readInt(), data.readInt()); break;
				case 2: result = getPreviewBitmap(data.readString()); break;
				case 3: result = getDescription(data.readString()); break;
				case 4: setCancelled(data.readString(), data.readInt() != 0); break;
				case 5: result = removeDir(data.readString()); break;
				case 6: result = executeFile(data.createStringArray(), data.readString()); break;
				case 7: result = putFile(data.readString(), data.readString(), data.readInt()); break;
				case 8: result = openRemoteReader(data.readString()); break;
				case 9: result = putFileFromCallback(IRemoteCopyCallback.Stub.asInterface(data.readStrongBinder()), data.readString(), data.readInt(), data.readLong(), data.readLong()); break;
				case 10: result = makeDirectory(data.readString()); break;
				case 11: result = deleteFile(data.readString()); break;
				case 12: result = renameMoveFile(data.readString(), data.readString(), data.readInt() != 0, data.readInt() != 0, data.readLong(), data.readLong()); break;
				case 13: result = getCapabilities(); break;
				case 14: setCallbacks(IRemoteProgressCallback.Stub.asInterface(data.readStrongBinder()), IRemoteDialogCallback.Stub.asInterface(data.readStrongBinder())); break;
				case 15: result = disconnect(data.readString()); break;
				case 16: result = getFile(data.readString(), data.createStringArray(), data.readInt(), data.readLong(), data.readLong()); break;
				// Only index 17 reaches the default branch, so it is always listDirectory.
				default: result = listDirectory(data.readString()); break;
			}
			reply.writeNoException();
			// applySetting, setCancelled and setCallbacks return void, so their reply holds only
			// the no-exception header.
			if (call == 1 || call == 4 || call == 14) return true;
			// Booleans go out as 1 or 0. The remaining cases are picked by index, because a null
			// result matches no instanceof test.
			if (result instanceof Boolean) reply.writeInt((Boolean) result ? 1 : 0);
			else if (result instanceof Integer) reply.writeInt((Integer) result);
			else if (call == 2) {
				// A presence flag comes before the bitmap, so a null preview is sent as a single
				// 0.
				reply.writeInt(result != null ? 1 : 0);
				if (result != null) ((Bitmap) result).writeToParcel(reply, 0);
			}
			else if (call == 8) reply.writeStrongBinder(result != null ? ((IRemoteCopyCallback) result).asBinder() : null);
			else if (call == 17) reply.writeList((List) result);
			else reply.writeString((String) result);
			return true;
		}
	}
}
