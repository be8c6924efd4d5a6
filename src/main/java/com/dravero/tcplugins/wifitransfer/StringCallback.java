/*
 * Single-method callback that receives one string result.
 */
package com.dravero.tcplugins.wifitransfer;

public interface StringCallback {
    void onResult(String result);
}
