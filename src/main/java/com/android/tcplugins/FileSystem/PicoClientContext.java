/*
 * Per-request holder of query, path and body strings, tied to a fixed PicoServer reference.
 */
package com.android.tcplugins.FileSystem;

class PicoClientContext {
    String query;
    String path;
    String body;
    final PicoServer server;

    PicoClientContext(PicoServer server) {
        this.server = server;
    }
}
