/*
 * Serves shared files, folders or text over WiFi through the application-wide server in
 * TcApplication, and shows the server URL with a QR code. handleIntent is the hub: it turns send,
 * send-multiple, list-file and VIEW intents into parallel RootItem and path arrays, asks for
 * storage or document-tree permissions where needed, then passes each pair to app.serveItem and
 * picks serverHost from the two server URLs. An intent interrupted by a permission request is kept
 * in pendingIntent and replayed from onRequestPermissionsResult, onActivityResult or onResume.
 * When no host address exists, a dialog offers WiFi, hotspot or WiFi Direct, and toggleServer
 * later pauses or tears these down. Most state lives in TcApplication fields such as serverHost,
 * lastUrl, ipAddress and sharedText, and many listener and runnable classes hold a reference back
 * to this activity.
 */
package com.dravero.tcplugins.wifitransfer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.tcplugins.FileSystem.AndroidLDataWriter;
import com.android.tcplugins.FileSystem.AndroidMFunctions;
import com.android.tcplugins.FileSystem.AndroidOFunctions;
import com.android.tcplugins.FileSystem.PluginService;
import com.android.tcplugins.FileSystem.RootItem;
import com.android.tcplugins.FileSystem.Utilities;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WifiSendActivity extends Activity
{
  /**
   * Application singleton, set first in onCreate; server, address and sharing state kept there
   * outlives recreations of this activity.
   */
  TcApplication app;
  /**
   * Taken from the application context in onCreate; used for connection info, the reflective
   * hotspot calls and removing stored network configurations.
   */
  WifiManager  wifiManager;
  Dialog addUserDialog;
  
  /**
   * Filled by startHotspot from preferences or defaults, the password possibly generated;
   * toggleServer uses the SSID again to delete the stored network entry.
   */
  String accessPointSsid, accessPointPassword;
  /**
   * Reset to false whenever showProgressDialog or startConnecting begins a new progress phase.
   */
  boolean progressCancelled;

  /**
   * Theme in effect when this instance was created; onResume and onNewIntent compare it with
   * app.themeMode and restart the activity when they differ.
   */
  private int themeMode = 0;

  /**
   * Parallel arrays: rootItems[j] and paths[j] describe one shared item and are passed together to
   * app.serveItem. Only the first iSelCount entries of a handleIntent run are valid, because
   * failed items are overwritten by the next one.
   */
  RootItem[] rootItems = null;
  String[] paths = null;
  /**
   * Last QR bitmap built by showQrCode, kept so the delayed rescaling can reach it.
   */
  Bitmap qrBitmap = null;
  
  /**
   * getWifiApState is not part of the public WifiManager API, so it is looked up by reflection and
   * cached here together with a flag that the lookup was already tried.
   */
  Method wifiApStateMethod = null;
  boolean wifiApStateResolved = false;
  /**
   * Reports whether the hotspot is on. The first call looks the method up once; later calls reuse
   * it or return false at once if the lookup failed. The raw state is folded by subtracting 10
   * from values of 10 or more, and only a folded 3 counts as enabled: 13 gives 3 and true, 11
   * gives 1 and false. Any failure while invoking yields false.
   */
  final boolean isWifiApEnabled()
  {
    if (!wifiApStateResolved)
    {
      try
      {
        // The flag is set before the lookup so that a failing lookup is never retried on later
        // calls.
        wifiApStateResolved = true;
        if (wifiApStateMethod == null)
          wifiApStateMethod = wifiManager.getClass().getMethod("getWifiApState");
      }
      catch (Throwable e)
      {
        wifiApStateMethod = null;
      }
    }
    if (wifiApStateMethod == null)
      return false;
    
    try
    {
      int apState = (Integer) wifiApStateMethod.invoke(wifiManager);    
      if (apState >= 10)
        apState -= 10;
      if (apState == 3)
        return true;
    }
    catch (Throwable e)
    {

    }
    return false;
  }
  
  /**
   * Request codes passed to startActivityForResult and matched case by case in onActivityResult.
   */
  public final static int REQUEST_SAF_FOLDER = 7;
  public final static int REQUEST_SAF_WRITE = 8;
  public final static int REQUEST_SAF_READ = 9;
  public final static int REQUEST_IMAGE_PICK = 10;
  public final static int REQUEST_HELP = 11;
  public final static int REQUEST_WIFI_SETTINGS = 12;
  public final static int REQUEST_SAF_GRANT = 14;
  
  private final static int UNSET_VALUE = -1;
  
  private final static int STEP_0 = 0;
  private final static int STEP_1 = 1;
  private final static int STEP_2 = 2;
  private final static int STEP_3 = 3;
  private final static int STEP_4 = 4;
  
  /**
   * CHOICE_CANCEL is what askUserBlocking returns when it cannot wait for the dialog or its wait
   * is interrupted.
   */
  private final static int CHOICE_CANCEL = 1;
  private final static int CHOICE_2 = 2;
  private final static int CHOICE_3 = 3;
  private final static int CHOICE_NONE = -1;
  
  /**
   * Value idleCounter is reloaded to each time setKeepScreenOn(true) is called.
   */
  public final static int KEEP_ALIVE_SECONDS = 60;
  
  /**
   * Set in onCreate on the UI thread; updateProgressAsync and askUserBlocking compare it with the
   * current thread to decide whether they may touch views directly.
   */
  public Thread uiThread = null;
  public Handler handler = null;
  
  /**
   * Replaced in onCreate by the cleaned external storage path; shortenPath shows paths below it as
   * "(storage)".
   */
  private String defaultStoragePath = "/storage/emulated/0";

  /**
   * Package whose installed versionCode decides whether the permission message offers a shortcut
   * choice.
   */
  private static final String TOTAL_COMMANDER_PACKAGE = "com.dravero.android.TotalCommander";
  
  private static final String TOTAL_COMMANDER_SUFFIX = ".TotalCommander";
  
  /**
   * Root document tree of the shared files provider. A persisted grant on it is checked in several
   * places, and under scoped storage local file paths are rewritten as documents below it.
   */
  public static final String SHARED_TREE_URI = "content://com.dravero.files/tree/primary%3A/document/";
  
  private final String documentPrefix = SHARED_TREE_URI + "primary%3A";

  /**
   * Prefix of external storage tree URIs; the segment after it up to the next slash is the tree
   * base that access requests and checkFolderGrant work with.
   */
  static String EXTERNAL_TREE_PREFIX =  "content://com.android.externalstorage.documents/tree/";
  
  /**
   * pendingIntent holds an intent whose handling stopped for a permission request and is replayed
   * once access is granted; savedIntent holds the launch intent while the privacy policy is shown
   * and is handled when that returns RESULT_OK.
   */
  Intent pendingIntent = null;
  Intent savedIntent = null;
  
  /**
   * Reset to false every time the configure dialog opens.
   */
  boolean privacyPolicyConfirmed = false;
  
  /**
   * Becomes true the first time handleIntent sees scoped storage; from then on the multi-item
   * branches drop local names so items are served by URI.
   */
  private boolean scopedStorage = false;
  
  // set when storage permission was denied; the pending intent is retried on resume
  private boolean permissionDenied = false;
  
  /**
   * Reset to 100000 each time a layout listener is installed.
   */
  int layoutSize = 100000;
  
  /**
   * Loaded from the "defaultAccessPoint" preference when the access point dialog opens.
   */
  protected boolean useDefaultAccessPoint = true;
  
  /**
   * Asks for a document-tree grant on API 21 and higher, only for URLs under EXTERNAL_TREE_PREFIX.
   * The tree base is the segment after the prefix up to its first slash, and the grant test uses
   * the URL cut at the first slash after "%3a". For a URL ending in
   * tree/primary%3AMusic/document/primary%3AMusic the base is "primary%3AMusic" and the tested URL
   * ends at that same segment. If no persisted grant exists, the base is stored in
   * app.requestedTreeBase, which checkFolderGrant later compares with the folder the user picked.
   */
  private void requestFolderAccess(String fullUrl, int requestCode)
  {
    if (app.sdkVersion < 21)
      return;
    
    String base;
    
    if (fullUrl.startsWith(EXTERNAL_TREE_PREFIX))
    {
      base = fullUrl.substring(EXTERNAL_TREE_PREFIX.length());
      int slash = base.indexOf('/');
      if (slash > 0)
        base = base.substring(0,  slash);    

      String shortUrl = fullUrl;
      
      // The search runs on a lowercased copy because the encoded colon may appear as "%3A" or
      // "%3a".
      int pos = fullUrl.toLowerCase().indexOf("%3a");
      if (pos > 0)
      {
        pos = fullUrl.indexOf('/', pos);
        if (pos > 0)
          shortUrl = shortUrl.substring(0, pos);
      }

      ContentResolver resolver = getContentResolver();
      if (AndroidLDataWriter.hasPersistedPermission(resolver, Uri.parse(shortUrl)))
        return;
      
      app.requestedTreeBase = base;  
      
      // The direct access intent is tried first; only when it cannot be started is the general
      // tree picker opened on the prefix plus base.
      if (!AndroidLDataWriter.startAccessIntent(app, this, base, requestCode))
        AndroidLDataWriter.requestAccess(app, this, EXTERNAL_TREE_PREFIX + base, requestCode, true);
    }
  }
  
  private boolean isAccessibleFile(String url)
  {
    try
    {
      if ((Utilities.getSdkVersion() >= 29) 
        || (url == null) || (url.length() == 0)
        || url.contains("/Android/data/"))
      {
        return false;
      }
      
      if (url.startsWith("file:///") || url.startsWith("/"))
      {
        String path;
        if (url.startsWith("/"))
          path = url;
        else
          path = Uri.parse(url).getPath();
        
        File file = new File(path); 
        return file.isDirectory() || file.canRead();
      }      
    }
    catch (Throwable e)
    {
    }
    
    return false;
  }
  
  /**
   * Reads a whole text file given as a content URI or file URL and decodes it as UTF-8. Returns
   * null when a file URL does not point to a regular file or when anything fails. The buffer is
   * sized from available() and filled by a single read.
   */
  private String readTextFile(String fileUrl)
  {
    try
    {
      InputStream is;
  
      if (fileUrl.startsWith("content:"))
      {
        is = getContentResolver().openInputStream(Uri.parse(fileUrl));
      }
      else
      {
        File file = new File(Uri.parse(fileUrl).getPath());
        if (!file.isFile())
          return null;
        
        is = new FileInputStream(file);
      }
      
      int size = is.available();
  
      byte[] buffer = new byte[size];
  
      is.read(buffer);
  
      is.close();
  
      return new String(buffer, "UTF-8");
      
    }
    catch (Throwable e)
    {
      return null;
    }
  }

  /**
   * Starts WifiDirectManager with a callback tied to this activity; any failure leaves WiFi Direct
   * uninitialized without a message.
   */
  final void initWifiDirect()
  {
    try
    {
      WifiDirectManager.initialize(this, new WifiDirectConnectCallback(this));
    }
    catch (Throwable e)
    {
    }
  }
  
  /**
   * Returns true when it has shown a permission message and the caller must stop handling the
   * intent, false when access is present. Access needs a persisted grant on SHARED_TREE_URI, and
   * is also treated as missing when the first row returned for that tree has display name "0". The
   * message starts with fileUrl when given. The shortcut option is offered for versionCode 2150
   * and above or from 1150 up to 1999: 2100 gets no shortcut, 1500 does. The listener receives
   * body and viewIntentUrl.
   */
  private boolean checkTotalCommanderPermission(ContentResolver resolver, String body, String viewIntentUrl, String fileUrl)
  {    
    Uri uri = Uri.parse(SHARED_TREE_URI);
    boolean hasAccess = AndroidLDataWriter.hasPersistedPermission(resolver, uri);
    
    if (hasAccess)
    {
      try
      {
        String[] columns = new String[] {"document_id", "_display_name"};
        Cursor cursor;
        
        cursor = resolver.query(uri, columns, null, null, null);  
        
        if ((cursor != null) && (cursor.getCount() > 0) && cursor.moveToFirst())
          if (cursor.getString(1).equals("0"))
            hasAccess = false; 
        
        cursor.close();
      }
      catch (Throwable e)
      {
      }
    }
    
    if (!hasAccess)
    {
      String message = (fileUrl != null) ? fileUrl + "\n\n" : "";
      message += app.getResourceString(R.string.warning_launcher_shortcut_permission);
        
      boolean shortcutsSupported = false;
      Intent intent =  new Intent();

      intent.setClassName(TOTAL_COMMANDER_PACKAGE,  TOTAL_COMMANDER_PACKAGE + ".TotalCommander");
      PackageManager packageManager = getPackageManager();
      PackageInfo packageInfo = null;
        
      try
      {
        packageInfo = packageManager.getPackageInfo(TOTAL_COMMANDER_PACKAGE, 0);
      }
      catch (Exception e)
      {
      }
        
      if (packageInfo != null)
        if ((packageInfo.versionCode >= 2150) || ((packageInfo.versionCode < 2000) && (packageInfo.versionCode >= 1150)))
          shortcutsSupported = true;     

      // The button-set value is 2 with the shortcut choice and 0 for a plain message.
      Utilities.showMessageBox(this, app, 
        app.getResourceString(R.string.title_error), message, shortcutsSupported ? 2 : 0, 
        new ShortcutLaunchListener(this, shortcutsSupported, body, viewIntentUrl));
        
      return true;       
    }

    return false;
  }
  
  /**
   * Turns an incoming intent into served items and updates the screen; a null intent only redraws
   * from the current app state. It first applies an optional "locale" extra, then requests storage
   * permission where shared items are local files, resolves each item with Utilities.resolveUri,
   * collects names that failed, serves the rest and finally picks the server URL and QR code. Any
   * step that must ask the user for access keeps the intent in pendingIntent and returns early, so
   * the whole method runs again after the grant.
   */
  @SuppressLint("NewApi")
  final void handleIntent(Intent intent)
  {
    try
    {
      if (intent != null)
      {
        Bundle extras = intent.getExtras();
        
        if (extras != null)
        {
          // A non-empty "locale" extra selects a language, either "ll" or "ll_CC": "de_AT" becomes
          // Locale("de", "AT"). An empty value resets to the system locale, but only when an
          // override exists.
          String newLang = extras.getString("locale");
          
          if (newLang != null)
          {
            Locale currentLocale = null;
                        
            currentLocale = PluginService.appLocale;
            
            if (currentLocale != null)
              currentLocale.getLanguage();
            
            if ((newLang.length() > 0) || (PluginService.appLocale != null))
            {
              if (newLang.length() > 0)
              {
                int underscore = newLang.indexOf("_");
                if (underscore > 0)
                {
                  PluginService.appLocale = new Locale(newLang.substring(0,  underscore), newLang.substring(underscore + 1));
                }
                else
                  PluginService.appLocale = new Locale(newLang);
                
                app.overrideLocale = PluginService.appLocale;
              }
              else
              {
                PluginService.appLocale = PluginService.systemLocale;
                app.overrideLocale = null;
              }
              
              Locale.setDefault(PluginService.appLocale);

              // Both the application and the activity resources are updated so strings loaded from
              // either use the new locale.
              Configuration config = new Configuration(app.getBaseContext().getResources().getConfiguration());
              PluginService.cachedLanguage = (config.locale = PluginService.appLocale).getLanguage().toLowerCase();
              app.getBaseContext().getResources().updateConfiguration(config, app.getBaseContext().getResources().getDisplayMetrics()); 
              getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

              // The layout is inflated again so every view shows strings in the new language; the
              // layout listener and status must then be set up again because the views are new.
              setContentView(R.layout.activity_wifi_send);
      
              String title = app.getResourceString(R.string.title_send_via_wifi);
              // The title is cut before its first " (" so only the leading part is shown.
              int i = title.indexOf(" (");
              if (i > 0)
                title = title.substring(0, i);
              setTitle(title);              
              
              installLayoutListener();
              
              refreshStatus();
            }              
          }
        }
      }
    }
    catch (Throwable e)
    {
    }
          
    // The instructions and uploads check box are made visible again because the
    // storage-permission-denied path hides them.
    TextView textView = findViewById(R.id.wifiInstructionsView);
    if (textView != null)
      textView.setVisibility(View.VISIBLE);
    
    CheckBox checkUploads = findViewById(R.id.checkUploads);
    if (checkUploads != null)
    {
      checkUploads.setVisibility(View.VISIBLE);
    }
    AndroidLDataWriter.resetError();

    CheckBox uploadsCheckBox = findViewById(R.id.checkUploads);
    CheckBox overWrite = findViewById(R.id.checkOverwrite);
    
    // Set by startHotspot while its session thread runs and cleared by toggleServer; while set, an
    // intent only redraws the views above and nothing is served.
    if (launchHandled)
      return;

    if (intent != null)
    { 
      String action = intent.getAction();
          
      RootItem item = new RootItem();
      
      ContentResolver resolver = getContentResolver();
      
      if (action != null)
      {
        // request storage permission first if files are shared by path
        try
        {
          // Before API 23 or with scoped storage no runtime storage permission is needed.
          // Otherwise it is needed when a single item is a file URI or this app's own files
          // provider URI, or when a multiple send contains a file URI or a URI under the primary
          // external tree or SHARED_TREE_URI.
          if (Utilities.isScopedStorage())
          {
            scopedStorage = true;
          }
          else if ((app.sdkVersion >= 23) && !scopedStorage)
          {
            boolean needsPermission = false;
            
            if (action.equalsIgnoreCase(Intent.ACTION_SEND))
            {
              Uri fileUri = intent.getData();
              if ((fileUri != null) && (fileUri.getScheme().equals("file")
                || fileUri.toString().startsWith("content://com.dravero.tcplugins.wifitransfer.files/")))
              {
                needsPermission = true;
              }
            }
            else if (action.equalsIgnoreCase(Intent.ACTION_SEND_MULTIPLE) ||
              action.equalsIgnoreCase("com.dravero.tcplugins.wifitransfer.send_wifi_multiple"))
            {
              ArrayList<Uri> list = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
              if (list != null)
              {
                for (int i = 0; i < list.size(); i++)
                {
                  if (list.get(i).getScheme().equals("file"))
                  {
                    needsPermission = true;
                    break;
                  }
                  else if (!Utilities.isScopedStorage() && list.get(i).getScheme().equals("content"))
                  {
                    if (!list.get(i).toString().startsWith("content://com.android.externalstorage.documents/tree/primary")
                      && !list.get(i).toString().startsWith(SHARED_TREE_URI))
                      continue;
                    
                    needsPermission = true;
                    break;
                  }
                }
              }
            }
            
            if (needsPermission && !Utilities.isScopedStorage() && (app.sdkVersion >= 23)
              && !AndroidMFunctions.hasStoragePermissions(this))
            {
              pendingIntent = intent;
              AndroidMFunctions.requestStoragePermissions(this);
              return;
            }
          }
        }
        catch (Throwable e)
        {
        }
        
        String errorNames = "";
        
        // Error state is cleared so that messages set by resolveUri belong to this intent only.
        Utilities.lastErrorText = "";
        Utilities.lastErrorInfo = null;
        
        // Counts items resolved without error and is also the next free index in rootItems and
        // paths.
        int iSelCount = 0;
        
        // Single send: the data URI is used, else the EXTRA_STREAM URI, and only when both are
        // missing is EXTRA_TEXT taken as shared text.
        if (action.equalsIgnoreCase(Intent.ACTION_SEND))
        {
          Uri data = intent.getData();
          String text;
          
          if (data == null)
          {
            data = null;
            
            try
            {
              data = intent.getParcelableExtra(Intent.EXTRA_STREAM);                    
            }
            catch (Throwable e)
            {
            }
            
            if (data == null)
              text = intent.getStringExtra(Intent.EXTRA_TEXT);
            else
              text = null;
          }
          else
            text = null; 
           
          app.sharedText = text;
          
          item.name = "";
           
          String file = "";
           
          if (data != null)
            file = data.toString();
           
          // Finishes at once when there is neither a content or file URI nor shared text.
          if (!file.startsWith("content:") && !file.startsWith("file:") && (app.sharedText == null))
          {
            finish();
            return;
          }
            
          if (data != null)
          {
            if (data.toString().equals("content://stop"))
            {
              if (!app.serverPaused && (app.serverHost != null))                      
                toggleServer(true);
              
              handler.postDelayed(new FinishActivityTask(this), 500);
              
              return;
            }
             
            // Under scoped storage, this app's own files provider URIs for /storage/emulated/ are
            // rewritten into an external storage tree URI whose tree and document both name the
            // encoded folder.
            if (Utilities.isScopedStorage())
            {
              String uriString = data.toString();
               
              if (uriString.startsWith("content://com.dravero.tcplugins.wifitransfer.files/storage/emulated/"))
              {
                String dir = Utilities.encodeUriPath(uriString.substring(70));
                   
                String dataUrl = "content://com.android.externalstorage.documents/tree/primary%3A" + dir + "/document/primary%3A" + dir;
                data = Uri.parse(dataUrl);
              }                         
            }
            
            Uri uri = Utilities.normalizeUri(data);
             
            // Under scoped storage a file URI is rewritten as a document below SHARED_TREE_URI:
            // the path without its leading slash is cleaned, encoded and appended. A temporary
            // list file holding that document URL is written first so the permission message can
            // offer it through this app's files provider.
            if (Utilities.isScopedStorage() && uri.toString().startsWith("file:"))
            {
              String path = uri.getPath();
               
              String dataUrl = "content://com.dravero.files/tree/primary%3A/document/primary%3A" + Utilities.encodeUriPath(Utilities.cleanPath(path.substring(1)));
               
              String listFile = writeListFile(dataUrl, true);
              listFile = (listFile != null) ? "content://com.dravero.tcplugins.wifitransfer.files" + listFile : ""; 
               
              if (checkTotalCommanderPermission(resolver, path, listFile, uri.toString()))
                return;
               
              uri = Uri.parse(dataUrl);
            }
            // resolveUri fills item with name and byte range and returns the name to serve; an
            // empty result marks a failure.
            String servedName = Utilities.resolveUri(this, uri, item); 
             
            // rangeStart 0 means the whole item. A directory MIME type marks the served name as a folder
            // through a trailing slash, which later code checks for.
            if ((item.name != null) && (item.rangeStart == 0) && !servedName.endsWith("/"))
            {
              String type = intent.getType();

              if ((type != null) && 
                (type.equalsIgnoreCase("vnd.android.document/directory") || type.equalsIgnoreCase("resource/folder")))
              {
                servedName += '/';
              }
            }

            // A single send always uses one-element arrays.
            rootItems = new RootItem[1];
            paths = new String[1];
                  
            paths[0] = servedName;

            // Storage paths are checked again because the resolved name may be a local path even
            // when the intent held a content URI.
            if ((item.name != null) && (item.name.startsWith("/storage/") ||
              item.name.startsWith("file:///storage/")))
            {
              if (!Utilities.isScopedStorage() && (app.sdkVersion >= 23))
              {
                if (!AndroidMFunctions.hasStoragePermissions(this))
                {
                  pendingIntent = intent;
                  AndroidMFunctions.requestStoragePermissions(this);
                  return;
                }
              }
            }
            
            // The readable local path is preferred; otherwise the URI string identifies the item.
            if (isAccessibleFile(item.name))
              rootItems[0] = new RootItem(item.name, item.rangeStart, item.rangeEnd);
            else
              rootItems[0] = new RootItem(uri.toString(), item.rangeStart, item.rangeEnd);
             
            if (paths[0].length() != 0)
            {
              // On API 21 to 29 a shared folder also needs a write grant on its tree; the request
              // is started but handling continues, so the folder is served meanwhile.
              if ((app.sdkVersion >= 21) && (app.sdkVersion <= 29))
              {
                if ((servedName != null) && servedName.endsWith("/"))
                {
                  pendingIntent = intent;
                  requestFolderAccess(rootItems[0].name.toString(), REQUEST_SAF_WRITE);
                }
              }
              
              // For documents under the shared tree, a grant on the tree root is taken if missing,
              // and only if that fails a grant on the item itself.
              if (uri.toString().startsWith(SHARED_TREE_URI))
              {
                Uri rootUri = Uri.parse(SHARED_TREE_URI);
                if (!AndroidLDataWriter.hasPersistedPermission(resolver, rootUri))
                {
                  if (!AndroidLDataWriter.takePermission(resolver, rootUri, true))
                    AndroidLDataWriter.takePermission(resolver, uri, true);
                }
              }
              
              // URIs outside both tree forms get a persisted grant on the item URI when none
              // exists.
              if (!uri.toString().startsWith(EXTERNAL_TREE_PREFIX))
              {
                if (!uri.toString().startsWith(SHARED_TREE_URI))
                {
                  if (!AndroidLDataWriter.hasPersistedPermission(resolver, uri))
                    AndroidLDataWriter.takePermission(resolver, uri, true);
                }
              }
              
              iSelCount = 1;
            }
            else
            {
              // A failed item caused by a security refusal leads to a request for read access to
              // its tree; REQUEST_SAF_READ then replays pendingIntent. Any other failure just adds
              // its shortened name to the error list.
              if (AndroidLDataWriter.securityDenied)
              {
                pendingIntent = intent;
                requestFolderAccess(uri.toString(), REQUEST_SAF_READ);
                return;
              }
            
              errorNames = new StringBuilder().append(errorNames).append(shortenPath(Utilities.decodeUrl(uri.toString()))).toString();
            }
          }
        }
        else if (action.equalsIgnoreCase(Intent.ACTION_SEND_MULTIPLE) || 
          action.equalsIgnoreCase("com.dravero.tcplugins.wifitransfer.send_wifi_multiple"))
        {
          // A data URI next to the stream list carries a grant that is persisted from the intent
          // when missing; it also stops the per-folder write request further down.
          boolean hasData = intent.getData() != null;
          
          if (hasData && !AndroidLDataWriter.hasPersistedPermission(resolver, intent.getData()))
            AndroidLDataWriter.takePermissionFromIntent(resolver, intent);
          
          app.sharedText = null;
          ArrayList<Uri> list = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

          if (list != null)
          {
            int size = list.size();
            rootItems = new RootItem[size];
            paths = new String[size];
            
            boolean folderRequested = false;
            
            Uri itemUri;
                                            
            for (int i = 0; i < size; i ++)
            {
              itemUri = list.get(i);
              itemUri = Utilities.normalizeUri(itemUri);
              
              // Under scoped storage file URIs go through the same permission check. The message
              // lists file paths from the current item on, at most five, and a sixth adds "..."
              // and stops: seven file URIs give five lines plus "...". When the message is shown,
              // every item is written to the temporary list file, one file path or URI string per
              // line, and handling stops.
              if (Utilities.isScopedStorage() && itemUri.toString().startsWith("file:"))
              {
                String pathPart = itemUri.getPath();
                
                String dataUrl = "content://com.dravero.files/tree/primary%3A/document/primary%3A" + Utilities.encodeUriPath(Utilities.cleanPath(pathPart.substring(1)));                    
                String listedPaths = "";
                
                int listed = 0;
                
                for (int j = i; j < size; j++)
                {
                  String uriString = list.get(j).toString();
                  
                  if (uriString.startsWith("file:"))
                  {
                    if (++listed > 5)
                    {
                      listedPaths = listedPaths + "...";
                      break;
                    }
                    listedPaths += list.get(j).getPath() + "\n"; 
                  }                      
                }
                
                // The empty temporary list file is written only to learn its path for the message;
                // it is overwritten with the full list when the message is shown.
                String listFile = writeListFile("", true);
                listFile = (listFile != null) ? "content://com.dravero.tcplugins.wifitransfer.files" + listFile : "";
                
                if (checkTotalCommanderPermission(resolver, listedPaths, listFile, itemUri.toString()))
                {
                  StringBuilder sb = new StringBuilder();
                  
                  for (int j = 0; j < size; j++)
                  {
                    if (j > 0)
                      sb.append("\n");
                    
                    Uri next = list.get(j);
                    
                    if (next.getScheme().equals("file"))
                      sb.append(next.getPath());
                    else
                      sb.append(next.toString());
                  }
                  
                  writeListFile(sb.toString(), true);
                  
                  return;
                }
                
                itemUri = Uri.parse(dataUrl);
              }
              
              // A failed item does not advance iSelCount, so its slot is reused by the next item
              // and the valid entries stay packed at the front.
              paths[iSelCount] = Utilities.resolveUri(this, itemUri, item);                  
              
              // Under scoped storage the local name is dropped so the item is always served
              // through its URI.
              if (scopedStorage)
                item.name = null;
              
              if ((item.name != null) && (item.name.startsWith("/storage/") ||
                item.name.startsWith("file:///storage/")))
              {
                if (!Utilities.isScopedStorage() && (app.sdkVersion >= 23))
                {
                  if (!AndroidMFunctions.hasStoragePermissions(this))
                  {
                    pendingIntent = intent;
                    AndroidMFunctions.requestStoragePermissions(this);
                    return;
                  }
                }
              }
              
              if (isAccessibleFile(item.name))
                rootItems[iSelCount] = new RootItem(item.name, item.rangeStart, item.rangeEnd);
              else
                rootItems[iSelCount] = new RootItem(itemUri.toString(), item.rangeStart, item.rangeEnd);
              
              if (paths[iSelCount].length() == 0)
              {
                if (AndroidLDataWriter.securityDenied)
                {
                  pendingIntent = intent;
                  requestFolderAccess(rootItems[iSelCount].name.toString(), REQUEST_SAF_READ);
                  return;
                }
                
                if (errorNames.length() > 0)
                  errorNames = errorNames + "\n";
                
                errorNames = new StringBuilder().append(errorNames).append(shortenPath(Utilities.decodeUrl(itemUri.toString()))).toString();
              }
              else 
              {
                // At most one folder write request per intent, and none when the intent carried
                // its own data URI.
                if (!folderRequested && !hasData && ((app.sdkVersion >= 21) && (app.sdkVersion <= 29)))
                {
                  if ((paths[iSelCount] != null) && paths[iSelCount].endsWith("/")
                    && !itemUri.toString().startsWith(SHARED_TREE_URI))
                  {
                    requestFolderAccess(rootItems[iSelCount].name.toString(), REQUEST_SAF_WRITE);
                    folderRequested = true;
                  }
                }
                
                // Shared tree items need a grant on the tree root only once per intent;
                // folderRequested also stops any later folder request.
                if (!folderRequested && itemUri.toString().startsWith(SHARED_TREE_URI))
                {
                  Uri rootUri = Uri.parse(SHARED_TREE_URI);
                  if (!AndroidLDataWriter.hasPersistedPermission(resolver, rootUri))
                    AndroidLDataWriter.takePermission(resolver, rootUri, true);
                  
                  folderRequested = true;
                }
                
                if (!itemUri.toString().startsWith(EXTERNAL_TREE_PREFIX))
                {
                  if (!itemUri.toString().startsWith(SHARED_TREE_URI))
                  {
                    if (!AndroidLDataWriter.hasPersistedPermission(resolver, itemUri))
                      AndroidLDataWriter.takePermission(resolver, itemUri, true);
                  }
                }
              
                iSelCount++;
              }
            }
          }
        }
        else if (action.equalsIgnoreCase("com.dravero.tcplugins.wifitransfer.send_wifi_multiple2")
          || action.equalsIgnoreCase("android.intent.action.VIEW"))
        {
          Uri data = null;
          app.sharedText = null;

          data = intent.getData();

          if ((data != null) && (data.toString().equals(SHARED_TREE_URI)))
          {
            try
            {
              if (!AndroidLDataWriter.hasPersistedPermission(resolver, data))
                AndroidLDataWriter.takePermissionFromIntent(resolver, intent);
              
              data = Uri.parse(intent.getStringExtra("oldUrl"));
            }
            catch (Throwable e)
            {
              data = null;
            }
          }                  
          
          // list file with one path or content url per line
          if ((data != null) && data.toString().endsWith(".x-1wifilink"))
          {
            // The list file holds one local path or content URL per line.
            String fileContent = readTextFile(data.toString());

            if (fileContent != null)
            {
              // Scans the text once: rows counts newlines plus one, found marks any line starting
              // with "/", foundContent any line starting with the shared provider prefix. At the
              // fifth newline part is cut to the first five lines plus "..." for the message. A
              // trailing newline counts one extra row, so the arrays can have a spare slot.
              int len = fileContent.length();
              
              boolean found = (len > 0) && (fileContent.charAt(0) == '/');
              boolean foundContent = (len > 0) && fileContent.startsWith("content://com.dravero.files/");
              
              String part = fileContent;
              
              int rows = 1;
              
              for (int p = 0; p < len; p++)
              {
                if (fileContent.charAt(p) == '\n')
                {
                  rows++;
                  if (rows == 6)
                    part = fileContent.substring(0, p + 1) + "...";
                    
                  if (!found && (p + 1 < len))
                    if (fileContent.charAt(p + 1) == '/')
                      found = true;
                  
                  if (!foundContent && (p + 1 < len))
                    if (fileContent.substring(p + 1).startsWith("content://com.dravero.files/"))
                      foundContent = true;
                }                    
              }
              
              boolean useTree;

              // Under scoped storage, local paths and shared provider URLs need the shared tree
              // grant, and local paths are then served as documents below it.
              if ((found || foundContent) && Utilities.isScopedStorage())
              {
                if (checkTotalCommanderPermission(resolver, part, data.toString(), null))
                  return;
                
                useTree = true;
              }
              else
              {
                // Without scoped storage, local paths need the runtime storage permission on API
                // 23 and above.
                if (found && (app.sdkVersion >= 23) && !AndroidMFunctions.hasStoragePermissions(this))
                {
                  pendingIntent = intent;
                  AndroidMFunctions.requestStoragePermissions(this);
                  return;
                }
                
                useTree = false;
              }

              rootItems = new RootItem[rows];
              paths = new String[rows];  

              String line;

              boolean permissionRequested = false;
              
              // Splits the text line by line, consuming it until empty; the last line needs no
              // trailing newline.
              while (fileContent.length() > 0)
              {
                int newLine = fileContent.indexOf('\n');
                if (newLine >= 0)
                {
                  line = fileContent.substring(0, newLine);
                  fileContent = fileContent.substring(newLine + 1);
                }
                else
                {
                  line = fileContent;
                  fileContent = "";
                }
                
                Uri lineUri;

                if (!line.startsWith("content:"))
                {
                  if (!useTree)
                    lineUri = Uri.fromFile(new File(line));
                  else
                  {
                    line = "content://com.dravero.files/tree/primary%3A/document/primary%3A" + 
                             Utilities.encodeUriPath(Utilities.cleanPath(line.substring(1)));
                    lineUri = Uri.parse(line);
                  }
                }
                else
                  lineUri = Uri.parse(line);

                Uri itemUri = Utilities.normalizeUri(lineUri);
                paths[iSelCount] = Utilities.resolveUri(this, itemUri, item);

                if (scopedStorage)
                  item.name = null;
                
                if (isAccessibleFile(item.name))
                  rootItems[iSelCount] = new RootItem(item.name, item.rangeStart, item.rangeEnd);
                else
                  rootItems[iSelCount] = new RootItem(itemUri.toString(), item.rangeStart, item.rangeEnd);

                if (paths[iSelCount].length() == 0)
                {
                  if (AndroidLDataWriter.securityDenied)
                  {
                    pendingIntent = intent;
                    requestFolderAccess(rootItems[iSelCount].name.toString(), REQUEST_SAF_READ);
                    return;
                  }
                  
                  errorNames = new StringBuilder().append(errorNames.length() > 0 ? (errorNames + "\n") : errorNames).append(shortenPath(Utilities.decodeUrl(itemUri.toString()))).toString();
                }
                else
                {
                  // On API 21 and above the first folder whose tree cannot be listed triggers a
                  // write grant request; later folders are not asked about.
                  if (!permissionRequested && (app.sdkVersion >= 21))
                  {
                    if ((paths[iSelCount] != null) && paths[iSelCount].endsWith("/"))
                    {
                      if (!AndroidLDataWriter.canList(resolver, rootItems[iSelCount].name))
                      {
                        requestFolderAccess(rootItems[iSelCount].name.toString(), REQUEST_SAF_WRITE);
                        permissionRequested = true;
                      }
                    }
                  }
                  iSelCount++;
                }
              }
            }
            else
              Utilities.showMessageBox(this, app, app.getResourceString(R.string.title_error),
                app.getResourceString(R.string.check_files) + ": 0\n" + data.toString(), 0, null);
          }
        }
        
        // Failed names are listed in an error box. When nothing succeeded, the box's listener
        // finishes the activity and handling stops here.
        if ((errorNames.length() > 0))
        {
          boolean finishFlag = iSelCount == 0;
          
          Utilities.showMessageBox(this, app, 
            app.getResourceString(R.string.title_error), 
            app.getResourceString(R.string.error_not_all_name) + ":\n" + errorNames,
            0, 
            new FinishOnOkListener(this, finishFlag));
        
          if (finishFlag)
            return;
        }
        
        if (iSelCount > 0)
        {
          // On API 30 and above the first item with a volume id sets tempFolderPath. When
          // overwriting is allowed, write access to this app's data folder on that volume is
          // checked now and the path is cleared.
          if (android.os.Build.VERSION.SDK_INT >= 30)
          {
            for (int j = 0; j < iSelCount; j++)
            {
              String tempPath = Utilities.getVolumeId(rootItems[j].name);
              if (tempPath != null)
              {
                tempFolderPath = tempPath;
                break;
              }
            }
            
            if ((tempFolderPath != null))
            {
              SharedPreferences prefs = getSharedPreferences("WifiSend", Context.MODE_PRIVATE);
              
              boolean overwriteFlag = prefs.getBoolean("overwrite", false);
              
              if (overwriteFlag)
              {
                grantTempFolder(tempFolderPath);
                tempFolderPath = null;
              }                                
            }
          }
          
          // Only the first iSelCount pairs are valid and served.
          for (int j = 0; j < iSelCount; j++)
          {
            app.serveItem(rootItems[j], paths[j]);
          }
        }
        else
        {
          // no files available, check for shared text or url
          
          if (app.sharedText != null)
          {
            // Shared text that is an http or https URL, or at most 160 characters, is shown
            // directly as a QR code with upload options hidden; longer text is served through the
            // server instead.
            if (app.sharedText.startsWith("http://") || app.sharedText.startsWith("https://") || (app.sharedText.length() <= 160))
            {
              showUrl(app.sharedText);
              
              if (uploadsCheckBox != null)
                uploadsCheckBox.setVisibility(View.GONE);
              if (overWrite != null)
                overWrite.setVisibility(View.GONE);     
              
              showSharedLinkState();           
              
              return;
            }
            
            app.serveRequest(app.sharedText);
          }    
        }
      }
      
      // refreshStatus returns true only when at least one file or folder is shared, so the URL is
      // set up only then.
      if (refreshStatus())
      {
        boolean qrMode = app.isTextShared();
        
        // ipAddress is the alternative address and lastUrl the main one. The LAN/WLAN preference
        // (lanPreferred) chooses which one is shown.
        app.ipAddress = app.getServerUrl(this, qrMode, true);  
        app.lastUrl = app.getServerUrl(this, qrMode, false);
        app.serverHost = app.lastUrl;
        
        if ((app.serverHost == null) || (app.lanPreferred && (app.ipAddress != null)))
          app.serverHost = app.ipAddress;
        
        if ((app.ipAddress != null) && (app.lastUrl != null) && app.lastUrl.equals(app.ipAddress))
          app.ipAddress = null;
        
        // No reachable address means no network, so the dialog offering WiFi, a hotspot or WiFi
        // Direct is shown.
        if (app.serverHost == null)
        {   
          showHotspotDialog(false);
        }
        else 
        {                     
          if ((app.serverHost != null) && (app.serverHost.length() > 0))
          {
            TextView urlView = findViewById(R.id.urlView);
            if (urlView != null)
              setUrlText(urlView, app.serverHost, app.networkSummary);

            // The QR code encodes the host plus qrNetworkSuffix, while the text view shows the
            // host plus networkSummary.
            showQrCode(app.serverHost + app.qrNetworkSuffix);
            Button button = findViewById(R.id.buttonLanWlan);
            if (button != null)
            {
              boolean showAlt = app.ipAddress != null;
              
              button.setVisibility(showAlt ? View.VISIBLE : View.GONE);
              
              button.setOnClickListener(new LanWlanClickListener(this));
            }          
          }
        }
      }
    }
    else
    {
      // Without an intent the screen is redrawn from app state: the shared text view, or the
      // current host unless QR refreshing is blocked.
      if ( (app.sharedText != null) && (app.sharedText.startsWith("http://") || app.sharedText.startsWith("https://") 
          || (app.sharedText.length() <= 160)))
      {
        showUrl(app.sharedText);
        
        if (uploadsCheckBox != null)
          uploadsCheckBox.setVisibility(View.GONE);
        if (overWrite != null)
          overWrite.setVisibility(View.GONE);     
        
        showSharedLinkState();           
        
        return;
      } 
      
      if ((app.serverHost != null) && (app.serverHost.length() > 0) && !app.qrRefreshBlocked)
      {
        TextView urlView = findViewById(R.id.urlView);
        if (urlView != null)
          setUrlText(urlView, app.serverHost, app.networkSummary);
      
        showQrCode(app.serverHost + app.qrNetworkSuffix);
      }
    }
    
    // Upload and overwrite options come from the "WifiSend" preferences; uploads count as off when
    // the server refuses to enable them. The listener is removed before setChecked so restoring
    // the state does not trigger it, then attached again.
    if (uploadsCheckBox != null && overWrite != null)
    {
      SharedPreferences prefs = getSharedPreferences("WifiSend", Context.MODE_PRIVATE);

      boolean allowUploads = prefs.getBoolean("uploads", false);
      boolean allowOverWrite = prefs.getBoolean("overwrite", false);
      
      if (!app.setServerUploadsEnabled(allowUploads))
        allowUploads = false;
 
      app.setServerOverwriteAllowed(allowOverWrite);
      
      uploadsCheckBox.setOnCheckedChangeListener(null);
      
      uploadsCheckBox.setChecked(allowUploads);
      overWrite.setChecked(allowOverWrite);
      
      if (allowUploads)
        overWrite.setVisibility(View.VISIBLE);
            
      uploadsCheckBox.setOnCheckedChangeListener(new WifiCheckChangeListener(this));
      overWrite.setOnCheckedChangeListener(new OverwriteToggleListener(this));
    }
    
    // Runs after every path that does not return early, so the buttons always match the final
    // server state.
    updateButtons();  
  }
  
  /**
   * Shows text as QR code and, only if that succeeded, a short label. Text that is not a URL keeps
   * its first 16 characters plus "...", line breaks become spaces and a copy hint is added. A URL
   * longer than 32 characters is cut to 32 plus "...".
   */
  private void showUrl(String text)
  {
    if (showQrCode(text))
    {
      TextView textView = findViewById(R.id.urlView);
      if (textView != null)
      {
        if (!text.startsWith("http:") && !text.startsWith("https:"))
        {
          if (text.length() > 16)
            text = text.substring(0, 16) + "...";
          
          text = text.replace('\r', ' ').replace('\n', ' ') + " (" + app.getResourceString(R.string.menu_copy_clip) + ")";
        }
        else if (text.length() > 32)
          text = text.substring(0, 32) + "...";
        
        textView.setText(text);
      }
    }
  }
      
  /**
   * Renders text as a QR code into qrBitmap and the image view, returning false only when encoding
   * fails. Error correction is level L and the margin three modules. Text not representable in
   * ISO-8859-1 is replaced by its UTF-8 bytes read as ISO-8859-1 characters, so the encoder's
   * default byte mode emits UTF-8. Length is measured after that step: 60 characters that each
   * take two UTF-8 bytes count as 120 and get 250 pixels instead of 125.
   */
  final boolean showQrCode(String text)
  {
    Hashtable<EncodeHintType, Object> hintMap = new Hashtable<EncodeHintType, Object>();
    hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
    QRCodeWriter qrCodeWriter = new QRCodeWriter();

    boolean asciiOnly = false;
      
    try
    {
      asciiOnly = Utilities.bytesToString(text.getBytes("ISO-8859-1"), "ISO-8859-1").equals(text);
    }
    catch (Throwable e)
    {
      asciiOnly = false;
    }
      
    if (!asciiOnly)
    {
      try
      {
        text = Utilities.bytesToString(text.getBytes("UTF-8"), "ISO-8859-1");
      }
      catch (Throwable e)
      {
        // failure shouldn't happen
      }
    }
      
    int codeLength = text.length();
    
    int size = 125;
    
    if (codeLength > 100)
    {
      hintMap.put(EncodeHintType.MARGIN, 3);
      size = 250;
    }
    else
      hintMap.put(EncodeHintType.MARGIN, 3);
    
    
    BitMatrix bitMatrix;
    
    try
    {
      bitMatrix = qrCodeWriter.encode(text, BarcodeFormat.QR_CODE, size, size, hintMap);
    }
    catch (Throwable e)
    {
      return false;
    }
    
    // Pixels are written as raw ARGB_8888 bytes in R, G, B, A order. Every byte starts as 0xC0, a
    // light gray with alpha 0xC0; a set module clears only the three color bytes, so it turns
    // black with the same alpha. pos advances four bytes per module, matching rows of width times
    // four bytes.
    int width = bitMatrix.getWidth();
    qrBitmap = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
    
    int bufferSize = qrBitmap.getRowBytes() * qrBitmap.getHeight();
    ByteBuffer byteBuffer = ByteBuffer.allocate(bufferSize);

    byte[] array = new byte[bufferSize];

    Arrays.fill(array, (byte)0xC0);
    
    int pos = 0;
    for (int y = 0; y < width; y++)
    {
      for (int x = 0; x < width; x++ )
      {
        if (bitMatrix.get(x, y))
        {
          array[pos] = 0;
          array[pos + 1] = 0;
          array[pos + 2] = 0;
        }
        
        pos += 4;
      }
    }
    
    byteBuffer.put(array);
    byteBuffer.rewind();
    // The buffer is rewound so the copy starts at its first byte.
    qrBitmap.copyPixelsFromBuffer(byteBuffer);

    ImageView imageView = findViewById(R.id.imageView1);
    if (imageView != null)
    {
      imageView.setVisibility(View.VISIBLE);
      imageView.setImageBitmap(qrBitmap);
      
      // The delayed runnable rescales the bitmap after layout. qrRefreshBlocked is cleared afterwards,
      // which allows the next scheduling.
      scheduleQrRefresh();
      
      app.qrRefreshBlocked = false;
    }
    
    return true;
  }
  
  /**
   * tempFolderPath starts cleared; handleIntent sets it later on API 30 and above.
   */
  public WifiSendActivity()
  {
    tempFolderPath = null;
  }
    
  /**
   * Posts the bitmap rescale half a second later unless app.qrRefreshBlocked is set.
   */
  final void scheduleQrRefresh()
  {
    if (!app.qrRefreshBlocked)
    {
      app.mainHandler.postDelayed(new SendImageScaleRunnable(this), 500);
    }
  }
 
  
  /**
   * Writes the text to a list file.
   * @return path of the written file, or null on failure
   */
  final String writeListFile(String content, boolean temporary)
  {
    String path;
    File file;
    
    try
    {
      // List files live in a "listfiles" folder inside this app's external files directory, which
      // is created on demand; null is returned when it cannot be created.
      String folderPath = Utilities.withTrailingSlash(getExternalFilesDir(null).getAbsolutePath()) + "listfiles";
      
      File folderFile = new File(folderPath);
      if (!folderFile.exists())
        folderFile.mkdirs();
      
      if (!folderFile.exists())
        return null;
  
      String baseName = folderPath + "/sharedlist";
  
      // A permanent list gets the first free name "sharedlist1" to "sharedlist999"; null when all
      // are taken. The temporary list always reuses one name and is overwritten. The extension is
      // the one handleIntent recognizes as a list file.
      if (!temporary)
      {
        int i = 1;
        path = null;
        file = null;
        
        for (; i < 1000; i++)
        {
          path = baseName + i + ".x-1wifilink";
          file = new File(path);
  
          if (!file.exists())
            break;
        }
        
        if ((i >= 1000) || (file == null))
          return null;
      }
      else
      {
        path = baseName + "_temp.x-1wifilink";
        file = new File(path);
      }
      
      if (!temporary && file.exists())
        return null;
      
      OutputStream os = null;
      
      try
      {
        os = new FileOutputStream(file);
        // Content is written as UTF-8, the encoding readTextFile reads it back with.
        os.write(content.getBytes("UTF-8"));
        os.flush();    
        os.close();
        
        return path;
      }
      catch (Throwable e)
      {
        if (os != null)
          os.close();         

        return null;
      }
    }
    catch (Throwable e)
    {
      return null;
    }
 
  }
  
  /**
   * Progress text may come from worker threads: on the UI thread it is set directly, otherwise
   * posted to the main handler.
   */
  final void updateProgressAsync(String path1, String path2)
  {
    if ((uiThread != null) && (uiThread == Thread.currentThread()))
      updateProgressText(path1, path2);
    else
      app.mainHandler.post(new SendFileRunnable(this, path1, path2));
  }
  
  /**
   * Sets the two text lines of the current progress dialog; does nothing when no dialog is open.
   */
  final void updateProgressText(String path1, String path2)
  {
    if (progressDialog != null)
    {
      TextView  textView = progressDialog.findViewById(R.id.fromtext);
      if (textView != null)
        textView.setText(path1);
  
      textView = progressDialog.findViewById(R.id.totext);
      if (textView != null)
        textView.setText(path2);
    }
  }
  
  /**
   * idleRunnable counts down idleCounter; idleCheckScheduled makes sure at most one check is
   * pending at a time.
   */
  Runnable idleRunnable = new CountdownTask(this);
    
  int idleCounter = KEEP_ALIVE_SECONDS;
  
  boolean idleCheckScheduled = false;
  private boolean keepScreenOn = false;
  
  /**
   * Adds or clears the keep-screen-on window flag only when the state changes. Turning it on also
   * reloads idleCounter to KEEP_ALIVE_SECONDS, creates the main handler if missing and schedules
   * the first idle check after ten seconds unless one is pending; turning it off removes the
   * pending check.
   */
  public void setKeepScreenOn(boolean onOff)
  {
    if (keepScreenOn != onOff)
    {
      Window window = getWindow();
      
      if (onOff)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      else
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      
      keepScreenOn = onOff;
    }
        
    if (onOff)
    {
      if (app.mainHandler == null)
        app.mainHandler = new Handler();    
      
      idleCounter = KEEP_ALIVE_SECONDS;
          
      if (!idleCheckScheduled)
      {          
        idleCheckScheduled = true;
        app.mainHandler.postDelayed(idleRunnable, 10000);       
      }
    }
    else if (idleCheckScheduled)
    {
      if (app.mainHandler != null)
      {
        app.mainHandler.removeCallbacks(idleRunnable);
        idleCheckScheduled = false;
      }
    }
  }
  
    
  /**
   * Switches the screen to shared text mode: the label says "URL" or "TXT", the start/stop button
   * becomes an enabled Cancel button and the LAN/WLAN button is hidden.
   */
  void showSharedLinkState()
  {
    TextView textView = findViewById(R.id.textView3);
    if (textView != null)
    {
      textView.setText(isUrl(app.sharedText) ? "URL" : "TXT");
                    
      textView.setOnClickListener(new SharedItemsClickListener(this));
    }          
     
    textView = findViewById(R.id.wifiInstructionsView);
    if (textView != null)
    {
      textView.setText(app.getResourceString(R.string.send_wifi_instructions));
    }
         
    Button button = findViewById(R.id.buttonStartStop);
    if (button != null)
    {
      button.setEnabled(true);          
      button.setText(app.getResourceString(R.string.button_cancel));
      
      button.setOnClickListener(new SendFinishClickListener(this));
    }          
       
    button = findViewById(R.id.buttonLanWlan);
    if (button != null)
      button.setVisibility(View.GONE);                    
  }
  
  /**
   * Copies SSID and preshared key into the "mWifiApProfile" object that some WifiConfiguration
   * classes carry, and sets its dhcpEnable field to 1. All access is by reflection; where the
   * field or one of its members is absent, the exception is printed and nothing further changes.
   */
  final void applyHotspotProfile(WifiConfiguration hotspotConfig)
  {
    try
    {
      Field wifiApProfileField = WifiConfiguration.class.getDeclaredField("mWifiApProfile");
      wifiApProfileField.setAccessible(true);
      Object apProfile = wifiApProfileField.get(hotspotConfig);
      wifiApProfileField.setAccessible(false);
      if (apProfile != null)
      {
        Field ssidField = apProfile.getClass().getDeclaredField("SSID");
        ssidField.setAccessible(true); 

        ssidField.set(apProfile, hotspotConfig.SSID);

        ssidField.setAccessible(false);
                          
        Field keyField = apProfile.getClass().getDeclaredField("key");

        keyField.setAccessible(true);
        keyField.set(apProfile, hotspotConfig.preSharedKey);
        keyField.setAccessible(false);  
                        
        Field dhcpField = apProfile.getClass().getDeclaredField("dhcpEnable");
        dhcpField.setAccessible(true);
        dhcpField.setInt(apProfile, 1);
        dhcpField.setAccessible(false);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace(); 
    }
  }    
  
  /**
   * Registers SendLayoutListener on the layout's tree observer to handle rotation of the QR code.
   * It must follow every setContentView, since a new layout brings new views with no listener.
   */
  private void installLayoutListener()
  {
    layoutSize = 100000;
    
    final LinearLayout layout = findViewById(R.id.send_main_land);
     
    if (layout != null)
    {
      // handle rotation (QR code)
        
      ViewTreeObserver observer = layout.getViewTreeObserver();
       
      observer.addOnGlobalLayoutListener(
        new SendLayoutListener(this));
    }              
  }
  
  /**
   * Builds the tree and document URI of this app's Android/data folder on the given volume. When
   * there is no write access to it, a dialog explains this and its button listener receives the
   * URL to open.
   */
  final void grantTempFolder(String volume)
  {
    String url = AndroidLDataWriter.documentsTreePrefix + volume + "%3AAndroid%2Fdata%2Fcom.dravero.tcplugins.wifitransfer/document/" + volume + "%3AAndroid%2Fdata%2Fcom.dravero.tcplugins.wifitransfer";
    
    if (!AndroidLDataWriter.hasWriteAccess(app, app.getContentResolver(), Uri.parse(url), null, false))
    {
      String message = app.getResourceString(R.string.title_write_protected) + "\nTEMP:\n" + volume
        + "/Android/data/com.dravero.tcplugins.wifitransfer\n\n"
        + app.getResourceString(R.string.android5_protected2);
      
      Utilities.showDialog(this, app, app.getResourceString(R.string.title_error), message, 1, null, null,
        null, new OpenDocumentTreeListener(this, url));
    }
  }

/**
 * Lists what is shared. Entries starting with "|" are folders, with the mark removed. The title
 * names folders, files or both with the total count; separate counted sections appear only when
 * both kinds exist. The dialog's extra button copies the body. Without shared items, the shared
 * text is shown; with neither, nothing appears.
 */
final void showSharedItemsDialog()
{  
   int folderCount, fileCount;
   
   ArrayList<String> files = app.getFileList(true);
   
   fileCount = 0;
   String fileList = "";
   folderCount = 0;
   String folderList = "";
   
   if (files != null)
   {
     for (String path : files)
     {
       if (path.startsWith("|"))
       {
         folderCount++;
                         
         folderList = new StringBuilder().append(folderList).append(shortenPath(path.substring(1))).append("\n").toString();
       }
       else
       {
         if (fileCount > 0)
           fileList = fileList + "\n";                    
         fileCount++;
                         
         fileList = new StringBuilder().append(fileList).append(shortenPath(path)).toString();
       }
     }
   }
   
   int total = fileCount + folderCount;
   
   if (total > 0)
   {
     String title = "";
     String body = "";
     
     if (folderCount > 0)
     {                
       title = app.getResourceString(R.string.check_folders);
       if (fileCount > 0)
       {
         body = new StringBuilder().append(app.getResourceString(R.string.check_folders)).append(" (").append(folderCount).append("):\n").append(folderList).toString();
         title = title + "/";
         body = body + "\n";
       }
       else
         body = folderList;
     }
         
     if (fileCount > 0)
     {
       title = new StringBuilder().append(title).append(app.getResourceString(R.string.check_files)).toString();
       if (folderCount > 0)
         body = new StringBuilder().append(body).append(app.getResourceString(R.string.check_files)).append(" (").append(fileCount).append("):\n").append(fileList).toString();
       else
         body = fileList;
     }
     
     title += " (" + total + ")";
     
     Utilities.showDialog(this, app, title, body,
       1, app.getResourceString(R.string.menu_copy_clip), null, null,
        new CopyUrlButtonListener(this, body));
   }
   else if (app.sharedText != null)
   {
     Utilities.showMessageBox(this, app, isUrl(app.sharedText) ? "URL" : "TXT", app.sharedText, 
        0, null);            
   }
}

/**
 * Shows a message box whose button choice goes to ChoiceClickListener.
 */
public void showMessage(String title, String message, int buttons)
{
  Utilities.showMessageBox(this, app, title, message, buttons, new ChoiceClickListener(this));
}

/**
 * volatile so the worker thread polling it sees the value written on the UI thread.
 */
volatile boolean resultReady;

/**
 * Answer of the last blocking dialog; it holds -12345 until an answer arrives.
 */
int resultCode;

// shows a dialog on the UI thread and waits for the answer
public int askUserBlocking(String title, String message, int buttons)
{
	// On the UI thread this would deadlock, since the dialog needs that thread, so Cancel is returned
	// at once.
	if (uiThread == Thread.currentThread())
		return CHOICE_CANCEL;
	
	resultCode = -12345;
	resultReady = false;
	// The dialog is posted to the UI thread while this worker thread sleeps in 100 ms steps until
	// resultReady is set.
	handler.postDelayed(new DeferredSendTask(this, title, message, buttons), 50);
	
	try 
	{
		while (!resultReady)
			Thread.sleep(100);
	} 
	catch (Throwable e) 
	{
		// Being interrupted while waiting counts as Cancel.
		resultCode = CHOICE_CANCEL; // assume Cancel
	}
	
	return resultCode;
}

/**
 * Handles results of the pickers and screens started with the request codes above. Folder picks
 * persist their grant; read grants also replay pendingIntent. A picked image is scaled for the
 * dialog's image button; the help screen decides whether the saved launch intent is handled;
 * returning from WiFi settings retries the hotspot.
 */
@SuppressLint("InlinedApi")
@Override
protected void onActivityResult(int requestCode, int resultCode, final Intent resultData) 
{
	super.onActivityResult(requestCode, resultCode, resultData);
	
  // The grant is persisted and the picked URI kept in app.pendingUri; usbConnected is set even
  // when this fails, with pendingUri null.
  if (requestCode == REQUEST_SAF_FOLDER)
  {
      try
      {
        ContentResolver resolver = getContentResolver();
        
        AndroidLDataWriter.takePermissionFromIntent(resolver, resultData);

        app.pendingUri = resultData.getData();
        app.usbConnected = true;
      }
      catch (Throwable e)
      {
        app.pendingUri = null;
        app.usbConnected = true;
      }
  }  
  else if (requestCode == REQUEST_SAF_WRITE)
  {
    // A write grant is persisted only when checkFolderGrant confirms the user picked the requested
    // tree; the intent is not replayed, because handling already went on without it.
    try
    {
      String url = resultData.getData().toString();
      if (checkFolderGrant(url, requestCode))
      {
        ContentResolver resolver = getContentResolver(); 
        AndroidLDataWriter.takePermissionFromIntent(resolver, resultData);
      }
    }
    catch (Throwable e)
    {
    }    
  }
  else if ((requestCode == REQUEST_SAF_READ))
  {    
    // A matching read grant is persisted and the interrupted intent handled again. A failure, such
    // as a cancelled picker with no data, schedules ButtonSetupTask 50 ms later.
    try
    {
      Uri uri = resultData.getData();
      if ((uri != null) && checkFolderGrant(uri.toString(), requestCode))
      {
        ContentResolver resolver = getContentResolver();
        AndroidLDataWriter.takePermissionFromIntent(resolver, resultData);
        handleIntent(pendingIntent);
      }
    }
    catch (Throwable e)
    {
      handler.postDelayed(new ButtonSetupTask(this), 50);
    }
  }
  else if (requestCode == REQUEST_IMAGE_PICK && resultCode == Activity.RESULT_OK && configureDialog != null)
  {
    try
    {
      Uri selectedImage = resultData.getData();
      InputStream imageStream;
      
      imageStream = getContentResolver().openInputStream(selectedImage);
      Bitmap bmpOrig = BitmapFactory.decodeStream(imageStream);
      imageStream.close();
      
      Bitmap bmp;
      ImageButton imageButton = configureDialog.findViewById(R.id.imageButton1);
 
      // Images whose larger side exceeds 128 pixels are scaled so that side becomes 120 with the
      // aspect ratio kept: 400 by 200 gives 120 by 60, 200 by 400 gives 60 by 120. Smaller images
      // are copied as a mutable bitmap.
      int w = bmpOrig.getWidth();
      int h = bmpOrig.getHeight();
      
      int largest = (w > h) ? w : h;
      
      if (largest > 128)
      {
        int w2 = 120;
        int h2;
        if (w > h)
          h2 = h * 120 / w;
        else
        {
          w2 = w * 120 / h;
          h2 = 120;
        }
        
        bmp = Bitmap.createScaledBitmap(bmpOrig, w2, h2, false);
      }
      else
        bmp = bmpOrig.copy(bmpOrig.getConfig(), true);
      
      imageButton.setImageBitmap(bmp);
    }   
    catch (Throwable e)
    {
    }
  }
  else if (requestCode == REQUEST_HELP)
  {
    // The privacy policy screen: accepting it handles the launch intent saved in onCreate,
    // anything else closes the activity.
    if (resultCode == Activity.RESULT_OK)
    {
      handleIntent(savedIntent);
    }
    else
      finish();
  }
  else if (requestCode == REQUEST_WIFI_SETTINGS)
  {
    startHotspot(false);
  }
  else if (requestCode == REQUEST_SAF_GRANT)
  {
    if (resultData != null)
    {
      ContentResolver resolver = getContentResolver(); 
      AndroidLDataWriter.takePermissionFromIntent(resolver, resultData);
    }
  }

}

/**
 * Whether WiFi was on when startHotspot ran; toggleServer turns WiFi back on when it is not
 * switching it off itself.
 */
boolean wifiWasEnabled = false;

/**
 * Reapplies the override locale, inflates the layout again and redraws from app state through
 * handleIntent(null). With a server address present, SendRestartRunnable runs half a second later.
 */
@Override
public void onConfigurationChanged(Configuration newConfig) 
{
  super.onConfigurationChanged(newConfig);
  
  try
  {
    if (PluginService.appLocale != null)
    {
      Configuration config = new Configuration(newConfig);
      app.overrideLocale = PluginService.appLocale;
      config.locale = PluginService.appLocale;
      Locale.setDefault(PluginService.appLocale);
      app.getBaseContext().getResources().updateConfiguration(config, app.getBaseContext().getResources().getDisplayMetrics()); 
      getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());            
    }
  } 
  catch (Throwable e)
  {
  }
  
  setContentView(R.layout.activity_wifi_send);
  
  installLayoutListener();
  handleIntent(null);
  refreshStatus();
  
  if ((app.serverHost != null) && (app.serverHost.length() > 0))
  {
    app.mainHandler.postDelayed(new SendRestartRunnable(this), 500);
  }
}

/**
 * A weak reference so the static field does not keep a finished activity alive; set in onCreate.
 */
static WeakReference activityRef;

static public WifiSendActivity currentActivity()
{
	return (activityRef != null) ? (WifiSendActivity) activityRef.get() : null;
}

public Dialog hotspotDialog;
/**
 * Shared by the configure and create-link dialogs, so the image picker result updates whichever of
 * them was opened last.
 */
Dialog configureDialog  = null;
Dialog progressDialog;


/**
 * Shows the network choice dialog unless one is visible. The title depends on whether WiFi has an
 * IP address, where 0 means none. Buttons offer connecting, creating an access point, WiFi Direct
 * on API 16 and above, and cancel, all through one listener. While WiFi is on and not in
 * hotspot-only mode, Connect stays disabled and IpWaitTask waits for an address on a new thread.
 * After showing, DialogResizeTask runs 10 ms later.
 */
final void showHotspotDialog(boolean hotspotOnly)
{
  try
  {    
    if ((hotspotDialog == null) || !hotspotDialog.isShowing())
    {
      hotspotDialog = new Dialog(this, app.getDialogTheme());
      hotspotDialog.setContentView(R.layout.wifiapdialog);
      
      if (wifiManager.getConnectionInfo().getIpAddress() == 0)
        hotspotDialog.setTitle(R.string.title_no_connection);
      else
        hotspotDialog.setTitle(R.string.button_start_server);
    }
    else
      return;
  }
  catch (OutOfMemoryError oom)
  {
    Utilities.showOutOfMemoryError(this);
    return;
  }
  catch (Throwable e)
  {
    return;
  }

  
  TextView text = hotspotDialog.findViewById(R.id.TextView01);
  if (text != null)
    text.setText(R.string.error_no_wifi_access_point);      
  
  hotspotDialog.setOnCancelListener(new SendDialogCancelListener(this));
  
  DialogButtonListener buttonListener = new DialogButtonListener(this);                  
  
  Button button1 = hotspotDialog.findViewById(R.id.Button01);
  Button button2 = hotspotDialog.findViewById(R.id.Button02);
  Button button3 = hotspotDialog.findViewById(R.id.Button03);
  Button button4 = hotspotDialog.findViewById(R.id.Button04);
  ImageButton close = hotspotDialog.findViewById(R.id.imageButton1);
  
  if ((button1 != null) && (button2 != null) && (button3 != null) && (close != null))
  {
    button1.setOnClickListener(buttonListener);
    button2.setOnClickListener(buttonListener);
    button3.setOnClickListener(buttonListener);
    button4.setOnClickListener(buttonListener);
    
    button1.setText(R.string.button_connect);
    
    if (!hotspotOnly)
    {
      if (wifiManager.isWifiEnabled())
      {
        button1.setEnabled(false);
        new Thread(new IpWaitTask(this)).start();
      }
    }
    
    if (app.sdkVersion >= 26)
      close.setVisibility(View.GONE);
    
    button2.setText(R.string.button_create_ap);
    
    if (app.sdkVersion >= 16)
      button3.setText(R.string.button_create_wifi_direct);
    else
      button3.setVisibility(View.GONE);
    
    button4.setText(R.string.button_cancel);
    
    close.setOnClickListener(new SendButtonListener(this)); 
  }
      
  try
  {
    hotspotDialog.show();
  }
  catch (Throwable e)
  {
    hotspotDialog = null;
    return;
  }  
  
  app.mainHandler.postDelayed(new DialogResizeTask(this), 10);
}

/**
 * Opens the progress dialog and enables WiFi on a worker thread; progressCancelled is reset so an
 * earlier cancel does not stop this attempt.
 */
protected void startConnecting()
{
  showProgressDialog(app.getResourceString(R.string.title_connecting));
  updateProgressAsync(app.getResourceString(R.string.info_connecting), "");
  
  progressCancelled = false;
  
  new Thread(new WifiEnableRunnable(this)).start();
}

/**
 * Builds the server URL for callback. While it comes back empty and attempt is above zero,
 * RetryConnectTask tries again after 200 ms; with attempt zero the callback receives null.
 */
void resolveUrl(String timestamp, final StringCallback callback, final int attempt)
{
  String result = app.buildServerUrl(this, app.sharedText != null, timestamp, false, false, wifiDirectPreferred);
  
  if ((result == null) || (result.length() <= 0))
  {
    if (attempt > 0)
    {
      app.mainHandler.postDelayed(new RetryConnectTask(this, timestamp, callback, attempt), 200);
    }
    else
      callback.onResult(null);
  }
  else
    callback.onResult(result);      
}

/**
 * Reset to false by startHotspot and passed to the URL builders.
 */
boolean wifiDirectPreferred = false;

/**
 * Starts an access point, or a WiFi Direct group when wifiDirectOnly is set, on a SendSession
 * worker thread. The access point path first needs the write settings permission on API 23 and
 * above, then builds a WPA2 configuration from preferences. Both paths need location permission,
 * except WiFi Direct below API 29; without it a warning asks the user and the listener continues.
 */
protected void startHotspot(boolean wifiDirectOnly)
{
  wifiWasEnabled = wifiManager.isWifiEnabled();
   
  String ssid;

  WifiConfiguration config = new WifiConfiguration();
  
  wifiDirectPreferred = false;
  app.viewMode = 0;
  
  // Without the write settings permission the system screen is opened and app.viewMode records the
  // request; onResume calls startHotspot again once the permission is granted, with viewMode 2
  // meaning WiFi Direct only.
  if (!wifiDirectOnly)
  {
    // check permissions
    if ( (Utilities.getSdkVersion() >= 23) && 
        !AndroidMFunctions.canWriteSettings(this))
    {
      Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
      intent.setData(Uri.parse("package:" + getPackageName()));
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      app.viewMode = wifiDirectOnly ? 2 : 1;
       
      startActivity(intent);        
      return;
    }
    
    // get preferences
    SharedPreferences prefs = getSharedPreferences("WifiSend", Context.MODE_PRIVATE);
    
    // With the default access point preference the default SSID is used with an empty password,
    // which leads to a generated eight-character password below.
    if (prefs.getBoolean("defaultAccessPoint", true))
    {
      accessPointSsid = "Total_Commander";
      accessPointPassword = "";
    }
    else
    {
      accessPointSsid = prefs.getString("accessPointSsid", "Total_Commander");
      accessPointPassword = prefs.getString("accessPointPassword", "");                    
      
      // The stored password is encoded; if it cannot be decoded or converted from UTF-8 it becomes
      // empty, and a new one is generated.
      if (accessPointPassword.length() > 0)
      {
        byte[] decoded = Utilities.decodeBytes(accessPointPassword);        
        if (decoded != null)
        {
          try 
          {
            accessPointPassword = new String(decoded, "utf-8");
          } 
          catch (Throwable e) 
          {
            accessPointPassword = "";
          }
        }
        else
          accessPointPassword = "";
      }
    }
    
    ssid = accessPointSsid;
  
    config.SSID = ssid;                
    config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
    config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
    config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
    config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
    config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
    config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
    config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
    config.status = WifiConfiguration.Status.ENABLED;
    config.hiddenSSID = false;
    config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
  
    // Kept in app.hotspotConfig so toggleServer can turn this access point off later.
    app.hotspotConfig = config;
  
    // A stored password of 0 to 2 characters is taken as a length request, such as "12". Lengths
    // below 8 are raised to 8, the WPA minimum, and above 63 lowered to 63, the WPA maximum.
    if (accessPointPassword.length() <= 2)  // generate password?
    {
      int passwordLen;
      
      if (accessPointPassword.length() == 0)
        passwordLen = 8;
      else
        try
        {
          passwordLen = Integer.parseInt(accessPointPassword);
        } 
        catch (Throwable e) 
        {
          passwordLen = 8;
        }
      
      if (passwordLen < 8)
        passwordLen = 8;
      else if (passwordLen > 63)
        passwordLen = 63;
  
      // The random text has 'l', '1' and 'I' replaced by '-', '_' and '?' and is cut to the chosen
      // length.
      accessPointPassword = Utilities.encodeBytes(app.generateRandomBytes(48)).replace('l', '-').replace('1', '_').replace('I', '?').substring(0, passwordLen); 
    }
    
    config.preSharedKey = accessPointPassword; 
  }
  
  // check permissions
  if ((wifiDirectOnly && (app.sdkVersion < 29)) || AndroidMFunctions.hasLocationPermission(this))
  {    
    showProgressDialog(app.getResourceString(wifiDirectOnly ? R.string.info_wifi_direct : R.string.title_access_point));          
    // Below API 26 the SSID is shown and any stored network with the same SSID is removed before
    // the new access point starts.
    if (!wifiDirectOnly && (Utilities.getSdkVersion() < 26))
      updateProgressAsync("SSID: " + accessPointSsid, "");
    
    if (Utilities.getSdkVersion() < 26)
      removeConfiguredNetwork(wifiManager, accessPointSsid);
    
    // Blocks further intents from serving items until toggleServer clears the flag.
    launchHandled = true;          
    new Thread(new SendSession(this, wifiDirectOnly, new boolean[] {wifiDirectOnly})).start();              
  }
  else
  {
    String message = app.getResourceString(R.string.warning_location_permission);

    message = (Build.VERSION.SDK_INT >= 33) ? AndroidMFunctions.translatePermissionText(message) : message;
    
    Utilities.showMessageBox(this, app, app.getResourceString(R.string.title_warning),
        message, 2, 
          new SendConfirmListener(this, wifiDirectOnly));
  }
}

/**
 * Removes every stored network whose SSID matches, ignoring case. Stored SSIDs carry quotes, so
 * the name is compared in quotes: "abc" matches a stored entry written with quotes around abc.
 * Entries with networkId -1 are skipped; each removal is saved at once and any failure is ignored.
 */
final void removeConfiguredNetwork(WifiManager wifiManager, String ssid)
{
  try
  {
    List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
    if (configs != null)
    {
      for (WifiConfiguration config : configs)
      {
        if (config.SSID.equalsIgnoreCase("\"" + ssid + "\""))
        {
          if (config.networkId != -1)
          {
            wifiManager.removeNetwork(config.networkId);
            wifiManager.saveConfiguration();
          }          
        }
      }      
    }
  }
  catch (Throwable e)
  {
  }      
}

/**
 * Updates the item count label and returns true when at least one file or folder is shared. When
 * items exist it also updates the service notification and, on API 33 and above, asks for
 * notification permission if missing. With shared text and no items the label is left as is.
 */
private boolean refreshStatus()
{
  int iSelCount, folderCount;
  
  iSelCount = app.getItemCount(false);
  folderCount = app.getItemCount(true);
  
  TextView textView = findViewById(R.id.textView3);
  if (textView != null)
  {
    // Shows "stopped" only when nothing is shared and the server is suspended. A shared link or
    // short text keeps its "URL" or "TXT".
    if ((iSelCount == 0) && (folderCount == 0) && app.isServerSuspended())
      textView.setText(app.getResourceString(R.string.stopped));
    else if ((iSelCount > 0) || (folderCount > 0) || (app.sharedText == null))
      textView.setText(app.getResourceString(R.string.check_files) + ": " + iSelCount + "\n" + 
                       app.getResourceString(R.string.check_folders) + ": " + folderCount);
    
    textView.setOnClickListener(new SharedItemsClickListener(this));
  }
  
  if ((iSelCount > 0) || (folderCount > 0))
  {
    app.updateServiceNotification(1, null);
    
    if ((Build.VERSION.SDK_INT >= 33) && !AndroidMFunctions.hasNotificationPermission(this))
    {
      AndroidMFunctions.requestNotificationPermission(this);
    }
    
    return true;
  }
  else
    return false;
}

/**
 * Creates a new progress dialog each time, replacing the reference, and wires its Cancel button.
 * Touching outside does not close it. If showing fails the field becomes null, which
 * updateProgressText and dismissProgress both handle.
 */
void showProgressDialog(String title)
{
  progressCancelled = false;
  
  progressDialog = new Dialog(WifiSendActivity.this, app.getDialogTheme());
  progressDialog.setTitle(title);
  progressDialog.setCanceledOnTouchOutside(false);
  
  progressDialog.setContentView(R.layout.progressdialog0);
  
  View cancelButton = progressDialog.findViewById(R.id.Cancel);
  if (cancelButton != null)
    cancelButton.setOnClickListener(new ProgressCancelClickListener(this));
  
  try
  {    
    progressDialog.show();
  }  
  catch (Throwable e)
  {
    progressDialog = null;
  }
}

/**
 * Switches between the two server addresses; needs serverHost, ipAddress and lastUrl all set.
 * lanPreferred becomes true when lastUrl is shown, and the host then switches to ipAddress:
 * showing lastUrl gives ipAddress with button text "WLAN", the reverse gives "LAN". The choice is
 * saved as "preferLan" and read back in onCreate.
 */
final void toggleLanWlan()
{
  if ((app.serverHost != null) && (app.ipAddress != null) && (app.lastUrl != null))
  {
    app.lanPreferred = app.serverHost.equals(app.lastUrl);
    
    app.serverHost = app.lanPreferred ? app.ipAddress : app.lastUrl;
 
    TextView textView = findViewById(R.id.urlView);
    if (textView != null)
      setUrlText(textView, app.serverHost, app.networkSummary);

    showQrCode(app.serverHost + app.qrNetworkSuffix);
    Button button = findViewById(R.id.buttonLanWlan);
    if (button != null)
      button.setText(app.lanPreferred ? "WLAN" : "LAN");
    
    SharedPreferences prefs = getSharedPreferences("WifiSend", Context.MODE_PRIVATE);          
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      editor.putBoolean("preferLan", app.lanPreferred);          
      editor.commit();
    }
  }
}


