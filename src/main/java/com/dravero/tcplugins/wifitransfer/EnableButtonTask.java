/*
 * Enables the hotspot dialog's Button01 on the UI thread once IpWaitTask has finished waiting. Any
 * failure, such as a dialog that is already null, is swallowed.
 */
package com.dravero.tcplugins.wifitransfer;

import android.widget.Button;

//EnableButtonTask实现Runnable接口,负责启用ap对话框中的按钮
class EnableButtonTask implements Runnable {
    final IpWaitTask waitTask;

    EnableButtonTask(IpWaitTask waitTask) {
        this.waitTask = waitTask;
    }

    @Override
    public void run() {
        try {
            Button button = (Button) waitTask.activity.hotspotDialog
                    .findViewById(R.id.Button01);
            button.setEnabled(true);
            return;
        } catch (Throwable e) {
            return;
        }
    }

}
