/*
 * Shows the page given as the launching intent's data URI in a WebView, loading it only when the
 * scheme is http or https. When that URI equals TcApplication.privacyPolicyUrl, an OK and Cancel
 * button row is placed above the page. Downloads started in the page go to a
 * DownloadStartListener. downloadFile saves a URL into a download folder on external storage,
 * shows progress in the window title through tasks run on the UI thread, then restores the title
 * and posts an error dialog or success toast to the application's main handler. The Back key steps
 * back through WebView history before closing the activity.
 */
package com.dravero.tcplugins.wifitransfer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.android.tcplugins.FileSystem.Utilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class HelpActivity extends Activity
{
    WebView webView;
    private String requestPath = "";
    private String pendingTitle;
    private String pendingMessage;
    private String pendingText = "";
    boolean confirmMode = false;
    /**
     * Cached result of isPlayStoreInstalled: 0 means not yet checked, 1 installed, -1 missing.
     * Because it is static, the lookup runs at most once per process.
     */
    static private int playStoreState = 0;
    boolean ready = true;

    TcApplication app;

    public static boolean isPlayStoreInstalled()
    {
        if(playStoreState == 0)
        {
            // Set before the lookup; getPackageInfo throws when the package is absent, which turns
            // it into -1.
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
    protected void onCreate(Bundle savedInstanceState)
    {
        app = TcApplication.getInstance();
        // Applied before super.onCreate and before any content view is set.
        app.applyTheme(this);

        super.onCreate(savedInstanceState);

        ready = true;

        Intent intent = getIntent();
        Uri uri = intent.getData();

        try {
            webView = new WebView(this);
            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            // Only an exact string match with the policy URL adds the button row.
            confirmMode = (uri != null && uri.toString().equals(TcApplication.privacyPolicyUrl));
            if (confirmMode) {
                LinearLayout topLayout = new LinearLayout(this);
                topLayout.setGravity(Gravity.TOP);
                topLayout.setOrientation(LinearLayout.VERTICAL);

                LinearLayout buttonOuterLayout = new LinearLayout(this);
                buttonOuterLayout.setGravity(Gravity.TOP);
                buttonOuterLayout.setOrientation(LinearLayout.HORIZONTAL);

                Button okButton = new Button(this);
                okButton.setText(getString(R.string.button_ok));
                okButton.setOnClickListener(new PrivacyConfirmListener(this));
                LinearLayout.LayoutParams buttonLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                buttonLayout.gravity = Gravity.LEFT;
                // Equal weights split the row width evenly between the two buttons.
                buttonLayout.weight = 1;
                buttonOuterLayout.addView(okButton, buttonLayout);

                Button cancelButton = new Button(this);
                cancelButton.setText(getString(R.string.button_cancel));
                cancelButton.setOnClickListener(new HelpCancelListener(this));
                buttonLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                buttonLayout.gravity = Gravity.LEFT;
                buttonLayout.weight = 1;
                buttonOuterLayout.addView(cancelButton, buttonLayout);

                LinearLayout.LayoutParams buttonRowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                buttonRowParams.gravity = Gravity.CENTER_HORIZONTAL;
                topLayout.addView(buttonOuterLayout, buttonRowParams);

                LinearLayout.LayoutParams webViewLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                webViewLayout.gravity = Gravity.CENTER_HORIZONTAL;
                topLayout.addView(webView, webViewLayout);

                setContentView(topLayout);
            } else
                setContentView(webView);
        } catch (OutOfMemoryError ex) {
            finish();
            return;
        } catch (Throwable ex) {
            finish();
            return;
        }

        setTitle(app.getResourceString(R.string.title_receive_via_wifi));

        webView.setWebViewClient(new HelpWebViewClient(this));

        requestPath = uri != null ? uri.getPath() : null;

        // A missing URI or a URI with no path closes the activity; requestPath is only a presence
        // check and is then reset to empty.
        if (requestPath == null) {
            finish();
            return;
        }

        requestPath = "";

        String scheme = "http";
        // A URI with no scheme makes this call throw, so the http default stays and the URI is
        // still loaded; any other scheme leaves the WebView blank.
        try {
            scheme = uri.getScheme().toLowerCase();
        } catch (Throwable ex) {
            //ignore
        }

        if (scheme.equals("http") || scheme.equals("https")) {
            webView.loadUrl(uri.toString());
        }

        webView.setDownloadListener(new DownloadStartListener(this));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        MenuInflater mi = getMenuInflater();
        try {
            // Without a touchscreen the helpmenu_nobar menu is used. From API 11, with a dialog
            // theme other than DialogLight, helpmenu21a is used; otherwise helpmenu21b.
            if(!app.hasTouchscreen())
                mi.inflate(R.menu.helpmenu_nobar, menu);
            else if((app.sdkVersion >= 11) && (app.getDialogTheme() != R.style.DialogLight))
                mi.inflate(R.menu.helpmenu21a, menu);
            else
                mi.inflate(R.menu.helpmenu21b, menu);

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
                // Back steps back in page history and returns without calling super, so the
                // activity stays open until the history is used up.
                if (webView.canGoBack()) {
                    webView.goBack();
                    return false;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Does blocking network and file I/O, so callers must run it off the UI thread; all UI changes
     * go through runOnUiThread or the main handler.
     */
    public void downloadFile(String url)
    {
        // Saved here so it can be restored once progress tasks have overwritten it.
        String title = getTitle().toString();

        String newTitle = "";
        File file = null;
        BufferedInputStream in = null;
        BufferedOutputStream bos = null;
        // Marks the stage in progress, which later selects the error message: 1 while connecting
        // or reading, 2 while creating or writing the file, 0 after a chunk's progress is reported
        // or at end of stream.
        int status = 1;
        String errorMsg = null;

        try
        {
            String downloadDir = Environment.getExternalStorageDirectory().getAbsolutePath();
            downloadDir = Utilities.withTrailingSlash(downloadDir) + "download";
            File dir = new File(downloadDir);
            // Only the last folder level is created, directly under the external storage root.
            if(!dir.exists())
                dir.mkdir();
            downloadDir += "/";

            URL downloadUrl = new URL(url);
            // The property applies to the whole process, not just this connection.
            System.setProperty("http.keepAlive", "false");
            URLConnection connection = downloadUrl.openConnection();
            HttpURLConnection httpConn = (HttpURLConnection) connection;
            httpConn.setConnectTimeout(5000);
            httpConn.connect();
            in = new BufferedInputStream(connection.getInputStream(), 32768);

            String filename = "download.ext";
            String extension = "";
            int n = url.lastIndexOf('/');
            if(n > 0)
                filename = url.substring(n+1);
            n = filename.lastIndexOf('.');
            if(n > 0)
            {
                extension = filename.substring(n);
                filename = filename.substring(0, n);
            }

            status = 2;
            n = 0;
            // Tries guide.pdf, guide(2).pdf, guide(3).pdf and so on. After 1000 names it stops at
            // guide(1000).pdf even if that file exists, and that file is then opened and
            // overwritten.
            do
            {
                ++n;
                file = new File(downloadDir + filename + (n > 1 ? "(" + n + ")" : "") + extension);
            } while((n < 1000) && (file.exists()));

            newTitle = Utilities.lastPathPart(file.getAbsolutePath(), '/');

            file.createNewFile();

            FileOutputStream fos = new FileOutputStream(file);
            bos = new BufferedOutputStream(fos);

            byte[] buffer = new byte[32768];
            int count;
            status = 1;

            // getContentLength returns -1 when the length is unknown. In that case no progress
            // title or percent updates are shown.
            int size = connection.getContentLength();
            int bytesRead = 0;

            if(size > 0)
                this.runOnUiThread(new ProgressTitleTask(this, newTitle));

            do
            {
                status = 1;
                try
                {
                    count = in.read(buffer);
                    if(count > 0)
                    {
                        status = 2;
                        bos.write(buffer, 0, count);
                        bytesRead += count;
                    }
                }
                catch(Throwable e)
                {
                    // status tells whether reading or writing failed
                    break;
                }

                if(size > 0)
                {
                    status = 0;
                    // Widened to long before multiplying so the product cannot overflow int;
                    // 30,000,000 read of 60,000,000 gives 50.
                    int percent = (int) ((long) bytesRead * 100 / size);
                    this.runOnUiThread(new PercentTitleTask(this, percent, newTitle));
                }

                // A clean end of stream clears status, so no error is reported unless the data
                // came up short.
                if(count <= 0)
                    status = 0;
            } while (count > 0);

            // A status of 1 after the loop means a read threw, and 2 means a write threw. A clean
            // end below the announced size also counts as a read error, for example 900 of 1000
            // bytes; with size -1 that check can never trigger.
            if(status == 1)
            {
                errorMsg = "Read error:\n" + url;
            }
            else if(status == 2)
            {
                errorMsg = "Write error:\n" + file.getAbsolutePath();
            }
            else if(bytesRead < size)
            {
                errorMsg = "Read error:\n" + url;
            }
        }
        catch(Throwable e)
        {
            // The exception message is paired with the URL when the failure happened while
            // reading, otherwise with the file path if a file was chosen.
            errorMsg = e.getMessage() + "\n" + (status == 1 ? url : file != null ? file.getAbsolutePath() : "");
        }

        if(title != null)
            runOnUiThread(new HelpTitleRunnable(this, title));

        // A flush or close failure is reported only when no earlier error was recorded.
        if(bos != null)
        {
            try
            {
                bos.flush();
                bos.close();
            } catch (Throwable e) {
                if(errorMsg == null)
                    errorMsg = "Write error:\n" + file.getAbsolutePath();
            }
        }

        if(in != null)
        {
            try
            {
                in.close();
            } catch (Throwable e) {
                //ignore
            }
        }

        // A success toast is shown only when no error occurred and a target file was chosen.
        if(errorMsg != null)
            app.mainHandler.post(new HelpErrorDialogRunnable(this, errorMsg));
        else if(file != null)
            app.mainHandler.post(new HelpOkToastRunnable(this, newTitle));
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
