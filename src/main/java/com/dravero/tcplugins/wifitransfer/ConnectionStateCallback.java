/*
 * Receives an integer connection state; the peer-to-peer intent receiver reports values from -3 to
 * 0.
 */
package com.dravero.tcplugins.wifitransfer;

public interface ConnectionStateCallback 
{
  void onConnectionState(int state);
}
