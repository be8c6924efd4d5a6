/*
 * Socket that, before connecting, binds itself either to a chosen Android Network or to a local
 * address suited to the target. The static fields are shared by all instances. network, once set,
 * is used until a bind to it fails. Otherwise the last target and its local bind address are
 * cached, so consecutive connects to the same host reuse one lookup.
 */
package com.android.tcplugins.FileSystem;

import android.net.Network;
import android.os.Build;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

public class MySocket extends Socket
{
    public static Network network;
    public static InetAddress targetAddress, bindAddress;

    public MySocket() throws IOException, UnknownHostException {
        super();
    }

    public MySocket(String host, int port) throws IOException, UnknownHostException {
        super(host, port);
    }

    public MySocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
        super(host, port, localAddress, localPort);
    }

    public MySocket(InetAddress host, int port) throws IOException {
        super(host, port);
    }

    public MySocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        super(address, port, localAddress, localPort);
    }

	@Override
	public void connect (SocketAddress endpoint, int timeout) throws IOException{
        if ( !(endpoint instanceof InetSocketAddress) )
            throw new IOException("no target");

        final InetAddress target = ((InetSocketAddress) endpoint).getAddress();

        // Below API 21, or when no network is set, binding falls through to the local-address
        // path.
        if ((Build.VERSION.SDK_INT >= 21) && (network != null))
        {
            try {
                network.bindSocket(this);
            } catch (Throwable e) { network = null; }
        }
        // A failed network bind clears the shared network, so this socket and later ones use
        // address binding.
        if (network == null)
        {
            // A different non-null target replaces the cache and forces a new local-address
            // lookup; a null target keeps the cached one.
            if ((targetAddress == null) || ((target != null) && (targetAddress.equals(target) == false) ) ) {
                targetAddress = target;
                bindAddress = null;
            }
            if (targetAddress != null)
            {
                if (bindAddress == null)
                    bindAddress = Utilities.getLocalAddressFor(targetAddress);
                if (bindAddress != null) {
                    try {
                        // Port 0 lets the system pick the local port.
                        bind(new InetSocketAddress(bindAddress, 0));
                    } catch (Throwable e)
                    {
                        // binding failed, retry once with a freshly resolved local address
                        InetAddress addr = Utilities.getLocalAddressFor(targetAddress);
                        if ((addr != null) && (addr.equals(bindAddress) == false) )
                        {
                            bindAddress = addr;
                            try {
                                bind(new InetSocketAddress(bindAddress, 0));
                            } catch (Throwable ex) { }
                        }
                    }
                }
            }
        }
        super.connect(endpoint, timeout);
    }
}
