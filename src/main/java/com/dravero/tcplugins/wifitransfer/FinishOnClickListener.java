/*
 * Closes the owning activity when any button of the access-point error box is pressed; which
 * button was pressed does not matter.
 */
package com.dravero.tcplugins.wifitransfer;

import com.android.tcplugins.FileSystem.Utilities;

//FinishOnClickListener,用作AccessPointCallback中错误对话框按钮的监听，关闭界面
class FinishOnClickListener implements Utilities.OnButtonClickListener {
    final AccessPointCallback parent;

    FinishOnClickListener(AccessPointCallback parent) {
        this.parent = parent;
    }

    @Override
    public void onButtonClick(int which) {
        parent.owner.activity.finish();
    }

}
