package com.android.tcplugins.FileSystem;

/**
 * One HTTP Digest nonce handed out by PicoServer: its value, the client it was given to, the last
 * accepted nonce count and the time it was last used.
 */
class DigestNonce {
    String value;
    String clientId;
    int count;
    long lastUsed;
    final PicoServer server;

    DigestNonce(PicoServer server) {
        this.server = server;
    }
}