/**
 * Shows the URL followed by summary. When summary contains a colon after its first character, the
 * text from its last colon to the end is set in a serif face: with summary "\nSSID: abc" the span
 * covers ": abc".
 */
final void setUrlText(TextView textView, String url, String summary)
{                  
  SpannableStringBuilder ssb = new SpannableStringBuilder();
  
  ssb.append(url).append(summary);
  
  int ssidPos = summary.lastIndexOf(':');
  
  if (ssidPos > 0)
  {
    SendTypefaceSpan serifSpan = new SendTypefaceSpan(this, Typeface.SERIF);
   
    ssidPos += url.length();
    ssb.setSpan(serifSpan, ssidPos, url.length() + summary.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);    
  }
  
  textView.setText(ssb);
}

/**
 * Sets the buttons from server state. The LAN/WLAN button is visible only with both serverHost and
 * ipAddress. The start/stop button is enabled with a host or a paused, suspended or created
 * server, and the WiFi lock is held exactly while a host exists. A paused, suspended or host-less
 * created server shows "start" with the play icon; otherwise "stop server", or "stopped" without a
 * host.
 */
void updateButtons()
{
  TextView wifiInstructionsView = findViewById(R.id.wifiInstructionsView);
  if (wifiInstructionsView != null)
    wifiInstructionsView.setText(
        app.getResourceString(app.wifiDirectGroupActive ? R.string.send_wifi_direct_instructions : R.string.send_wifi_instructions));
  
  Button button = findViewById(R.id.buttonLanWlan);
  if (button != null)
  {
    button.setVisibility((app.serverHost == null) || (app.ipAddress == null) ? View.GONE : View.VISIBLE);
    if (app.serverHost != null)
      button.setText(app.serverHost.equals(app.ipAddress) ? "WLAN" : "LAN");
    
    button.setOnClickListener(new SendAltClickListener(this));
  }
  
  button = findViewById(R.id.buttonStartStop);
  if (button != null)
  {
    button.setEnabled(
      (app.serverHost != null) || app.serverPaused || app.isServerSuspended() || app.isServerCreated());
    
    app.setWifiLockHeld(app.serverHost != null);
    
    Drawable image;
    
    if (app.serverPaused || app.isServerSuspended() || (app.isServerCreated() && (app.serverHost == null)))
    {
      button.setText(app.getResourceString(R.string.button_start_server));
      image = getResources().getDrawable(R.drawable.play_btn);
    }
    else
    {
      button.setText(app.getResourceString((app.serverHost == null) ? R.string.stopped : R.string.button_stop_server));
      image = getResources().getDrawable(R.drawable.exitbtn_menu);
    }
    
    button.setCompoundDrawablesWithIntrinsicBounds(image, null, null, null);
    
    button.setOnClickListener(new SendToggleClickListener(this));
  }
}

