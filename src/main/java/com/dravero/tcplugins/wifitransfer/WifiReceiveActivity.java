/*
 * Scans a QR code with the camera, or takes a typed address, and then either hands a transfer URL
 * on or first joins the Wi-Fi network that follows the URL. onCreate builds a dialog and checks
 * the privacy policy, then permissions. setupSurface waits for the surface callbacks, which call
 * initSurfaceBackground. It posts CameraPreviewStarter, which runs startCameraPreview, and each
 * preview frame goes to a QrScanTask thread. A found or typed address goes through openUrl and
 * handleUrl; a URL with a network part starts ReceiveConnectTask. connectToNetwork blocks for
 * seconds with sleeps and polling, sharing app.cancelRequested, pendingUrl and the Wi-Fi flags
 * with the UI callbacks. The camera is released in onPause below API 24 and in onStop from API 24.
 */
package com.dravero.tcplugins.wifitransfer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.tcplugins.FileSystem.AndroidMFunctions;
import com.android.tcplugins.FileSystem.MySocket;
import com.android.tcplugins.FileSystem.PicoServer;
import com.android.tcplugins.FileSystem.Utilities;
import com.android.tcplugins.FileSystem.ZXing.CameraConfigurator;
import com.android.tcplugins.FileSystem.ZXing.CameraDisplay;
import com.android.tcplugins.FileSystem.ZXing.CameraSelector;

import java.net.InetAddress;
import java.util.Iterator;
import java.util.List;

/**
 * Also acts as the surface and preview-frame callback for the camera view, so the same instance is
 * registered and removed on the surface holder.
 */
public class WifiReceiveActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback
{
	/**
	 * Request codes for onActivityResult; they must stay distinct from REQUEST_PRIVACY_BASE and
	 * REQUEST_PRIVACY_BASE+1, that is 11 and 12.
	 */
	public static final int REQUEST_RETRY_URL=13;
	public static final int REQUEST_WIFI_PANEL=14;
	public static String URL_KEY="url";
	WifiManager wifiManager;
	TcApplication app;
	volatile Camera camera=null;
	/**
	 * -1 lets openCamera ask CameraSelector to choose; a saved index is read back from the
	 * "WifiSend" preferences in onCreate.
	 */
	private int cameraIndex=-1;
	private int cameraOrientation=0;
	private boolean cameraFrontFacing=false;
	private boolean surfaceCallbackAdded;

	/**
	 * Set once the preview size has been computed for the current camera; switchCamera clears it
	 * so the next camera is measured again.
	 */
	private boolean previewSizeDetected=false;

	Point preferredSize=new Point(-1,-1); // preferred preview size
	Point previewSize=new Point(-1,-1); // resolution to use for preview and zxing

	com.google.zxing.qrcode.QRCodeReader qrReader=null;
	Dialog dialog;
	Dialog infoDialog;
	/**
	 * Read from the "internal" boolean extra in onResume; when true, handleUrl stores the URL in
	 * app.pendingName instead of starting another activity.
	 */
	boolean launchedInternally=true;
	boolean parametersChanged=false;
	/**
	 * False while a permission request, Wi-Fi panel or network request is outstanding; onPause and
	 * onStop use it to decide whether to mark app.pendingName.
	 */
	boolean permissionChecked=true;
	boolean resultReceived=true;

	private boolean previewStarted=false;
	boolean cameraReleased=false;
	/**
	 * Compared with the time of a location denial; a denial within 500 ms of it opens the app's
	 * settings page.
	 */
	long lastPermissionTime=-1;
	private String pendingUrl=null; // stores the URL while we wait for location permission or location services
	private boolean frameBusy=false;
	private boolean wifiTurnedOff=false; // set when the Wi-Fi panel returns with Wi-Fi still off
	private boolean resumed=true; // true while the activity is in the foreground
	boolean previewScheduled=false; // set when the camera start has been posted; draw surface background first, start camera on a later event loop iteration

	public static int REQUEST_PRIVACY_BASE=11; // privacy policy confirmation, +1 if the info dialog is to be shown afterwards
	
	/**
	 * From SDK 9 the saved or chosen index is used and CameraSelector supplies orientation and
	 * facing; a negative index returns null, which startCameraPreview treats as no camera. Older
	 * devices get index 0, orientation 90 and a rear camera.
	 */
	private Camera openCamera() {
		if( Utilities.getSdkVersion()>=9 ) {
			if (cameraIndex==-1) {
				cameraIndex=CameraSelector.chooseCamera(); // choose camera, set orientation and facing
			} else {
				CameraSelector.readCameraInfo(cameraIndex); // just get camera facing and orientation without choosing it
			}
			if (cameraIndex>=0) {
				cameraOrientation=CameraSelector.orientation;
				cameraFrontFacing=CameraSelector.frontFacing;
				return Camera.open(cameraIndex);
			}
			return null;
		} else {
			cameraIndex=0;
			cameraOrientation=90;
			cameraFrontFacing=false;
			return Camera.open();
		}
	}


	/**
	 * Runs on the UI thread for each delivered frame: it resizes the preview view to the frame's
	 * aspect ratio and hands the frame to a new QrScanTask thread.
	 */
	private void decodeFrameAsync(int width, int height, byte[] data) {
		// Adapt the preview view to the aspect ratio of the camera frames
		SurfaceView surfaceView=(SurfaceView)dialog.findViewById(R.id.surfaceView1);
		if (surfaceView!=null) {
			RelativeLayout relativeLayout;
			relativeLayout=(RelativeLayout)dialog.findViewById(R.id.mainLayout);
			if (relativeLayout!=null && relativeLayout.getWidth()>100) {
				int w=0,h=0;
				// Portrait layout uses the frame rotated: with surface height 1200 and an 800x600
				// frame, w=1200*600/800=900. Landscape gives w=1200*800/600=1600.
				if (relativeLayout.getHeight()>=relativeLayout.getWidth()) {
					h=surfaceView.getHeight();
					w=(h*height)/width;
				} else {
					h=surfaceView.getHeight();
					w=(h*width)/height;
				}
				// Layout is changed only for a width above 100 and when it differs from the
				// current width by more than 10, which avoids a relayout on every frame.
				if (w>100 && Math.abs(w-surfaceView.getWidth())>10) {
					ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
					lp.width=w;
					lp.height=h;
					surfaceView.setLayoutParams(lp);
				}
			}
		}
		QrScanTask task = new QrScanTask(this,data,width,height);
		Thread thread = new Thread(task);
		thread.start();
	}
	
