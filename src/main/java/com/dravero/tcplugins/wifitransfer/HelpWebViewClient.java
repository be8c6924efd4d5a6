/*
 * Web view client for the help activity. It sets the window title from each loaded page and falls
 * back to the local privacy policy page when the remote one fails. It also decides which links the
 * view may follow: Play Store links go to an external VIEW intent when the store is installed, and
 * in confirm mode every other link except the two privacy policy URLs is blocked.
 */
package com.dravero.tcplugins.wifitransfer;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class HelpWebViewClient extends WebViewClient {
    final HelpActivity activity;

    HelpWebViewClient(HelpActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        try {
            if (url.toLowerCase().startsWith("http") ||
                    url.toLowerCase().startsWith("https")) {
                String title = view.getTitle();
                if (title.toLowerCase().startsWith("total commander")) {
                    // Drops the 15-character prefix, then any leading spaces or dashes; for
                    // example, "Total Commander - Help" becomes "Help".
                    title = title.substring(15);
                    while (title.startsWith(" ") || title.startsWith("-"))
                        title = title.substring(1);
                }
                activity.setTitle(title);
            } else if (url.equals(TcApplication.localPrivacyPolicyUrl)) {
                activity.setTitle("Privacy Policy (local)");
            }
        } catch (Throwable t) {
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Clearing ready limits this fallback to one attempt until something sets ready again.
        if (activity.ready && failingUrl != null && failingUrl.equals(TcApplication.privacyPolicyUrl)) {
            activity.ready = false;
            activity.webView.loadUrl(TcApplication.localPrivacyPolicyUrl);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.toLowerCase().startsWith("https://play.google.com")) {
            if (HelpActivity.isPlayStoreInstalled()) {
                int idIndex = url.indexOf("details?id=");
                // Rewrites the URL to the market scheme, keeping everything from details?id=
                // onward; without that marker the https URL is sent as it is.
                if (idIndex > 0)
                    url = "market://" + url.substring(idIndex);
                try {
                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                    activity.startActivity(intent);
                    return true;
                } catch (Throwable t) {
                }
            }
        } else if (activity.confirmMode &&
                !url.toLowerCase().equals(TcApplication.privacyPolicyUrl) &&
                !url.toLowerCase().equals(TcApplication.localPrivacyPolicyUrl)) {
            return true;
        }
        // Returning true stops the web view from loading. Here only an empty URL is stopped, and a
        // Play link ends up here when no store is installed or the intent throws.
        return url.equals("");
    }
}