/**
 * A location permission refusal arriving within 500 ms of this time opens the app details settings
 * screen.
 */
long permissionRequestTime = 0;

/**
 * Request 1 is storage: if granted while external storage is still not writable, the process
 * exits; if denied, the screen turns into a hint leading to the storage permission and the button
 * opens the configuration; otherwise pendingIntent is replayed. Request 4 is location: granted
 * restarts startHotspot, refused ends the activity. An empty result array throws inside the try
 * and is ignored.
 */
@Override
public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults)
{
  try
  {
    if (requestCode == AndroidMFunctions.REQUEST_NOTIFICATION_PERMISSION)
    {
      app.updateServiceNotification(1, null);
    }
    else if (requestCode == 1)
    {
      if (!android.os.Environment.getExternalStorageDirectory().canWrite() && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
      {
        System.exit(0);
      }
      else if (grantResults[0] == PackageManager.PERMISSION_DENIED)
      {
        TextView textView = findViewById(R.id.checkUploads);
        if (textView != null)
          textView.setVisibility(View.GONE);
        
        textView = findViewById(R.id.wifiInstructionsView);
        if (textView != null)
          textView.setVisibility(View.GONE);
        
        textView = findViewById(R.id.urlView);
        if (textView != null)
        {
          String text = getString(R.string.menu_configure);
          
          // Trailing "...", an ellipsis character and a space are removed from the menu label:
          // "Configure..." becomes "Configure".
          if (text.endsWith("..."))
            text = text.substring(0, text.length() - 3);
          if (text.endsWith("\u2026"))
            text = text.substring(0, text.length() - 1);
          if (text.endsWith(" "))
            text = text.substring(0, text.length() - 1);
          
          textView.setText(getString(R.string.progress_connecting_to) + " /storage/emulated/0\n" + getString(R.string.error_http_connect_failed) + "\n\n-> " + text + "\n  -> Permissions\n    -> Storage");  
          
          Button button = findViewById(R.id.buttonStartStop);
          if (button != null)
          {
            // Lets onResume replay pendingIntent once storage becomes writable.
            permissionDenied = true;
            
            button.setEnabled(true);          
            button.setText(getString(R.string.menu_configure));
            
            Drawable image = getResources().getDrawable(R.drawable.configure);
            
            button.setCompoundDrawablesWithIntrinsicBounds(image, null, null, null);
            
            button.setOnClickListener(new SendButtonClickListener(this));
          }   
        }
      }
      else
        handleIntent(pendingIntent);
    }
    
    if (requestCode == 4)
    {
      if ((grantResults[0] == PackageManager.PERMISSION_GRANTED) && AndroidMFunctions.hasLocationPermission(this))
      {
        startHotspot(app.hotspotMode);
        return;
      }
      
      // no permission => go to settings to enable permission 
      long now = System.currentTimeMillis();
      
      if (Math.abs(now - permissionRequestTime) < 500)
      {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);                        
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);                        
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(intent);
      }
      
      app.updateServiceNotification(0, null);
      finish();
    }
  }
  catch (Throwable e)
  {
  }
}