	/**
	 * Exceptions from CameraConfigurator are swallowed, so a failure leaves params as they were
	 * and the caller still calls setParameters.
	 */
	private void applyScanSettings(Camera cam,Camera.Parameters params,boolean changePartialSetting) {
		if(Utilities.getSdkVersion()>=5) {
			try {
				CameraConfigurator.applySettings(params,true, true,changePartialSetting);
			} catch (Throwable e) {}
		}
	}
	
	/**
	 * Blocks the calling thread for 2 seconds after showing the message, so a following message or
	 * return is delayed.
	 */
	private void showErrorAndPause(String text) {
		try {
			Utilities.showMessage(text,"");
			Thread.sleep(2000);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Cycles through the cameras modulo the count, e.g. with two cameras index 1 becomes 0. The
	 * old camera is released first and the flags are cleared so startCameraPreview opens and
	 * measures the new one.
	 */
	final void switchCamera() {
		if (Utilities.getSdkVersion()<9 || camera==null) return;
		int num=CameraSelector.getCameraCount();
		if (num>1) {
			camera.release();
			camera=null;
			parametersChanged=false;
			previewSizeDetected=false; // retest on new camera
			cameraIndex=(cameraIndex+1)%num;
			setupSurface();
			// Persisted so onCreate starts with the same camera next time; the button shows the
			// index plus one.
			SharedPreferences settings=getSharedPreferences("WifiSend", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor=settings.edit();
			editor.putInt("cameraIndex",cameraIndex);
			editor.commit();
			TextView buttonCam=(TextView)dialog.findViewById(R.id.buttonCam);
			if (buttonCam!=null) {
				buttonCam.setText(""+(cameraIndex+1));
			}
		}
	}
	
	private void setupSurface() {
		SurfaceView surfaceView=(SurfaceView)dialog.findViewById(R.id.surfaceView1);

		if(surfaceView!=null) {
			// Passed later to chooseBestPreviewSize by detectPreviewSize as the target preview
			// resolution.
			preferredSize.x=800;preferredSize.y=600;
		
			SurfaceHolder holder=surfaceView.getHolder();
			if ( !surfaceCallbackAdded ) {
				holder.addCallback(this);
				holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			
				// If the surface does not exist yet the flag stays false, and surfaceCreated or
				// surfaceChanged calls initSurfaceBackground instead.
				if (!isSurfaceReady(holder)) {
					// surfaceCreated/surfaceChanged will continue once the surface exists
					return;
				}
				surfaceCallbackAdded=true;
			}
			// the camera preview is only started once the surface exists
			initSurfaceBackground(holder);
		}
	}
	
	/**
	 * Returns true when the current SSID, with its surrounding quotes removed, matches the wanted
	 * name; "*" stands for a fixed default name. With "?", or when the current SSID starts with
	 * "<" and the wanted one does not, it resolves the server host and counts a matching local
	 * interface address as connected. Each decision path shows a message and sleeps 2 s, and any
	 * exception gives false.
	 */
	private boolean isAlreadyConnected(String wifiNetwork,String serverURL) {
		try {
			WifiInfo wifiInfo=wifiManager.getConnectionInfo();
			String currentSSID=wifiInfo.getSSID();
			if (currentSSID==null) currentSSID="-";
			else if (currentSSID.startsWith("\"") && currentSSID.endsWith("\"")) currentSSID=currentSSID.substring(1,currentSSID.length()-1);
			// && binds tighter than ||, so "?" always takes this branch whatever the current SSID
			// is.
			if ( wifiNetwork.equals("?") || currentSSID.startsWith("<") && !wifiNetwork.startsWith("<")) {
				// SSID not available: check whether the server is in the same local network
				try {
				    InetAddress serverAddr = InetAddress.getByName(serverURL);
					if (serverAddr!=null) {
					    InetAddress localAddr = Utilities.getLocalAddressFor(serverAddr);
					    if (localAddr!=null) {
							Utilities.showMessage("Found network:","Local:"+localAddr.toString()+"\nRemote:"+serverAddr.toString());
							Thread.sleep(2000);
					    	return true;
					    }
					}
				} catch (Throwable e) {
				}
				return false;
			}
			Utilities.showMessage("SSID comparison:",(wifiNetwork.equals("*")?"Total_Commander":wifiNetwork)+"\n"+currentSSID);
			Thread.sleep(2000);

			if (wifiNetwork.equals("*")) {
				if (currentSSID.equals("Total_Commander")) return true;
				return false;
			}
			if (currentSSID.equals(wifiNetwork)) return true;
		} catch (Throwable e) {
			Utilities.showMessage("wifiInfo.getSSID failed",e.toString());
			try {
				Thread.sleep(2000);
			} catch (Throwable e2) {}
		}
		return false;
	}

	public static void logInfo(String tag, String text) {
	}

	/**
	 * Below SDK 5 the camera's current preview size is used without searching for a better one.
	 */
	private Point chooseBestPreviewSize(Camera.Parameters parameters,Point desiredSize) {
		if(Utilities.getSdkVersion()>=5) {
			return CameraConfigurator.findPreviewSize(parameters, desiredSize);
		} else {
			Camera.Size currentSize=parameters.getPreviewSize();
			return new Point(currentSize.width,currentSize.height);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Request code 12 means the info dialog should be shown after acceptance; any other result
		// ends the activity because the policy was not accepted.
		if (requestCode==REQUEST_PRIVACY_BASE || requestCode==REQUEST_PRIVACY_BASE+1) {
			if (resultCode==Activity.RESULT_OK) {
				checkPermissions(requestCode==REQUEST_PRIVACY_BASE+1);
			} else {
				finish();
			}
		} else if (requestCode==REQUEST_RETRY_URL) {
			resultReceived=true;
			// pendingUrl is cleared before retrying so handleUrl can store the URL again if it
			// still has to wait.
			String url=pendingUrl;
			pendingUrl=null;
			handleUrl(url);      // return value can be ignored because we don't care here
		} else if (requestCode==REQUEST_WIFI_PANEL) {
			// returning from the Wi-Fi panel - check whether WiFi is now enabled
			try {
				permissionChecked=true;
				// Waits a second before reading the state; wifiTurnedOff ends the polling loop in
				// waitForWifiState early.
				Thread.sleep(1000);
				if ( wifiManager!=null && !wifiManager.isWifiEnabled()) {
					wifiTurnedOff=true;
				}
			} catch (Throwable e) {}
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Orientation is only updated once a camera has been set up; before that
		// startCameraPreview sets it anyway.
		if (previewSizeDetected) {
			try {
			    if( Utilities.getSdkVersion()>=9 ) {
					CameraDisplay.setDisplayOrientation(this,cameraIndex,cameraFrontFacing,cameraOrientation, camera, -1);
			    }
			} catch (Throwable e) {
			}
		}
		// delay 250ms so the screen can finish rotating
		app.mainHandler.postDelayed(new ReceiveLayoutTask(this),250);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		frameBusy=false;
		resumed=true;
		
		// The theme must be applied before super.onCreate so the window uses it.
		Utilities.uiThread=Thread.currentThread();

		app=TcApplication.getInstance();
		wifiManager = (WifiManager)app.getSystemService(Context.WIFI_SERVICE);
		//--- Apply theme ---
		if (Utilities.getSdkVersion()<11) {
			app.applyTheme(this);
		} else {
			app.applyTranslucentTheme(this);
		}
		super.onCreate(savedInstanceState);
		surfaceCallbackAdded=false;
		
		// Stays canceled unless handleUrl accepts a URL and sets RESULT_OK.
		setResult(Activity.RESULT_CANCELED);
		if(Utilities.getSdkVersion()>=11) {
			dialog=new Dialog(this,app.getDialogTheme());
		} else dialog=new Dialog(this,android.R.style.Theme);
		String title=app.getResourceString(R.string.title_receive_via_wifi);
		int pos=title.indexOf(" (");
		// Cuts the title at the first " (", e.g. "Abc (x)" becomes "Abc".
		if (pos>0) title=title.substring(0,pos);
		dialog.setTitle(title);
		dialog.setContentView(R.layout.activity_wifi_receive);
		dialog.setOnCancelListener(new CancelDismissListener(this));
		
		Button button=(Button)dialog.findViewById(R.id.button1);
		if (button!=null) {
			button.setOnClickListener(new ReceiveEditorClickListener(this));
		}
		RelativeLayout relativeLayout=(RelativeLayout)dialog.findViewById(R.id.mainLayout);
		if (relativeLayout!=null) {
			relativeLayout.setOnKeyListener(new ReceiveKeyListener(this));
		}
		button=(Button)dialog.findViewById(R.id.buttonHelp);
		if (button!=null) {
			button.setOnClickListener(new ReceiveInfoClickListener(this));
		}

		EditText url=(EditText)dialog.findViewById(R.id.editText1);
		// handle the Go/Done key of the keyboard
		url.setOnEditorActionListener(new ReceiveEditorActionListener(this));

		TextView buttonCam=(TextView)dialog.findViewById(R.id.buttonCam);
		if (buttonCam!=null) {
			buttonCam.setOnClickListener(new ReceiveButtonListener(this));
		}

		dialog.show();
		
		boolean showInfo=true;
		
		SharedPreferences settings=getSharedPreferences("WifiSend", Context.MODE_PRIVATE);
		showInfo=settings.getBoolean("receiveInfo",true);

		app.privacyPolicyAccepted=settings.getBoolean("confirmedPrivacyPolicy", false);
		if (Utilities.getSdkVersion()>=9) {
			cameraIndex=settings.getInt("cameraIndex",-1);
			int num=CameraSelector.getCameraCount();
			// A stored index that no longer exists, e.g. 2 on a device with two cameras, falls
			// back to -1 so CameraSelector chooses again.
			if (cameraIndex>=num) {
				cameraIndex=-1;
			}
			if (buttonCam!=null) {
				if (num>1) {
					if (cameraIndex>=0) buttonCam.setText(""+(cameraIndex+1));
				} else buttonCam.setVisibility(View.GONE);
			}
		} else if (buttonCam!=null) buttonCam.setVisibility(View.GONE);
		if (!app.privacyPolicyAccepted) {
			try {
				// ask for confirmation of privacy policy
				setIntent(null);
				Intent intent=new Intent(this, PrivacyActivity.class);
				intent.setData(Uri.parse(TcApplication.privacyPolicyUrl));
				// The request code encodes whether the info dialog follows: 11 without it, 12 with
				// it.
				startActivityForResult(intent,REQUEST_PRIVACY_BASE+(showInfo?1:0));
			} catch (Throwable e) {
			}
		} else {
			checkPermissions(showInfo);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		resumed=false;

		// app.pendingName is only set to "" when it is still null, so a URL already stored by
		// handleUrl is kept.
		if ((permissionChecked || Utilities.getSdkVersion()<Build.VERSION_CODES.M) && app.pendingName==null ) {
			app.pendingName="";
		}
		
		if (Utilities.getSdkVersion()<24) {
			// on Android 7+, the camera is released in onStop instead
			releaseCamera();
			cameraReleased=true;
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		// hide initial background when the camera starts providing frames
		SurfaceView surfaceView=(SurfaceView)dialog.findViewById(R.id.backgroundView1);
		if (surfaceView!=null && surfaceView.getVisibility()==View.VISIBLE) {
			surfaceView.setVisibility(View.GONE);
		}
		Point pv=previewSize;
		if (pv!=null) {
			// skip frame if still handling the previous one
			if (frameBusy) return;
			frameBusy=true;
			decodeFrameAsync(pv.x, pv.y, data);
			frameBusy=false;
		}
	}

	@Override
	public void onRequestPermissionsResult(int reqCode, String[] permissions,
			int[] grantResults) {
		try {
			permissionChecked=true;
			// Codes 2 and 3 take the camera path and code 4 the location path; only the first
			// grant result is checked.
			if (reqCode==2 || reqCode==3) {
				if (grantResults[0]==PackageManager.PERMISSION_GRANTED) {
					// A grant reported here while the camera permission is still missing ends the
					// whole process.
					if (!AndroidMFunctions.hasCameraPermission(this)) {
						System.exit(0);
					} else {
						SharedPreferences settings=getSharedPreferences("WifiSend", Context.MODE_PRIVATE);
						cameraIndex=settings.getInt("cameraIndex",-1);
						int num=CameraSelector.getCameraCount();
						if (cameraIndex>=num) {
							cameraIndex=-1;
						}
						TextView buttonCam=(TextView)dialog.findViewById(R.id.buttonCam);
						if (num<=1 && buttonCam!=null) {
							buttonCam.setVisibility(View.GONE);
						}
						// With the camera permission now granted the surface and camera preview
						// are set up again.
						setupSurface();
					}
				}
			}
			if (reqCode==4) {
				// location
				if (grantResults[0]==PackageManager.PERMISSION_GRANTED && AndroidMFunctions.hasLocationPermission(this)) {
					String url=pendingUrl;
					if (url!=null) {
						pendingUrl=null;
						handleUrl(url);
					}
				} else { // permission denied
					if (Math.abs(System.currentTimeMillis()-lastPermissionTime)<500) {
						// denied immediately: offer the app's settings page
						Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						Uri uri = Uri.fromParts("package", getPackageName(), null);
						intent.setData(uri);
						startActivity(intent);
					}
					if (app.pendingName==null)
						app.pendingName="";
					pendingUrl=null;
					finish();
				}
			}
		}catch (Throwable e) {
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		resumed=true;

		cameraReleased=false;
		parametersChanged=false;
		
		launchedInternally=false;
		Intent intent=getIntent();
		if (intent!=null) {
			Bundle extra=intent.getExtras();
			launchedInternally=extra!=null?extra.getBoolean("internal", false):false;
		}
		SurfaceView surfaceView=(SurfaceView)dialog.findViewById(R.id.surfaceView1);
		// The preview view is made invisible when no camera could be opened, and then no new setup
		// is tried here.
		if (surfaceView!=null && surfaceView.getVisibility()==View.VISIBLE)
			setupSurface();
	}

	@Override
	protected void onStop() {
		super.onStop();
		resumed=false;

		// From API 23, onStop marks app.pendingName when no permission request is outstanding,
		// while onPause does so when one is done or below API 23.
		if ( Utilities.getSdkVersion()>=Build.VERSION_CODES.M && !permissionChecked && resultReceived && app.pendingName==null) {
			app.pendingName="";
		}
		
		if (Utilities.getSdkVersion() >= Build.VERSION_CODES.N) {
			releaseCamera();
			cameraReleased=true;
		}
	}

	// Switches Wi-Fi on or off and waits until the state has changed.
	public boolean waitForWifiState(boolean enabled) // start enabling/disabling and wait
	{
		boolean wasEnabled=wifiManager.isWifiEnabled();
		if (wasEnabled!=enabled) {
			long startTime;
			boolean success=false;
			long panelSlop=0; // extra wait while the Wi-Fi panel is open
			if ( enabled && Utilities.getSdkVersion()>=29 ) {
				// Wi-Fi can no longer be switched on by the app, show the Wi-Fi panel instead
				if ( !wasEnabled ) {
					try {
						permissionChecked=false; // until return from the panel
						startActivityForResult(new Intent(Settings.Panel.ACTION_WIFI),REQUEST_WIFI_PANEL);
						panelSlop=30000;
					} catch (Throwable e) {}
				}
				success=true;
			} else {
				success=wifiManager.setWifiEnabled(enabled);
			}
			if (!success) {
				return false;
			}
			startTime=SystemClock.uptimeMillis();
			if (enabled) {
				wifiTurnedOff=false;
				do {
					if( wifiManager.isWifiEnabled() ) {
						try {
							Thread.sleep(2000);
						} catch (Throwable e) {}
						break;
					}
					try {
						Thread.sleep(100);
					} catch ( Throwable e ) {}
				} while (Math.abs(SystemClock.uptimeMillis()-startTime)<5000+panelSlop
						&& !app.cancelRequested
						&& !wifiTurnedOff);
			} else {
				while( Math.abs(SystemClock.uptimeMillis()-startTime)<2000 );
			}
		}
		return wifiManager.isWifiEnabled()==enabled;
	}

	/**
	 * stopPreview and release each have their own try so a failing stop still releases the camera;
	 * the surface callback is removed so a later setupSurface registers it again.
	 */
	protected void releaseCamera() {
		if (camera!=null) {
			try {
				camera.stopPreview();
			} catch (Throwable e) {
			}
			try {
				camera.release();
			} catch (Throwable e) {
			}
			camera=null;
		}
		if (surfaceCallbackAdded) {
			try {
				SurfaceView surfaceView=(SurfaceView)dialog.findViewById(R.id.surfaceView1);
				surfaceView.getHolder().removeCallback(this);
				surfaceCallbackAdded=false;
			} catch (Throwable e) {}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		if (holder!=null && holder.getSurface()!=null) {
			// A valid surface here means the surface exists even if surfaceCreated did not run for
			// this holder.
			surfaceCallbackAdded=true;
			initSurfaceBackground(holder);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (holder!=null && !surfaceCallbackAdded) {
			surfaceCallbackAdded=true;
			initSurfaceBackground(holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Cleared so the next setupSurface adds the callback again and waits for the new surface.
		surfaceCallbackAdded=false;
	}

	final boolean isSurfaceReady(SurfaceHolder holder) {
		// A holder counts as ready when its surface exists and is not still being created.
		return surfaceCallbackAdded || (holder!=null && !holder.isCreating() && holder.getSurface()!=null);
	}

	private void initSurfaceBackground(SurfaceHolder holder) {
		// The black fill only happens before the first preview has started and only while the
		// background view is still shown.
		if (!previewStarted) {
			// fill the background view black until the camera delivers frames
			Paint paint=new Paint();
			paint.setColor(Color.BLACK);
			SurfaceView background=(SurfaceView)dialog.findViewById(R.id.backgroundView1);
			if (background!=null && background.getVisibility()==View.VISIBLE) {
				SurfaceHolder backgroundHolder=background.getHolder();
				if (backgroundHolder!=null) {
					Canvas canvas=backgroundHolder.lockCanvas();
					if (canvas!=null) {
						canvas.drawRect(0,0,background.getWidth(),background.getHeight(),paint);
						backgroundHolder.unlockCanvasAndPost(canvas);
					}
				}
			}
		}
		// Only one camera start is posted per activity instance while previewScheduled stays true.
		if (!previewScheduled) {
			previewScheduled=true;
			// start the camera on a later event loop iteration so the background is shown first
			app.mainHandler.postDelayed(new CameraPreviewStarter(this,holder),100);
		}
	}

	/**
	 * Opens the camera if needed and returns false when that fails, hiding both views. The preview
	 * size is measured once per camera and the scan settings are applied. It then starts the
	 * preview with a one-shot frame callback; once a camera exists it returns true even if later
	 * steps fail.
	 */
	final boolean startCameraPreview(SurfaceHolder holder) {
		Camera cam=camera;
		String flattened=null;
		if (cam==null) {
			try {
				int oldIndex=cameraIndex;
				camera=openCamera();
				// The button only gets a number here when CameraSelector chose the camera because
				// no index was saved.
				if (oldIndex==-1 && cameraIndex>=0 && camera!=null) {
					TextView buttonCam=(TextView)dialog.findViewById(R.id.buttonCam);
					if (buttonCam!=null) {
						buttonCam.setText(""+(cameraIndex+1));
					}
				}
			} catch (Throwable e) {
				camera=null;
				if (e.getMessage()!=null) {
					// A missing camera permission from API 23 is not shown as an error, since the
					// permission request handles that case.
					if (app.sdkVersion<23 || AndroidMFunctions.hasCameraPermission(this)) {
						Utilities.showError(this,e.getMessage());
					}
				}
			}
			SurfaceView surfaceView=(SurfaceView)dialog.findViewById(R.id.surfaceView1);
			if (camera==null) {
				if (surfaceView!=null) {
					surfaceView.setVisibility(View.INVISIBLE);
				}
				SurfaceView background=(SurfaceView)dialog.findViewById(R.id.backgroundView1);
				if (background!=null) {
					background.setVisibility(View.INVISIBLE);
				}
				return false;
			}
			if (surfaceView!=null) {
				surfaceView.setVisibility(View.VISIBLE);
			}
			try {
				if (Utilities.getSdkVersion()>=9) {
					CameraDisplay.setDisplayOrientation(this,cameraIndex,cameraFrontFacing,cameraOrientation,camera,-1);
				}
				previewStarted=true;
				camera.setPreviewDisplay(holder);
			} catch (Throwable e) {
				try {
					camera.release();
				} catch (Throwable e1) {}
				camera=null;
				if (e.getMessage()!=null) {
					Utilities.showError(this,e.getMessage());
				}
				return false;
			}
		}
		if (!previewSizeDetected) {
			previewSizeDetected=true;
			detectPreviewSize(camera);
		}
		Camera.Parameters parameters=null;
		try {
			parameters=camera.getParameters();
		} catch (Throwable e) {}
		if (parameters!=null) {
			// The flattened original parameters allow a fallback when the full scan settings are
			// rejected.
			flattened=parameters.flatten();
		}
		try {
			parametersChanged=false;
			applyScanSettings(camera,parameters,false);
			camera.setParameters(parameters);
		} catch (Throwable e) {
			// restore the original parameters and try again
			if (flattened!=null) {
				try {
					Camera.Parameters restored=camera.getParameters();
					restored.unflatten(flattened);
					camera.setParameters(restored);
					applyScanSettings(camera,restored,true);
					camera.setParameters(restored);
				} catch (Throwable e1) {}
			}
		}
		try {
			Camera.Parameters sizeParameters=camera.getParameters();
			Point size=previewSize;
			// previewSize keeps its last value, or -1,-1 when detection found no positive size;
			// any exception here is reported and the preview is still started.
			sizeParameters.setPreviewSize(size.x,size.y);
			camera.setParameters(sizeParameters);
		} catch (Throwable e) {
			if (e.getMessage()!=null) {
				Utilities.showError(this,e.getMessage());
			}
		}
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
			camera.setOneShotPreviewCallback(this);
		} catch (Throwable e) {
			if (e.getMessage()!=null) {
				Utilities.showError(this,e.getMessage());
			}
		}
		return true;
	}

	/**
	 * Only a size with both sides positive replaces previewSize.
	 */
	private void detectPreviewSize(Camera cam) {
		Point size=chooseBestPreviewSize(cam.getParameters(),preferredSize);
		if (size.x>0 && size.y>0) {
			previewSize=size;
		}
	}

	private boolean isDigit(char c) {
		// Matches the ASCII characters '0' to '9'.
		return c>=48 && c<=57;
	}
	
	/**
	 * Returns 1 when the URL was accepted and either the connection was started or the activity is
	 * finishing. It returns -1 when it waits for location permission or location services, with
	 * the URL kept in pendingUrl, and 0 when the URL is not accepted.
	 */
	final int handleUrl(String url) {
		if ( isValidIpUrl(url)) {
			// indexOf(0) searches for the character with code zero, which separates the URL from
			// the network part.
			int pos=url.indexOf(0);
			// a network name may follow after a zero character
			boolean hasSsid=false;
			if ( pos>0 ) {
				String ssidPart=url.substring(pos+1);
				// A network part beginning with '*' needs no SSID check, so it does not trigger
				// the location requirements.
				if (ssidPart.length()>0 && ssidPart.charAt(0)!='*')
					hasSsid=true;
			}
			// From SDK 27 reading the SSID needs location permission; from SDK 29 location
			// services must also be on.
			if ( hasSsid && app.sdkVersion>=27 && !AndroidMFunctions.hasLocationPermission(this)) {
				// reading the SSID requires location permission
				pendingUrl=url;
				app.mainHandler.post(new ReceiveLocationPermissionRunnable(this));
				return -1;
			}
			if ( hasSsid && app.sdkVersion>=29 && !Utilities.isLocationEnabled(this)) {
				// location services must be turned on so we can get the SSID
				pendingUrl=url;
				app.mainHandler.post(new ReceiveLocationRunnable(this));
				return -1;
			}

			Intent intent=new Intent();
			setResult(Activity.RESULT_OK,intent);
			boolean success=false;
			// save URL as "server address" so in case we receive again later, the URL is prefilled.
			if ( pos<=0 ) {
				app.saveServerAddress(url);
			} else {
				app.cancelRequested=false;
				// connect to the network in the background
				app.mainHandler.post(new ReceiveConnectingRunnable(this));
				// Joining the network blocks, so ReceiveConnectTask runs it on its own thread
				// while ReceiveConnectingRunnable updates the UI thread.
				Thread thread=new Thread(new ReceiveConnectTask(this,url));
				thread.start();
				return 1;
			}
			if (!launchedInternally) {
				intent.setAction(Intent.ACTION_VIEW);
				// An explicit ACTION_VIEW intent to a fixed package and class with a zip MIME
				// type; if it cannot start, the activity stays open and 0 is returned.
				intent.setClassName("com.dravero.android.TotalCommander", "com.dravero.android.TotalCommander.TotalCommander");
				intent.setDataAndType(Uri.parse("content://///wifitransfer"), "application/zip");
				try {
					startActivity(intent);
					success=true;
				} catch(Throwable e) {
				}
			} else {
				app.pendingName=url;
				success=true;
			}
			if ( success ) {
				try {
					// Waits half a second before closing the dialog and the activity.
					Thread.sleep(500);
				} catch (Throwable e) {
				}
				dialog.dismiss();
				finish ();
				return 1;
			}
		}
		return 0;
	}
	
	// open the URL entered into the EditText or decoded from a QR code
	void openUrl(String url) {
		// Only input that is non-empty and contains a dot is treated as an address; otherwise the
		// text field gets focus and the keyboard is shown.
		int len=url.length();
		boolean fail=false;
		if (len>0 && url.contains(".")) {
			if (!url.toLowerCase().startsWith("http://")) {
				if (url.startsWith("http:/")) {
					url="http://"+url.substring(6);
				} else if (url.startsWith("http:")) {
					url="http://"+url.substring(5);
				} else if (url.startsWith("http//")) {
					url="http://"+url.substring(6);
				} else if (url.startsWith("http/")) {
					url="http://"+url.substring(5);
				} else if ((url.charAt(0)<'0'||url.charAt(0)>'9') && url.contains("://")) { // allow arbitrary protocol
				} else url="http://"+url;
			}
			// URLs ending in URL_SUFFIX skip handleUrl and are opened directly. A return of 0
			// means handleUrl did not accept the URL, -1 that it waits for location permission
			// or services, so the screen stays open.
			int handled=url.endsWith(PicoServer.textPath)?0:handleUrl(url);
			// -1 keeps the screen open because handleUrl will retry after the permission or
			// settings step.
			if (handled<0) return;
			if (handled==0) {
				boolean useViewer;
				// Addresses that look like an IP URL but are not transfer URLs go straight to
				// HelpActivity; other URLs go to any app handling ACTION_VIEW, with HelpActivity
				// as the fallback.
				if ( isValidIpUrl(url) || !isLikelyIpUrl(url) ) {
					Intent intent=new Intent(Intent.ACTION_VIEW,Uri.parse(url));
					try {
						startActivity(intent);
						useViewer=false;
					} catch (Throwable e) {
						useViewer=true;
					}
				} else {
					// an IP address URL that isn't a transfer URL is not opened in the web browser
					useViewer=true;
				}
				if (useViewer) {
					try {
						// use html viewer
						Intent viewerIntent=new Intent(this, HelpActivity.class);
				    	viewerIntent.setData(Uri.parse(url));
				    	startActivity(viewerIntent);
					} catch ( Throwable e2) {
						fail=true;
					}
				}
				if (fail) {
					Utilities.showDialog(this,app,"URL",app.getResourceString(R.string.error_server_not_found)+"\n"+url,0,app.getResourceString(R.string.button_ok),null,null,null);
					return;
				}
			}
			dialog.dismiss();
			finish();
		} else {
			try {
				EditText et=(EditText)dialog.findViewById(R.id.editText1);
				if (et!=null) et.requestFocus();
				InputMethodManager inputMgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMgr.showSoftInput(et, 0);
			} catch (Throwable e) {}
		}
	}


	boolean isValidIpUrl(String url) {
		// only handle a URL that starts with http://digit and has digits after the first slash
		int pos=url.indexOf('/',7);
		boolean valid=false;
		if ( url.startsWith("http://") && url.length()>10 && pos>0 && pos+4<url.length() ) {
			if ( isDigit(url.charAt(7)) && url.substring(7).contains(":")) {
				if ( isDigit(url.charAt(pos+1)) && isDigit(url.charAt(pos+2)) &&  isDigit(url.charAt(pos+3)) && isDigit(url.charAt(pos+4)) )
					valid = true;
				if (url.endsWith(PicoServer.textPath)) valid=true;
			}
			// handle IPv6 addresses in brackets
			if ( !valid && url.charAt(7)=='[' ) {
				int bracketEnd = url.indexOf(']',8);
				if ( bracketEnd > 0 ) {
					String ip=url.substring(8,bracketEnd);
					try {
						InetAddress.getByName(ip);
						valid=true;
					} catch (Throwable e) {

					}
				}
			}
		}
		return valid;
	}

	boolean isLikelyIpUrl (String url) {
		return url.startsWith("http://") && url.length()>=9 && ( isDigit(url.charAt(7)) || url.charAt(7)=='[');
	}

	// show the info dialog or request the missing runtime permissions
	public void checkPermissions(boolean showInfo) {
		if (showInfo) {
			showInfoDialog(true);
			return;
		}
		try {
			if (Utilities.useNewWifiPermissions()) {
				if (AndroidMFunctions.hasCameraPermission(this)) {
					if( !AndroidMFunctions.hasNotificationPermission(this)) {
						permissionChecked=false;
						AndroidMFunctions.requestNotificationPermission(this);
					}
				} else {
					if( AndroidMFunctions.hasNotificationPermission(this) ) {
						permissionChecked=false;
						AndroidMFunctions.requestCameraPermission(this);
					} else {
						permissionChecked=false;
						AndroidMFunctions.requestCameraAndNotificationPermissions(this);
					}
				}
			} else {
				if (app.sdkVersion<Build.VERSION_CODES.M) {
					return;
				}
				if (AndroidMFunctions.hasCameraPermission(this)) {
					if( !AndroidMFunctions.hasStoragePermissions(this)) {
						permissionChecked=false;
						AndroidMFunctions.requestStoragePermissions(this);
					}
				} else {
					if( AndroidMFunctions.hasStoragePermissions(this) ) {
						permissionChecked=false;
						AndroidMFunctions.requestCameraPermission(this);
					} else {
						permissionChecked=false;
						AndroidMFunctions.requestCameraAndStoragePermissions(this);
					}
				}
			}
		}catch (Throwable e) {
		}
	}
	
	
	@SuppressLint("MissingPermission")
	public boolean connectToNetwork(String ssid,String wpaPassword,String serverURL) {
		if (serverURL.startsWith("http://")) serverURL=serverURL.substring(7);
		int pos=serverURL.indexOf(":");
		if (pos>0) serverURL=serverURL.substring(0,pos);

		// The name is compared without its "*" or "?" prefix, as it is joined below.
		if (isAlreadyConnected(ssid.length()>1 && (ssid.startsWith("*") || ssid.startsWith("?")) ? ssid.substring(1) : ssid,serverURL))
		{
			return true;
		}

		// reset the previous connection state
		MySocket.network=null;
		MySocket.targetAddress=null;
		app.cancelRequested=false;
		boolean tryDirect=false;
		// "*" alone is kept by the check above, since its length is 1, and isAlreadyConnected maps
		// it to the same default name.
		if (ssid.equals("*")) {
			ssid="Total_Commander";
		} else if (!ssid.startsWith("*")) {
			if (ssid.startsWith("?")) {
				tryDirect=true;
				ssid=ssid.substring(1);
			} else {
				if( Utilities.getSdkVersion()>=29) {
					tryDirect=true;
				}
			}
		} else {
			ssid=ssid.substring(1);
		}
		Utilities.showMessage((tryDirect?"Direct:":"AP")+getString(R.string.label_ssid),ssid);

		// turn on wifi if not already on
		boolean wasEnabled=false;
		if (!wifiManager.isWifiEnabled()) {
			wasEnabled = waitForWifiState( true );
			if (!wasEnabled) {
				showErrorAndPause(app.getResourceString(R.string.error_wifi_not_enabled));
				Utilities.hideProgress();
				return false;
			}
		}
		if (tryDirect) {
			Utilities.showMessage(app.getString(R.string.progress_wifi_direct_discovery), "");
			int result=WifiDirectManager.connectAndWait(app,ssid,null,Utilities.progressDialog);
			Utilities.hideProgress();

			// An unsupported Wi-Fi Direct result falls through to the access point steps below, as
			// does any result not listed here.
			if (result==WifiDirectManager.RESULT_CONNECTED) { // SUCCESS
				return true;
			} else if (result==WifiDirectManager.RESULT_UNSUPPORTED) { // Not supported
				showErrorAndPause(app.getResourceString(R.string.error_wifi_direct_not_supported));
				// continue to access point mode
			} else if (result==WifiDirectManager.RESULT_DISABLED) { // canceled
				app.mainHandler.post(new OpenWirelessSettingsTask(this));
				return false;
			} else if (result==WifiDirectManager.RESULT_NOT_FOUND) { // Device not found
				showErrorAndPause(app.getResourceString(R.string.error_other_device_not_found)+"\n"+app.getString(R.string.error_connect_instructions));
				return false;
			} else if (result==WifiDirectManager.RESULT_FAILED) { // HTTP connection failed after WiFi Direct connected
				showErrorAndPause(app.getResourceString(R.string.error_http_connect_failed)+"\n"+app.getString(R.string.error_connect_instructions));
				return false;
			} else if (result==WifiDirectManager.RESULT_BUSY) { // peer busy
				showErrorAndPause(app.getResourceString(R.string.error_wifi_direct_busy)+"\n"+app.getString(R.string.error_connect_instructions));
				return false;
			}
		}

		boolean success=false;
		int oldIp=0;
		try {
			// The old address lets the wait below detect that a new IP address was assigned.
			oldIp=wifiManager.getConnectionInfo().getIpAddress();
		} catch ( Throwable e) {}
		WifiConfiguration newConfig=new WifiConfiguration();
		newConfig.SSID="\""+ssid+"\"";
		newConfig.hiddenSSID=true;
		newConfig.status=WifiConfiguration.Status.ENABLED;
		newConfig.priority=40;
		newConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		newConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
		newConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
		newConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
		newConfig.preSharedKey="\""+wpaPassword+"\"";
		
		List<WifiConfiguration> list = null;
		try {
			list = wifiManager.getConfiguredNetworks();
		} catch (Throwable e) {}
		WifiConfiguration found=null;
		if (list!=null) {
			Iterator<WifiConfiguration> it=list.iterator();
			while (it.hasNext()) {
				WifiConfiguration configuration = it.next();
				// The last saved network whose quoted SSID matches, ignoring case, is removed so
				// the new password is used.
				if (configuration.SSID.equalsIgnoreCase("\""+ssid+"\"")) {
					found=configuration;
				}
			}
		}
		if (found!=null) {
			// remove the old saved network before adding it again
			wifiManager.removeNetwork(found.networkId);
			wifiManager.saveConfiguration();
			try {
				wifiManager.disableNetwork(found.networkId);
				Thread.sleep(500);
			} catch (Throwable e) {}
		}

		if( Build.VERSION.SDK_INT >=29) {
			// request the network via a network specifier on Android 10+
			permissionChecked = false;
			app.cancelRequested = false;
			WifiNetworkSpecifier.Builder specBuilder = new WifiNetworkSpecifier.Builder();
			specBuilder.setSsid(ssid);
			specBuilder.setWpa2Passphrase(wpaPassword);
			WifiNetworkSpecifier spec = specBuilder.build();
			NetworkRequest.Builder request = new NetworkRequest.Builder();
			request.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
			request.setNetworkSpecifier(spec);
			NetworkRequest req = request.build();
			ConnectivityManager cm=(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
			TcApplication.connectivityManager=cm;
			// The one-element array is handed to WifiNetworkCallback, and this thread polls it.
			final boolean connectedFlag[] = new boolean[1];
			connectedFlag[0]=false;
			success=false;
			if (cm!=null) {
				try {
					app.networkCallback = new WifiNetworkCallback(this,connectedFlag);
					cm.requestNetwork(req, app.networkCallback);
					success = true;
				} catch(Throwable e) {
					e.printStackTrace();
					success = false;
				}
			}
			if (success) {
				boolean connected=false;
				long start=SystemClock.uptimeMillis();
				// Polls every 100 ms for up to 60 s. The loop also ends early as soon as
				// app.cancelRequested becomes true, which this method set to false just before.
				while ( Math.abs(SystemClock.uptimeMillis() - start) < 60000 && !app.cancelRequested)
				{
					try {
						Thread.sleep(100);
					} catch (Throwable e) {}
					if ( connectedFlag[0] ) {
						WifiInfo wifiInfo=wifiManager.getConnectionInfo();
						String currentSSID=wifiInfo.getSSID();
						// The SSID is reported in quotes and compared without them, as in
						// isAlreadyConnected.
						if (currentSSID.startsWith("\"") && currentSSID.endsWith("\"")) currentSSID=currentSSID.substring(1,currentSSID.length()-1);
						boolean localServer=false;
						// <unknown ssid> can still mean it's a local network
						if ( currentSSID.startsWith("<") && !ssid.startsWith("<")) {
							// check whether the server is in the same local network
							try {
								InetAddress serverAddr = InetAddress.getByName(serverURL);
								if (serverAddr!=null && Utilities.getLocalAddressFor(serverAddr)!=null) {
									localServer=true;
								}
							} catch (Throwable e) {
							}
						}
						if (localServer || currentSSID.equals(ssid)) {
							connected=true;
							break;
						}
					}
					// While in the foreground, a reachable local server also ends the wait, even
					// if the flag was never set.
					if (resumed && isAlreadyConnected("?",serverURL)) {
						return true;
					}
				}
				if (connected) {
					wasEnabled=true;
				} else {
					success=false;
				}
			}

			if (isAlreadyConnected("?",serverURL)) {
				return true;
			}
			// Reaching this point from SDK 29 means neither a switch-on nor the requested network
			// succeeded here.
			if (!wasEnabled) {
				showErrorAndPause(app.getResourceString(R.string.error_wifi_not_enabled));
				return false;
			}
			permissionChecked=true;
		} else {
			// A negative id means the network was not added; updateNetwork and then the removed
			// configuration's id are tried next. enableNetwork with true disables the other
			// networks.
			int networkId=wifiManager.addNetwork(newConfig);
			if ( networkId < 0 ) {
				// fall back to updating or reusing the existing configuration
				networkId=wifiManager.updateNetwork(newConfig);
				if ( networkId < 0 ) {
					if (found!=null) networkId = found.networkId;
				}
			}
			success=wifiManager.enableNetwork (networkId, true);
		}
		
		if (success) {
			int ip=0;
			long waitStart=SystemClock.uptimeMillis();

			// wait until a new IP address has been assigned
			do {
				try {
					ip=wifiManager.getConnectionInfo().getIpAddress();
					if ( ip != 0 && ip != oldIp ) {
						break;
					}
					Thread.sleep(100);
				} catch(Throwable e) {}
			} while (Math.abs(SystemClock.uptimeMillis()-waitStart)<10000);

			try {
				Thread.sleep(2000);
			} catch (Throwable e) {
			}
			
			// The stored configuration is the removed saved one if there was one, otherwise the
			// newly built one.
			if (found!=null)
				TcApplication.savedWifiConfig=found;
			else TcApplication.savedWifiConfig=newConfig;
		} else {
			showErrorAndPause("enableNetwork() failed!");
		}

		return success;
	}


	/**
	 * The title is cut at the last " (" here. The "do not show" checkbox is only offered when
	 * forTitle is true, and the dismiss listener receives the same flag.
	 */
	void showInfoDialog (boolean forTitle) {
		String title=app.getResourceString(R.string.title_receive_via_wifi);
		int pos=title.lastIndexOf(" (");
		String dialogTitle=(pos>0)?title.substring(0,pos):title;
		String html="";
		html+=app.getResourceString(R.string.receive_info1)+"\n";
		html+=app.getResourceString(R.string.receive_info2)+"\n";
		html+="\n";
		html+=app.getResourceString(R.string.send_info1)+"\n";
		html+="1. "+app.getResourceString(R.string.send_info2)+"\n";
		html+="2. "+app.getResourceString(R.string.send_info3);
		infoDialog=Utilities.showDialog(this,app,dialogTitle,html,0,null,null,forTitle?app.getResourceString(R.string.checkbox_donotshow):null,new ReceiveInfoDismissListener(this, forTitle) );
	}
}
