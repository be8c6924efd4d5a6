/*
 * Turns Wi-Fi peer-to-peer broadcast intents into connection-state callbacks. Connection changes
 * are mapped to a state from -3 to 0 and passed to the callback given at construction. Discovery
 * changes are only logged, and peer and Wi-Fi state changes trigger no callback. Nothing is
 * handled while WifiDirectManager has no wifi manager.
 */
package com.dravero.tcplugins.wifitransfer;

import android.content.Intent;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

import com.android.tcplugins.FileSystem.Utilities;

class WifiP2pIntentReceiver implements Utilities.OnIntentReceivedListener {

  final ConnectionStateCallback connectionCallback;

  WifiP2pIntentReceiver(ConnectionStateCallback callback) {
    this.connectionCallback = callback;
  }

  @Override
  public void onIntentReceived(Intent intent) {
    if (WifiDirectManager.wifiManager==null) return;
    String action = intent.getAction();

    if(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {

      // peer list changes are ignored

    } else if(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION.equals(action)) {

      // A missing extra counts as stopped, so any value other than STARTED logs "stopped".
      int discoveryState = intent.getIntExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED);
      String what = (discoveryState == WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED ? "started" : "stopped");
      Log.d("ptpserver", "discovery "+what);

    } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {

      WifiP2pInfo p2pInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);
      WifiP2pGroup p2pGroup = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP);

      // When the group extra reports this device as group owner, no state is sent at all.
      if ((p2pGroup != null) && p2pGroup.isGroupOwner()) {
      } else {
        // Reached when the group is null or this device is not its owner; p2pInfo is read without
        // a null check, so the intent must carry the info extra.
        if (p2pInfo.groupFormed && p2pInfo.isGroupOwner) {
          // Mapping: a formed group with this device as owner gives -3 with a group extra and -2
          // without it; otherwise -1 with a group and 0 without. For example, owner per info but a
          // null group gives -2.
          connectionCallback.onConnectionState((p2pGroup != null) ? -3 : -2);
        } else {
          connectionCallback.onConnectionState((p2pGroup != null) ? -1 : 0);
        }
      }

    } else if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {

      int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
    }
  }

}