/**
 * Closes the progress dialog if any, ignoring errors, and always clears the reference.
 */
void dismissProgress()
{
  try
  {
    if (progressDialog != null)
      progressDialog.dismiss();
  }
  catch (Throwable e)
  {
  }
  
  progressDialog = null;
}

/**
 * Leaving the foreground turns the screen-on flag off and forgets shared text, so it is not shown
 * again on return.
 */
@Override
protected void onPause()
{
  super.onPause();

  setKeepScreenOn(false);
 
  app.sharedText = null;
  
  // A paused server is stopped, with its notification, when the activity leaves the foreground.
  if (app.serverPaused)
  {
    app.stopServer();
    app.serverPaused = false;
    app.updateServiceNotification(0, null);
  }
}

/**
 * Opens the settings dialog with port, quick connect and permanent connection options, the address
 * used for permanent connections, the user list and the privacy button. Closing it runs
 * SettingsDismissListener, and the user list follows the permanent connection check box.
 */
void showConfigureDialog()
{
  if (app.sdkVersion >= 11)
    configureDialog = new Dialog(this, app.getFullHeightDialogTheme());
  else
    configureDialog = new Dialog(this, android.R.style.Theme);
  
  configureDialog.setTitle(R.string.menu_configure);
  
  configureDialog.setContentView(R.layout.configure);
  
  SharedPreferences prefs = getSharedPreferences("WifiSend", Context.MODE_PRIVATE);
  
  privacyPolicyConfirmed = false; 

  EditText editText = configureDialog.findViewById(R.id.editPortNumber);
  if (editText != null)
    editText.setText("" + app.serverPort);
  
  CheckBox quickConnect = configureDialog.findViewById(R.id.checkQuickConnect);
  if (quickConnect != null)
  {
    quickConnect.setChecked(prefs.getBoolean("quickConnect", true));
    quickConnect.setOnCheckedChangeListener(new PermanentConnectionToggleListener(this));
  }
  
  CheckBox permanent = configureDialog.findViewById(R.id.checkPermanentConnection);
  if (permanent != null)
  {
    permanent.setChecked(app.permanentConnection);
    permanent.setOnCheckedChangeListener(new UrlPermanentToggleListener(this));
  }
  
  if (app.permanentConnection)
  {
    TextView urlView = configureDialog.findViewById(R.id.urlPermanent);
    if (urlView != null)
      urlView.setText("URL: " + app.buildServerUrl(this, false, null, false, true, wifiDirectPreferred));
  }
  
  configureDialog.setOnDismissListener(new SettingsDismissListener(this));

  ScrollView scrollView = configureDialog.findViewById(R.id.scrollView);
    
  loadUserList();

  updatePermanentViews();
  
  configureDialog.findViewById(R.id.add).setOnClickListener(new AddUserClickListener(this));

  Button button = configureDialog.findViewById(R.id.privacy);
  if (button != null)
  {    
    button.setOnClickListener(new PrivacyClickListener(this));
  }      
  
  final ListView listView = configureDialog.findViewById(R.id.list);
  
  listView.setOnItemLongClickListener(new SendItemLongClickListener(this));
  
  configureDialog.show();

}

