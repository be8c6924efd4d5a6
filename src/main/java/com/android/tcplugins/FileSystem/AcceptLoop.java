package com.android.tcplugins.FileSystem;

import java.net.Socket;

/**
 * Accepts the connections of a PicoServer and serves each on its own thread; ends when the
 * server socket is closed.
 */
class AcceptLoop implements Runnable {
    final PicoServer server;

    AcceptLoop(PicoServer server) {
        this.server = server;
    }

    @Override
    public void run() {
        while (true) {
            final Socket socket;
            try {
                socket = server.serverSocket.accept();
            } catch (Throwable t) {
                return;
            }
            Thread thread = new Thread() {
                @Override
                public void run() {
                    server.serveConnection(socket);
                }
            };
            thread.setDaemon(true);
            thread.start();
        }
    }
}
