/*
 * SocketFactory in which each create call returns a MySocket built from the same arguments, so a
 * client configured with it gets MySocket's binding in connect. Calls that carry a host and port
 * are passed straight to the matching Socket constructors.
 */
package com.android.tcplugins.FileSystem;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.SocketFactory;

public class MySocketFactory extends SocketFactory
{

    @Override
    public Socket createSocket()
            throws IOException {
        return new MySocket();
    }

    @Override
    public Socket createSocket(String host, int port)
            throws IOException, UnknownHostException {
        return new MySocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port,
                                        InetAddress localHost, int localPort)
            throws IOException, UnknownHostException {
        return new MySocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port)
            throws IOException {
        return new MySocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port,
                                        InetAddress localAddress, int localPort)
            throws IOException {
        return new MySocket(address, port, localAddress, localPort);
    }
}