/**
 * Opens the shortcut dialog for the shared items; needs a created server, otherwise a "stopped"
 * toast. All paths are listed one per line, and the label joins the first three names that
 * resolve, then adds ", ..." once: five resolvable items give "a, b, c, ...". Nothing opens when
 * no items are shared.
 */
void showCreateLinkDialog()
{ 
  String pathNames = "";
  String labelText = "";
  
  int n = 0;
  
  try
  {
    if (!app.isServerCreated())
    {
      Utilities.showToast(this, app.getResourceString(R.string.stopped));
      return;
    }
  }
  catch (Throwable e)
  {
  }  
  
  ArrayList<String> list = app.getFileList(false);

  if ((list == null) || (list.size() == 0))
    return;
  
  RootItem item = new RootItem();
  String info;
  
  String path;
  
  int count = list.size();
  
  for (int i = 0; i < count; i++)
  { 
    path = list.get(i);
    if (pathNames.length() == 0)
      pathNames = path;
    else
      pathNames += '\n' + path;

    Uri uriItem;
    
    if (path.startsWith("content:"))
      uriItem = Uri.parse(path);
    else
      uriItem = Uri.fromFile(new File(path));
    
    info = Utilities.resolveUri(this, uriItem, item); 

    if ((info != null) && (info.length() > 0))
    {
      if (n < 3)
      {      
        if (n > 0)
          labelText = labelText + ", ";
        labelText = new StringBuilder().append(labelText).append(Utilities.cleanPath(info)).toString();
      }
      else if (n == 3)
      {
        labelText = labelText + ", ...";
      }
        
      n++;
    }    
  }

  configureDialog = new Dialog(this, app.getDialogTheme());
  
  if (app.sdkVersion >= 11)
    configureDialog = new Dialog(this, app.getDialogTheme());
  else
    configureDialog = new Dialog(this, android.R.style.Theme);
  
  configureDialog.setTitle(R.string.menu_createlink);
  
  configureDialog.setContentView(R.layout.shortcutdialog);
  
  ((ScrollView) configureDialog.findViewById(R.id.scrollView)).setSmoothScrollingEnabled(true);  
  
  ((TextView) configureDialog.findViewById(R.id.title2))
    .setText(getString(R.string.check_files) + "/" + getString(R.string.check_folders) + ":");
  
  ((EditText) configureDialog.findViewById(R.id.editLabel)).setText(labelText);

  ((EditText) configureDialog.findViewById(R.id.editFileNames)).setText(pathNames);

  Button button = configureDialog.findViewById(R.id.buttonHelp);

  if ((button != null) && Utilities.isHelpAvailable())
  {
    button.setVisibility(View.VISIBLE);
    button.setOnClickListener(new ShortcutHelpClickListener(this));
  }
   
  configureDialog.findViewById(R.id.imageButton1).setOnClickListener(new ShortcutIconClickListener(this));

  configureDialog.findViewById(R.id.ok).setOnClickListener(new ShortcutOkClickListener(this));
  
  configureDialog.show();
}

