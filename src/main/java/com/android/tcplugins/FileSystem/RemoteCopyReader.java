/*
 * Serves the data at a path to another process through the copy callback stub, built on the
 * plugin's stream functions. open starts a stream at an offset and stores the stream and its
 * response body for read and close to use, so open must come before read.
 */
package com.android.tcplugins.FileSystem;

import android.os.RemoteException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

class RemoteCopyReader extends IRemoteCopyCallback.Stub {
	String path;
	final PluginFunctions plugin;
	InputStream stream=null;
	okhttp3.ResponseBody handle=null;

	public RemoteCopyReader ( PluginFunctions plugin, String path ) throws FileNotFoundException, IOException {
		this.plugin = plugin;
		this.path = path;
	}


	@Override
	public void close() throws RemoteException {
		try {
			plugin.closeStreams(stream, handle);
		}
		catch (Throwable t){

		}
		stream = null;
	}

	@Override
	public int read(byte[] buffer, int toRead) throws RemoteException {
		try {
			return plugin.readBuffer(stream, buffer, toRead);
		}
		catch (Throwable t){
			throw new RemoteException();
		}
	}

	@Override
	public boolean open(long offset) throws RemoteException {
		try {
			// One-element array lets openRemoteStream hand back the handle as an out parameter.
			okhttp3.ResponseBody[] handles = new okhttp3.ResponseBody[1];
			handles[0] = null;
			// A nonzero return from openRemoteStream counts as a failure.
			if(plugin.openRemoteStream(path, offset, 0L, handles) != 0)
				return false;
			// The stream is taken from the plugin's shared readStream field, not from the call's
			// return value.
			stream = plugin.readStream;
			handle = handles[0];
			if(stream==null)
				return false;

			return true;
		} catch (Throwable e) {
			return false;
		}
	}
}
