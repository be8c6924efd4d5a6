/*
 * Only on the first dialog button (index 0), opens the system folder picker for a document tree
 * starting at the given URI. The result goes back to the send activity under its SAF grant request
 * code. Other buttons do nothing.
 */
package com.dravero.tcplugins.wifitransfer;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;

import com.android.tcplugins.FileSystem.Utilities;

class OpenDocumentTreeListener implements Utilities.OnButtonClickListener {
  final WifiSendActivity activity;
  final String initialUri;
  
  OpenDocumentTreeListener(WifiSendActivity activity, String initialUri ) {
    this.activity = activity;
    this.initialUri = initialUri;  
  }
  
  @Override
  public void onButtonClick(int which) {
    if (which == 0) {
      // On API 19 and later the external files directories are requested; the returned array is
      // discarded, so only the call's side effects matter.
      if (Build.VERSION.SDK_INT >= 19) activity.getExternalFilesDirs(null);
      Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);   
      intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(initialUri));
      try {
        // Any failure to start the picker, such as no activity handling the intent, is swallowed,
        // and the button press then has no effect.
        activity.startActivityForResult(intent, WifiSendActivity.REQUEST_SAF_GRANT);
      } catch (Throwable t) {}    
    }
  }
}