/**
 * Volume of the shared items whose data folder may still need a write grant; cleared once
 * grantTempFolder ran.
 */
String tempFolderPath = null;

/**
 * Shortens a path for messages. URLs are decoded; external tree URLs lose the prefix and
 * everything up to ":/document/", so ".../tree/primary:/document/primary:Music/a.mp3" becomes
 * "primary:Music/a.mp3". Paths below the default storage begin with "(storage)", and other
 * "/storage/" paths lose that prefix: "/storage/1234-5678/x" becomes "1234-5678/x".
 */
private String shortenPath(String path)
{
  int i;
  
  if (path.contains("://"))
  {
    path = Utilities.decodeUrl(path);
    
    if (!path.startsWith(EXTERNAL_TREE_PREFIX))
      return path;
    
    path = path.substring(EXTERNAL_TREE_PREFIX.length());
    
    i = path.indexOf(":/document/");
    if (i <= 0)
      return path;
    
    return path.substring(i + 11);
  }
  
  if (path.startsWith(defaultStoragePath))
    return "(storage)" + path.substring(defaultStoragePath.length());
  
  if (!path.startsWith("/storage/"))
    return path;
  
  return path.substring(9);
}

/**
 * Checks that the folder the user picked belongs to the tree base requested by
 * requestFolderAccess, ignoring case. A mismatch shows a wrong-folder message whose listener gets
 * the picked base and request code, and returns false. A match records the base in the
 * "baseFolders" preferences and returns true. API below 21 or a null URL give false.
 */
