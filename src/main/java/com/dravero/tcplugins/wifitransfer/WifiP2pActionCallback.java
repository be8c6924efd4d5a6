/*
 * Calls WifiDirectManager.removeGroup whether the peer-to-peer request succeeds or fails.
 */
package com.dravero.tcplugins.wifitransfer;

import android.net.wifi.p2p.WifiP2pManager;

class WifiP2pActionCallback implements WifiP2pManager.ActionListener {
  @Override
  public void onFailure(int reason) {
    WifiDirectManager.removeGroup();
  }
  @Override
  public void onSuccess() {
    WifiDirectManager.removeGroup();
  }
}
