package com.android.tcplugins.FileSystem;

import android.content.Context;
import android.text.ClipboardManager;

import com.dravero.tcplugins.wifitransfer.R;

class CopyToClipboardTask implements Runnable {

    final PluginFunctions functions;
    final String text;

    CopyToClipboardTask(PluginFunctions functions, String s) {
        this.functions = functions;
        text = s;
    }

    @Override
    public void run() {
        ClipboardManager clipboardmanager = null;
        try {
            // Failure to get the clipboard is ignored, and no message is shown then.
            clipboardmanager = (ClipboardManager)functions.app.getSystemService(Context.CLIPBOARD_SERVICE);
        }
        catch(Throwable throwable) { }
        if(clipboardmanager != null)
        {
            clipboardmanager.setText(text);
            String s;
            // The confirmation message shows at most 100 characters followed by "...".
            if(text.length() > 100)
                s = (new StringBuilder()).append(text.substring(0, 100)).append("...").toString();
            else
                s = text;
            Utilities.showToast(functions.app, (new StringBuilder()).append(functions.app.getResourceString(R.string.copied_to_clip)).append("\n").append(s).toString());
        }
    }
}
