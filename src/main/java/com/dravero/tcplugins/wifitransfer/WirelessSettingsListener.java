/*
 * Handles a button of a box raised by the Wi-Fi Direct connect callback. If the box was a settings
 * prompt and button 0 was pressed, it opens the system wireless settings and finishes the
 * activity. In any other case it closes the progress display and shows the hotspot dialog with
 * true.
 */
package com.dravero.tcplugins.wifitransfer;

import android.content.Intent;
import android.provider.Settings;

import com.android.tcplugins.FileSystem.Utilities;

//WirelessSettingsListener实现OnButtonClickListener接口，根据对话框按钮打开无线设置界面或显示热点对话框
class WirelessSettingsListener implements Utilities.OnButtonClickListener {
    final WifiDirectConnectCallback owner;
    final boolean settingsPrompt;

    WirelessSettingsListener(WifiDirectConnectCallback owner, boolean settingsPrompt) {
        this.owner = owner;
        this.settingsPrompt = settingsPrompt;
    }

    @Override
    public void onButtonClick(int which) {
        if (settingsPrompt && which == 0) {
            //若选中了“确定”按钮，则切换到无线设置界面
            owner.activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
            owner.activity.finish();
        } else {
            //否则直接显示热点对话框
            owner.activity.dismissProgress();
            owner.activity.showHotspotDialog(true);
        }
    }
}
