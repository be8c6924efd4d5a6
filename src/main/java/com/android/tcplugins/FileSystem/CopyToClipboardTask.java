/*
 * Runnable that puts a given text on the system clipboard through the plugin's app context, then
 * shows a toast that confirms the copy with a preview of the text.
 */
package com.android.tcplugins.FileSystem;

import android.content.Context;
import android.text.ClipboardManager;

import com.dravero.tcplugins.wifitransfer.R;

class CopyToClipboardTask implements Runnable {

    final PluginFunctions functions;
    final String text;

    CopyToClipboardTask(PluginFunctions functions, String text) {
        this.functions = functions;
        this.text = text;
    }

    @Override
    public void run() {
        ClipboardManager clipboardmanager = null;
        // Any failure while getting the clipboard service is swallowed and leaves the manager
        // null, so nothing is copied and no toast appears.
        try {
            clipboardmanager = (ClipboardManager)functions.app.getSystemService(Context.CLIPBOARD_SERVICE);
        }
        catch(Throwable throwable) { }
        if(clipboardmanager != null)
        {
            clipboardmanager.setText(text);
            String shown;
            // Only the toast preview is shortened: a 250-character text shows its first 100
            // characters plus "...", while the clipboard still gets the full text.
            if(text.length() > 100)
                shown = (new StringBuilder()).append(text.substring(0, 100)).append("...").toString();
            else
                shown = text;
            Utilities.showToast(functions.app, (new StringBuilder()).append(functions.app.getResourceString(R.string.copied_to_clip)).append("\n").append(shown).toString());
        }
    }
}
