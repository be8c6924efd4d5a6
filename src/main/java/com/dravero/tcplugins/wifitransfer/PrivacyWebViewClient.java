package com.dravero.tcplugins.wifitransfer;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class PrivacyWebViewClient extends WebViewClient {
	final PrivacyActivity activity;

	PrivacyWebViewClient(PrivacyActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onLoadResource(WebView view, String url) {
		super.onLoadResource(view, url);
	}

	// Use the page title as caption, without a leading 'Total Commander' prefix.
	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		// A null url or title throws here, and the exception is swallowed.
		try {
			// The "https" check is already covered by "http".
			if (url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("https")) {
				String title = view.getTitle();
				// The 15-character prefix is cut off, then any leading spaces and dashes. Example:
				// "Total Commander - Privacy" becomes "Privacy".
				if (title.toLowerCase().startsWith("total commander")) {
					title = title.substring(15);
					while (title.startsWith(" ") || title.startsWith("-")) {
						title = title.substring(1);
					}
				}
				// Without a dialog the activity title is used instead.
				if (activity.dialog == null) {
					activity.setTitle(title);
				} else {
					activity.dialog.setTitle(title);
				}
			} else {
				// For the local page, set simple caption.
				if (url.equals(TcApplication.localPrivacyPolicyUrl)) {
					if (activity.dialog != null) {
						activity.dialog
								.setTitle("Privacy Policy (local)");
		}
	}
		}
		} catch (Throwable t) {
		}
	}

	// Fall back to the local page if the online policy fails to load.
	@Override
	public void onReceivedError(WebView view, int errorCode, String description,
			String failingUrl) {
		// The ready flag ensures the fallback to the local page happens at most once.
		if (activity.ready) {
			if (failingUrl != null && failingUrl.equals(TcApplication.privacyPolicyUrl)) {
				activity.ready = false;
				activity.webView.loadUrl(TcApplication.localPrivacyPolicyUrl);
			}
		}
	}

	// Open Play Store links in the Play Store app when it is available.
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url.toLowerCase().startsWith("https://play.google.com")) {
			if (PrivacyActivity.isPlayStoreInstalled()) {
				int idIndex = url.indexOf("details?id=");
				if (idIndex > 0) {
					// Rephrase URL for Play Store.
					url = "market://" + url.substring(idIndex);
	}
				// If the intent cannot start, the WebView loads the link itself.
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(url));
					activity.startActivity(intent);
					return true;
	} catch (Throwable t) {
				}
		}
		} else if (!url.toLowerCase().equals(TcApplication.privacyPolicyUrl)
				&& !url.toLowerCase().equals(
						TcApplication.localPrivacyPolicyUrl)) {
			// Block any other page.
			return true;
	}
		// This is true only for an empty URL, which is then blocked.
		return url.equals("");
	}
}
