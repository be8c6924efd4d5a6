/*
 * When run, loads the stored URL into the privacy activity's web view, so the load can be posted
 * and run later.
 */
package com.dravero.tcplugins.wifitransfer;

/*package*/ final class PrivacyUrlLoader implements Runnable {
    final PrivacyActivity activity;
    final String url;

    /*package*/ PrivacyUrlLoader(PrivacyActivity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public void run() {
        activity.webView.loadUrl(url);
    }
}