private boolean checkFolderGrant(String url, int requestCode)
{
  if ((app.sdkVersion < 21) || (url == null))
    return false;
  
  String base = "";
  
  if (url.startsWith(EXTERNAL_TREE_PREFIX))
  {
    base = url.substring(EXTERNAL_TREE_PREFIX.length());
    int i = base.indexOf('/');
    if (i > 0)
      base = base.substring(0,  i);
  }
  
  if (!base.equalsIgnoreCase(app.requestedTreeBase))
  {
    String hint = AndroidLDataWriter.grantHint;
    
    if (hint == null)
      hint = app.getResourceString(R.string.android5_grant_rights);
    
    Utilities.showMessageBox(this, app, app.getResourceString(R.string.title_wrong_folder),
      app.getResourceString(R.string.wrong_folder) + "\n\n" + hint, 3, 
        new SendFileConfirmListener(this, base, requestCode));
    
    return false;
  }
  
  SharedPreferences preferences = getSharedPreferences("baseFolders", MODE_PRIVATE);
  if (preferences != null)
  {
    SharedPreferences.Editor editor = preferences.edit();
    if (editor != null)
    {
      editor.putString(base, "1");
      editor.commit();
    }
  }
  
  return true;
}

boolean launchHandled = false;

/**
 * Starts, resumes or stops the server. A paused server resumes only when items are shared. A stop
 * request, or a failed start, tears everything down: notification, WiFi lock, WiFi Direct group,
 * access point, screen views and the three address fields, then turns WiFi off or back on later. A
 * successful start or resume ends by handling an empty intent, which redraws the screen.
 */
@SuppressLint("NewApi")
public void toggleServer(boolean stop)
{
  launchHandled = false;
  
  if (app.serverPaused)
  {
    if ((app.getItemCount(false) == 0) && (app.getItemCount(true) == 0))
      return;
    
    setKeepScreenOn(true);
    app.setServerPaused(false);
  }
  else if (stop || !app.startServer())
  {
    // WiFi is switched off later only when this app turned it on for an access point or WiFi
    // Direct group.
    boolean disableWifi = wifiManager.isWifiEnabled();
    
    if (disableWifi && (app.hotspotConfig == null) && !app.wifiDirectGroupActive)      
      disableWifi = false;
    
    setKeepScreenOn(false);
    app.setServerPaused(true);
    
    app.updateServiceNotification(0, null);
    
    app.qrNetworkSuffix = "";
    app.networkSummary = "";
    
    app.setWifiLockHeld(false);

    if (app.wifiDirectGroupActive)
    {
      app.wifiDirectGroupActive = false;
      
      try
      {
        WifiDirectManager.unregisterService();
      }
      catch (Throwable e)
      {
      }
    }
    else if ((app.sdkVersion >= 14) && (app.serverHost != null))
    {
      String host = app.getServerHost(this, true, wifiDirectPreferred);
      if ((host != null) && app.serverHost.contains(host))                        
      {
        // Only a WiFi Direct group that this app set up, per the saved lastWifiDirectIp, leads to a
        // question whether to disconnect.
        if ((app.lastWifiDirectIp != null) && app.lastWifiDirectIp.equals(host))
        {
          String language = app.languageCode;
          String question = "Disconnect WiFi Direct connection?";
          if ((language != null) && language.toLowerCase().startsWith("de"))
            question = "WiFi-Direktverbindung trennen?";
          
          Utilities.showMessageBox(this, app, "WiFi Direct", question, 2, new P2pInitDialogListener(this));
        }
      }
    }
    
    if (app.hotspotConfig != null)
    {
      try
      {
        // setWifiApEnabled is not part of the public WifiManager API, so it is called by
        // reflection to turn the access point off.
        Method method = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);					                              
        method.invoke(wifiManager, app.hotspotConfig, false);
        
        if ((accessPointSsid != null) && (accessPointSsid.length() > 0))
          removeConfiguredNetwork(wifiManager, accessPointSsid); 
      }
      catch (Throwable e)
      {
      }

      app.hotspotConfig = null;  
    }
    
    // API 26 and above use their own hotspot handling, which is closed in any case.
    if (Utilities.getSdkVersion() >= 26)
      AndroidOFunctions.closeHotspot();
    
    Button button = findViewById(R.id.buttonStartStop);
    if (button != null)
    {
      // The start button stays disabled while WiFi is about to be turned off.
      button.setEnabled(!disableWifi);
      button.setText(app.getResourceString(R.string.button_start_server));
      button.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.play_btn), null, null, null);
    }
    
    button = findViewById(R.id.buttonLanWlan);
    if (button != null)
    {
      button.setVisibility(View.GONE);
    }
    TextView textView = findViewById(R.id.textView3);
    if (textView != null)
      textView.setText(app.getResourceString(R.string.stopped));
    
    textView = findViewById(R.id.urlView);
    if (textView != null)
      textView.setText("");
    
    app.serverHost = app.lastUrl = app.ipAddress = null;
    
    ImageView imageView = findViewById(R.id.imageView1);
    if (imageView != null)
    {
      imageView.setVisibility(View.GONE);
    }
    
    // WiFi is turned off after two seconds, or turned back on after half a second if it was on
    // before startHotspot.
    if (disableWifi)
    {
      app.mainHandler.postDelayed(new WifiDisableRunnable(this), 2000);
    }
    else if (wifiWasEnabled)
    {
      wifiWasEnabled = false;
      app.mainHandler.postDelayed(new EnableWifiTask(this), 500);
    }
    
    return;
  }
  else
  {
    setKeepScreenOn(true);
    app.setServerPaused(false);
  }
  
  handleIntent(new Intent());
}

