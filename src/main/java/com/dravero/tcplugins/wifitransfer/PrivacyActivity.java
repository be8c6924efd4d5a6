/*
 * Shows the page given as the intent's data URI inside a full-window Dialog, with an OK and Cancel
 * button row above a WebView. The OK button, the Cancel button and cancelling the dialog each go
 * to their own listener class. For http or https URIs it first shows a local "Loading..." page,
 * then posts a PrivacyUrlLoader to the application's main handler 100 ms later to load the real
 * address. The menu choice, Back-key history handling and cached package check work the same way
 * as in HelpActivity.
 */
package com.dravero.tcplugins.wifitransfer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.android.tcplugins.FileSystem.Utilities;

@SuppressLint("ResourceType")
public class PrivacyActivity extends Activity
{
    WebView webView;
    private String requestPath = "";
    private String pendingTitle;
    private String pendingMessage;
    private String pendingText = "";

    Dialog dialog = null;
    private RelativeLayout rootLayout = null;

    boolean ready = true;
    private TcApplication app;

    /**
     * Same cache as in HelpActivity but kept separately: 0 unchecked, 1 installed, -1 missing.
     */
    static private int playStoreState = 0;

    public static boolean isPlayStoreInstalled()
    {
        if(playStoreState == 0)
        {
            playStoreState = 1;
            try
            {
                TcApplication app = TcApplication.getInstance();
                app.getPackageManager().getPackageInfo("com.android.vending", 0);
            } catch (Throwable e) {
                playStoreState = -1;
            }
        }
        return (playStoreState > 0);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        app = TcApplication.getInstance();

        // Below API 11 the normal theme is applied, and from API 11 the translucent one, always
        // before super.onCreate.
        if(Utilities.getSdkVersion() < 11)
            app.applyTheme(this);
        else
            app.applyTranslucentTheme(this);

        super.onCreate(savedInstanceState);

        ready = true;

        Intent intent = getIntent();
        Uri uri = intent.getData();

        dialog = null;
        try
        {
            webView = new WebView(this);
            webView.setContentDescription("Privacy Policy");

            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);

            // From API 11 the dialog uses the application's dialog theme, and before that the
            // platform's plain Theme.
            if(Utilities.getSdkVersion() >= 11)
                dialog = new Dialog(this, app.getDialogTheme());
            else
                dialog = new Dialog(this, android.R.style.Theme);

            rootLayout = new RelativeLayout(this);
            rootLayout.setGravity(Gravity.TOP);

            LinearLayout linearLayout = new LinearLayout(this);
            linearLayout.setGravity(Gravity.TOP);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);

            Button okButton = new Button(this);
            okButton.setText(getString(R.string.button_ok));
            okButton.setOnClickListener(new PrivacyAcceptListener(this));
            LinearLayout.LayoutParams okButtonLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            okButtonLayout.gravity = Gravity.LEFT;
            okButtonLayout.weight = 1;
            linearLayout.addView(okButton, okButtonLayout);

            Button cancelButton = new Button(this);
            cancelButton.setText(getString(R.string.button_cancel));
            cancelButton.setOnClickListener(new PrivacyDeclineListener(this));
            // Back or an outside touch cancels the dialog and goes to PrivacyCancelListener, which
            // is separate from the Cancel button's listener.
            dialog.setOnCancelListener(new PrivacyCancelListener(this));

            LinearLayout.LayoutParams cancelButtonLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            cancelButtonLayout.gravity = Gravity.LEFT;
            cancelButtonLayout.weight = 1;
            linearLayout.addView(cancelButton, cancelButtonLayout);

            RelativeLayout.LayoutParams buttonRowParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Id 1 lets the WebView be placed BELOW the row in the RelativeLayout. The literal id
            // is why ResourceType is suppressed on the class.
            linearLayout.setId(1);
            rootLayout.addView(linearLayout, buttonRowParams);

            RelativeLayout.LayoutParams webViewLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            webViewLayout.addRule(RelativeLayout.BELOW, linearLayout.getId());
            rootLayout.addView(webView, webViewLayout);

            LinearLayout.LayoutParams rootLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            dialog.setContentView(rootLayout, rootLayoutParams);

            // From API 11 the dialog window is sized to fill the screen; the copied attributes are
            // applied only after show().
            if(Utilities.getSdkVersion() >= 11)
            {
                WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                params.copyFrom(dialog.getWindow().getAttributes());
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
                params.height = WindowManager.LayoutParams.MATCH_PARENT;

                dialog.show();
                dialog.getWindow().setAttributes(params);
            }
            else
                dialog.show();
        } catch (OutOfMemoryError ex) {
            finish();
            return;
        } catch (Throwable ex) {
            finish();
            return;
        }

        if(dialog == null) {
            setTitle(app.getResourceString(R.string.title_receive_via_wifi));
        }

        webView.setWebViewClient(new PrivacyWebViewClient(this));

        // A missing URI or a URI with no path closes the activity; requestPath is then only reset
        // to empty.
        requestPath = uri != null ? uri.getPath() : null;

        if (requestPath == null) {
            finish();
            return;
        }

        requestPath = "";

        String scheme = "http";
        // A missing scheme throws here and keeps the http default, so the URI is still loaded.
        try {
            scheme = uri.getScheme().toLowerCase();
        } catch (Throwable ex) {
            //ignore
        }

        if (scheme.equals("http") || scheme.equals("https")) {
            // Placeholder page shown until the delayed loader replaces it with the real URL.
            webView.loadData("<html><body><h2>Loading...</h2></body></html>", "text/html; charset=utf-8", "utf-8");

            String loadUrl = uri.toString();

            // The real load is posted 100 ms later on the main handler rather than started inside
            // onCreate.
            app.mainHandler.postDelayed(new PrivacyUrlLoader(this, loadUrl), 100);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        MenuInflater mi = getMenuInflater();
        try {
            // The menu resource is chosen with the same touchscreen, SDK and theme rules as in
            // HelpActivity.
            if (!app.hasTouchscreen()) {
                mi.inflate(R.menu.helpmenu_nobar, menu);
            } else if ((app.sdkVersion >= 11) && (app.getDialogTheme() != R.style.DialogLight)) {
                mi.inflate(R.menu.helpmenu21a, menu);
            } else {
                mi.inflate(R.menu.helpmenu21b, menu);
            }

            return true;
        } catch (Throwable ex) {
            return false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (event != null)
        {
            if (keyCode == KeyEvent.KEYCODE_BACK)
            {
                // Back walks the page history first and reaches super only when there is no page
                // left to return to.
                if (webView.canGoBack()) {
                    webView.goBack();
                    return false;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.exit:
                finish();
                return true;

            default:
                return false;
        }
    }
}
