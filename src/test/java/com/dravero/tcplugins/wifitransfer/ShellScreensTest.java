/*
 * Robolectric tests for the two privacy policy screens. Each test opens a screen with the policy
 * URL as intent data and clicks a button in the row that sits in the same parent as the screen's
 * web view. It then checks three things: the "confirmedPrivacyPolicy" flag in the "WifiSend"
 * preferences, the activity result code, and that the screen is finishing. The help test also
 * sends a load error through the web view client to show that the screen falls back to the local
 * copy of the policy.
 */
package com.dravero.tcplugins.wifitransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** The privacy policy screens that the send (HelpActivity) and receive (PrivacyActivity) screens wait on. */
@RunWith(RobolectricTestRunner.class)
public class ShellScreensTest {
    private final TcApplication app = (TcApplication) RuntimeEnvironment.getApplication();
    /**
     * Mode 0 is Context.MODE_PRIVATE. These are the preferences the screens write the confirmation
     * flag into.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("WifiSend", 0);

    private <T extends Activity> T open(Class<T> screen) {
        // The intent data is the same URL that the help test later expects as the first page
        // loaded.
        Intent intent = new Intent(app, screen).setData(Uri.parse(TcApplication.privacyPolicyUrl));
        // Only create() runs, since the web view and buttons these tests use already exist after
        // it.
        return Robolectric.buildActivity(screen, intent).create().get();
    }

    /** The row of OK and Cancel buttons sits above the web view. */
    private static ViewGroup buttons(WebView webView) {
        // Child 0 of the parent is the button row. In that row, child 0 is OK/accept and child 1
        // is Cancel/decline, as the tests use them.
        return (ViewGroup) ((ViewGroup) webView.getParent()).getChildAt(0);
    }

    @Test
    public void helpShowsThePolicyFallsBackToTheAssetAndOkConfirms() throws Exception {
        HelpActivity help = open(HelpActivity.class);
        ShadowWebView web = shadowOf(help.webView);
        assertEquals(TcApplication.privacyPolicyUrl, web.getLastLoadedUrl());

        // Error code -2 is WebViewClient.ERROR_HOST_LOOKUP. Sending it for the policy URL should
        // make the client load the local copy instead.
        web.getWebViewClient().onReceivedError(help.webView, -2, "host not found", TcApplication.privacyPolicyUrl);
        assertEquals(TcApplication.localPrivacyPolicyUrl, web.getLastLoadedUrl());
        // Opening the asset throws if privacy_policy.htm is not packaged, so the fallback page
        // must really exist.
        app.getAssets().open("privacy_policy.htm").close();

        buttons(help.webView).getChildAt(0).performClick();
        assertTrue(prefs.getBoolean("confirmedPrivacyPolicy", false));
        assertEquals(Activity.RESULT_OK, shadowOf(help).getResultCode());
        assertTrue(help.isFinishing());
    }

    @Test
    public void privacyAcceptConfirmsAndDeclineCancels() {
        PrivacyActivity declined = open(PrivacyActivity.class);
        // Decline leaves the flag false and gives RESULT_CANCELED, yet the screen still finishes.
        buttons(declined.webView).getChildAt(1).performClick();
        assertFalse(prefs.getBoolean("confirmedPrivacyPolicy", false));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(declined).getResultCode());
        assertTrue(declined.isFinishing());

        // A new screen is opened, so acceptance is checked on its own after the earlier decline.
        PrivacyActivity accepted = open(PrivacyActivity.class);
        buttons(accepted.webView).getChildAt(0).performClick();
        assertTrue(prefs.getBoolean("confirmedPrivacyPolicy", false));
        assertEquals(Activity.RESULT_OK, shadowOf(accepted).getResultCode());
        assertTrue(accepted.isFinishing());
    }
}
