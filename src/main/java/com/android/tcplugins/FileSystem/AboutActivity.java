/*
 * Shows a screen that loads a bundled license text into a text view and hands its button to a
 * click listener. The result defaults to cancelled, and the activity finishes itself whenever it
 * is paused, so leaving the screen closes it.
 */
package com.android.tcplugins.FileSystem;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.dravero.tcplugins.wifitransfer.R;
import com.dravero.tcplugins.wifitransfer.TcApplication;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Shows the About dialog for this plugin
 */

public class AboutActivity extends Activity {
    private static final String TC_PACKAGE = "com.dravero.android.TotalCommander";
    private static final String TC_ACTIVITY_SUFFIX = ".TotalCommander";
	Activity activity = this;
	TcApplication app;
    boolean flag = false;
    boolean started=false;
    IPluginFunctions pluginFunctions=null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Nothing in this class sets another result, so a caller sees cancelled unless the click
        // listener sets one.
        setResult(Activity.RESULT_CANCELED);

        setTitle(R.string.app_name);
        setContentView(R.layout.about);       
        app=TcApplication.getInstance();
        
        String data = ""; 
        TextView tv = (TextView) findViewById(R.id.abouttext);

    	InputStream licenseStream = app.getResources().openRawResource(R.raw.license);
    	byte[] inputBuffer = new byte[1024];
    	int bytesRead;
    	// All chunks are collected before decoding, so a multi-byte UTF-8 character split across
    	// two 1024-byte reads still decodes correctly.
    	ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    	
        try {
			// Reads the raw license in 1024-byte chunks until read returns 0 or -1, and decodes it
			// whole. Any read error keeps the text gathered so far, which may be empty.
			while ( (bytesRead = licenseStream.read(inputBuffer))>0 )
			{
				bytes.write(inputBuffer, 0, bytesRead);
			}
    	} catch (Exception e){};
    	// Closing has its own try, so a failure here does not discard the text already read.
    	try { licenseStream.close(); } catch (Exception e){};
    	data = Utilities.bytesToString(bytes.toByteArray(), "UTF-8");
    	
        tv.setText(data);
        
        Button okButton = (Button) findViewById(R.id.Button01);
        // The listener is given this activity, so it can act on it when the button is pressed.
        okButton.setOnClickListener(new AboutClickListener(this));
    }

    
    /**
     * Asks the system to view a fixed web page; if no app can handle the intent, the exception is
     * swallowed and nothing happens.
     */
    final void openGithubPage()
    {
    	Intent i = new Intent( Intent.ACTION_VIEW, Uri.parse("https://github.com/zxing"));
		try {
			startActivity(i);
		} catch (Exception e){};
    }
    
    @Override
	protected void onPause() {
		super.onPause();		
		// Finishing here means that returning to the app, for example after the web page opened,
		// does not show this screen again.
		finish();
	}

};