boolean isUrl(String url)
{
  if (url == null)
    return false;
  
  int p = url.indexOf("://");
  
  int q = url.indexOf('\n');
    
  return (p > 1) && (p <= 6) && (q < 0);
}

/**
 * Opens the access point settings with a choice between default and own SSID and password. The
 * radio listeners enable or disable the edits, and one listener serves both Save and Cancel. The
 * stored password is decoded for display and shown empty when that fails. Nothing opens if the
 * layout lacks any of the needed views.
 */
protected void showAccessPointDialog() 
{  
  final RadioButton radioButton1, radioButton2;
  Dialog dialog;
  
  try
  {  
    dialog = new Dialog(this, app.getDialogTheme());
    dialog.setContentView(R.layout.wifiaccesspointsettings);
    dialog.setTitle(R.string.title_access_point_settings);
  }
  catch (OutOfMemoryError oom)
  {
    Utilities.showOutOfMemoryError(this);
    return;
  }
  catch (Throwable e)
  {
    return;
  }
    
  AccessPointSaveListener buttonListener;
  Button button;
  
  button = dialog.findViewById(R.id.Button01);
  Button cancelButton = dialog.findViewById(R.id.Button02);
  radioButton1 = dialog.findViewById(R.id.defaultRadioButton);
  radioButton2 = dialog.findViewById(R.id.userRadioButton);
  final EditText ssidEdit = dialog.findViewById(R.id.ssidEdit);
  final EditText passEdit = dialog.findViewById(R.id.passEdit);
  
  buttonListener = new AccessPointSaveListener(this, radioButton1, ssidEdit, passEdit, dialog);
  
  if ((button == null) || (cancelButton == null)
       || (radioButton1 == null) || (radioButton2 == null)
       || (ssidEdit == null) || (passEdit == null))
  {
    return;
  }
  
  SharedPreferences prefs = getSharedPreferences("WifiSend", Context.MODE_PRIVATE);    
  
  useDefaultAccessPoint = prefs.getBoolean("defaultAccessPoint", true);
    
  radioButton1.setOnCheckedChangeListener(new ManualAddressToggleListener(this, radioButton2, ssidEdit, passEdit));
  radioButton2.setOnCheckedChangeListener(new SendManualToggleListener(this, radioButton1, ssidEdit, passEdit));
  
    
  button.setOnClickListener(buttonListener);
  cancelButton.setOnClickListener(buttonListener);
  
  // adapt text enabled state
  radioButton1.setChecked(useDefaultAccessPoint);
  radioButton2.setChecked(!useDefaultAccessPoint);
    
  ssidEdit.setText(prefs.getString("accessPointSsid", "Total_Commander"));
  
  String password = prefs.getString("accessPointPassword", "");
  
  if (password.length() > 0)
  {
    byte[] decoded = Utilities.decodeBytes(password);
    
    password = "";
    
    if (decoded != null)
    {
      try
      {
        password = new String(decoded, "utf-8");
      }
      catch (Throwable e)
      {
        password = "";
      }                     
    }                    
  }         
  passEdit.setText(password);

  dialog.show();
}

/**
 * Opens the dialog for adding a user; Save goes to SaveCredentialsClickListener and the second
 * button closes the dialog.
 */
void showAddUserDialog()
{
  addUserDialog = new Dialog(this, app.getDialogTheme());
  
  if (app.sdkVersion >= 11)
    addUserDialog = new Dialog(this, app.getDialogTheme());
  else
    addUserDialog = new Dialog(this, android.R.style.Theme);
  
  addUserDialog.setTitle(R.string.addUser);
  addUserDialog.setContentView(R.layout.adduser);
  
  addUserDialog.findViewById(R.id.Button01).setOnClickListener(new SaveCredentialsClickListener(this));
  addUserDialog.findViewById(R.id.Button02).setOnClickListener(new DismissDialogClickListener(this));
  
  addUserDialog.show();
}

/**
 * User names from the "users" preferences without the "$$realm$$" entry, in the map's iteration
 * order.
 */
String[] userNames = null;

/**
 * Fills the configure dialog's list with all stored user names; the realm entry is counted out
 * first so the array has exactly one slot per user.
 */
void loadUserList()
{
  if (configureDialog == null)
    return;
 
  SharedPreferences prefs = app.getSharedPreferences("users", MODE_PRIVATE);  
  Map<String, ?> allEntries = prefs.getAll();
  int userCount = allEntries.size();
  
  String realm = null;
  
  if (allEntries.containsKey("$$realm$$"))
  {
    realm = "$$realm$$";
    userCount--;
  }
  
  userNames = new String[userCount];
  
  int i = 0;
  
  for (String key : allEntries.keySet()) 
  {    
    if (!key.equals("$$realm$$"))
    {
      userNames[i] = key;
      i++;       
    }
  }
  
  ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, userNames);

  ListView listView = configureDialog.findViewById(R.id.list);

  if (listView != null)
    listView.setAdapter(adapter);
}

/**
 * Shows the user list title, list and add button only while the permanent connection box is
 * checked; does nothing without a configure dialog.
 */
void updatePermanentViews()
{
  CheckBox permanent;
  View view;

  if (configureDialog == null)
    return;
  
  permanent = configureDialog.findViewById(R.id.checkPermanentConnection);
  if (permanent != null)
  {
    boolean isChecked = permanent.isChecked();
      
    view = configureDialog.findViewById(R.id.title1);
    if (view != null)
      view.setVisibility(isChecked ? View.VISIBLE : View.GONE);
      
    view = configureDialog.findViewById(R.id.list);
    if (view != null)
      view.setVisibility(isChecked ? View.VISIBLE : View.GONE);
      
    view = configureDialog.findViewById(R.id.add);
    if (view != null)
      view.setVisibility(isChecked ? View.VISIBLE : View.GONE);
  }  
}
  
  /**
   * Sets up the activity: reads theme extras, applies the theme before super.onCreate, loads
   * preferences into the app and inflates the layout. Until the privacy policy is accepted, the
   * launch intent is parked in savedIntent and the policy is shown first; otherwise the intent is
   * handled and cleared so onResume does not handle it again.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) 
  {
    app = TcApplication.getInstance();
    
    try 
    {
      defaultStoragePath = Utilities.cleanPath(Environment.getExternalStorageDirectory().getAbsolutePath());
    } 
    catch (Throwable e) 
    {
      defaultStoragePath = "/storage/emulated/0";
    }
    
    Intent intent = getIntent();
    
    if (intent != null)
    {
      try
      {
        // An intent sent by shareUrl carries the referrer "WifiSendActivity"; if it comes back
        // here, the new instance closes at once. Without that extra the comparison throws and is
        // skipped.
        if (intent.getStringExtra(Intent.EXTRA_REFERRER).equals("WifiSendActivity"))
        {
          super.onCreate(savedInstanceState);
          finish();
          return;
        }
      }
      catch (Throwable e)
      {
        // no referring package
      }
      
      try
      {
        Bundle params = intent.getExtras();
        String theme = params.getString("theme");
        if (theme != null)
        {
          if (theme.equals("LIGHT"))
            app.themeMode = 1;
          else if (theme.equals("DARK"))
            app.themeMode = 0;
        }
      }
      catch (Throwable e)
      {
        // no theme
      }
    }
    
    // Set before any handler or dialog code can look for the current activity.
    activityRef = new WeakReference<WifiSendActivity>(this);
    
    // uiThread and handler are set before anything posts work or compares threads.
    uiThread = Thread.currentThread();
    handler = new Handler();
    
    app.applyTheme(this);
    
    themeMode = app.themeMode;
    
    super.onCreate(savedInstanceState);
    
    try
    {
      // Defaults apply for missing keys, port 8081 among them.
      SharedPreferences prefs = getSharedPreferences("WifiSend", Context.MODE_PRIVATE);
      
      app.lanPreferred = prefs.getBoolean("preferLan", false);
      
      app.lastWifiDirectIp = prefs.getString("lastWifiDirectIp", "");
      
      app.quickConnect = prefs.getBoolean("quickConnect", true);
      
      app.permanentConnection = prefs.getBoolean("permanentConnection", false);
      
      app.serverPort = prefs.getInt("portNumber", 8081);
      
      app.privacyPolicyAccepted = prefs.getBoolean("confirmedPrivacyPolicy", false);
    }
    catch (Throwable e)
    {
    }    
    
    wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    
    String title = app.getResourceString(R.string.title_send_via_wifi);
    int i = title.indexOf(" (");
    if (i > 0)
      title = title.substring(0, i);
    
    setTitle(title);
       
    setContentView(R.layout.activity_wifi_send);
    
    installLayoutListener();
    
    // privacy policy must be confirmed first
    if (!app.privacyPolicyAccepted)
    {
      try
      {
        // The intent is cleared so onResume does not handle it while the policy screen is open;
        // onActivityResult handles it on acceptance.
        savedIntent = intent;
        setIntent(null);
        
        Intent helpIntent = new Intent(this, HelpActivity.class);
        helpIntent.setData(Uri.parse(TcApplication.privacyPolicyUrl));
        startActivityForResult(helpIntent, REQUEST_HELP);            
        
        // handled by onActivityResult
        
        return;
      }
      catch (Throwable e)
      {
        // error showing dialog 
      }
    }
    
    handleIntent(intent);
    
    setIntent(null);
    
    setKeepScreenOn(true);     
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) 
  {          
    super.onCreateOptionsMenu(menu);
    
    try
    {
      getMenuInflater().inflate(R.menu.main_menu, menu);
    }
    catch (Throwable e)
    {
    }
    
    return true;
  }
  
  /**
   * Offers the current server URL to other apps through a chooser; without a server a "stopped"
   * toast is shown. The referrer extra makes this activity ignore the URL if it is sent back here.
   */
  void shareUrl()
  {
    try
    {
      if ((app.serverHost != null) && (app.serverHost.length() > 0))
      {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, "URL");
        intent.putExtra(Intent.EXTRA_TEXT, app.serverHost);
        intent.putExtra(Intent.EXTRA_REFERRER, "WifiSendActivity");
        startActivity(Intent.createChooser(intent, app.serverHost));
      }
      else
        Utilities.showToast(this, app.getResourceString(R.string.stopped));
    }
    catch (Throwable e)
    {
    }    
  }
  
  /**
   * Menu items for sharing the URL, creating a shortcut and configuring the server.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) 
  {
    int id = item.getItemId();
                  
    if (id == R.id.menu_share)
    {
      shareUrl();
      return true;
    }
    else if (id == R.id.menu_createlink)
    {
      showCreateLinkDialog();
      return true;
    }
    else if (id == R.id.menu_configure)
    {
      showConfigureDialog();
      return true;
    }      
    
    return super.onOptionsItemSelected(item);
  }
  
  /**
   * A theme extra that changes app.themeMode restarts the activity with the same intent; otherwise
   * the intent is handled like a new share. Intents without extras throw in the theme check and go
   * straight to handling.
   */
  @Override
  protected void onNewIntent(final Intent intent) 
  {
    if (intent != null)
    {
      try
      {
        Bundle params = intent.getExtras();
        String theme = params.getString("theme");
        if (theme != null)
        {
          if (theme.equals("LIGHT"))
            app.themeMode = 1;
          else if (theme.equals("DARK"))
            app.themeMode = 0;
        }
        
        if (themeMode != app.themeMode)
        {
          app.applyTheme(this);
          finish();
          startActivity(intent);
          return;
        }
      }
      catch (Throwable e)
      {
        // no theme
      }
      
      handleIntent(intent);
    }
  }
  
  /**
   * Start of a WiFi Direct status session happens only while a group is active, the start/stop
   * button is enabled and no polling is running.
   */
  boolean pollingActive = false;
  
  void maybeStartPolling()
  {
    Button button = findViewById(R.id.buttonStartStop);
    if (app.wifiDirectGroupActive && (button != null) && button.isEnabled() && !pollingActive)
    {
      WifiDirectManager.startSession(new SendGroupStatusListener(this));
    }
  }
    
  /**
   * Restarts the activity after a theme change, using the current intent or a rebuilt
   * multiple-send intent. A storage permission refused earlier is retried with pendingIntent once
   * storage is writable; without any intent the status is only refreshed. A pending hotspot start
   * continues once write settings permission is granted.
   */
  @Override
  protected void onResume() 
  {
    super.onResume();

    Intent intent = getIntent();

    // in case of theme change cancel activity and restart
    try
    {
      if ((themeMode != app.themeMode) && (app.themeMode >= 0))
      {
        finish();
        
        if (intent == null)
        {
          intent = new Intent();
          
          intent.setClassName("com.dravero.tcplugins.wifitransfer", 
            "com.dravero.tcplugins.wifitransfer.WifiSendActivity");                        
          intent.setAction("com.dravero.tcplugins.wifitransfer.send_wifi_multiple");
        }

        // restart self
        startActivity(intent);
        
        return;
      }
    }
    catch (Throwable e)
    {
    }

    if ((intent == null) && permissionDenied)
    {
      if (Environment.getExternalStorageDirectory().canWrite())
      {
        intent = pendingIntent;
        permissionDenied = false;
      }
    }
    
    if (intent != null)
      handleIntent(intent);
    else
      refreshStatus();
    
    // Cleared so a later resume does not handle the same intent again.
    setIntent(null); 
    
    setKeepScreenOn(true);   
    
    if ((app.viewMode > 0) && (Utilities.getSdkVersion() >= 23) &&
        AndroidMFunctions.canWriteSettings(this))
    {
      startHotspot(app.viewMode == 2 );
    }
  }
}
