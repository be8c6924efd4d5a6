package com.dravero.tcplugins.wifitransfer;

/**
 * Receives the outcome of a Wi-Fi Direct step. On failure, callers here pass the error text and
 * the step name in the first two strings.
 */
public interface ResultCallback {
    void reportResult(boolean success,
                      String networkName,
                      String passphrase,
                      String clientAddress,
                      String serverAddress);
}
