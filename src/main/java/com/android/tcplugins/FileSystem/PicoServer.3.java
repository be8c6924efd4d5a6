/*
 * Serves one folder over HTTP in one of three forms: a tab-separated text list, a WebDAV
 * multistatus document, or an HTML page that can carry an upload form and script. serveEntry first
 * resolves the path, through AndroidLDataWriter for content: paths on SDK 21 and up or through
 * java.io.File otherwise, and answers 404 when no folder is found. It then writes the status line
 * and headers, a prologue, the sorted entries in batches and the closing markup. The fields
 * allowWrite, allowOverwrite, tskCalendar, sdkVersion and serverVersion shape every reply and must
 * be set before a request is served.
 */
package com.android.tcplugins.FileSystem;
import android.os.Build;

import com.dravero.tcplugins.wifitransfer.R;
import com.dravero.tcplugins.wifitransfer.TcApplication;
import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class PicoServer{

	private static final int AUTH_FAILED = 1;
	private static final int AUTH_BAD_ALGORITHM = 9;
	private static final int AUTH_NO_DATA = 98;

    private Random random = new Random();

    private boolean running = true; 
    
    /**
     * Supplies the time for both the Date and Last-Modified headers; it starts null and is
     * dereferenced without a check, so it has to be assigned before serveEntry runs.
     */
    Calendar tskCalendar = null;
    
    /**
     * When true, HTML listings get the upload script and the form that posts to upload.php; raw
     * and WebDAV replies are never affected.
     */
    private boolean allowWrite=false;
    /**
     * Only has an effect together with allowWrite: it adds the overwrite checkbox and lets the
     * script send the WiFi-Overwrite-Allowed header when that box is ticked.
     */
    private boolean allowOverwrite=false;
    
    SimpleDateFormat tmsFormatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
    
    TcApplication app;      
    
    /**
     * Compared with 21 to decide whether content: paths go through AndroidLDataWriter; below 21
     * they fall to the File branch instead.
     */
    private int sdkVersion;
    /**
     * Sent in the Server header right after the word PicoServer.
     */
    private String serverVersion;

    // Sends a folder listing as plain text, as a WebDAV multistatus reply or as an HTML page
    private void serveEntry(Socket socket, String srcFile0, String src, boolean raw, boolean dav, int sortOrder, boolean get, boolean head, boolean keepAlive1_1) {
        // On a GET at most one of fl and dirFilesArray gets filled, fl for content paths and
        // dirFilesArray for file paths; the entry loops further down use whichever one is
        // non-null.
        List<PluginItem> fl = null; //LDATA
        File[] dirFilesArray = null;
        long lastmod=0;
        boolean isContent = src.startsWith("content:");
        if (get) {
            // For WebDAV the folder's own item is also fetched, because only its modified time
            // feeds the multistatus prologue.
            if (isContent && sdkVersion>=21) {
                fl=AndroidLDataWriter.listItems(app, app.getContentResolver(), src);
                if (dav) {
                    PluginItem ci = AndroidLDataWriter.getItem(app, app.getContentResolver(), src);
                    if (ci!=null) lastmod=ci.modifiedTime;
                }
            } else { //regular file
                File src2 = new File(Utilities.toFilePath(src));
                if (src2.exists() && src2.isDirectory()) {
                    // listFiles can return null for an unreadable folder and a throw is swallowed,
                    // so in both cases the array stays null and the 404 below is sent.
                    try {dirFilesArray = src2.listFiles();} catch (Throwable t) {}
                    try {lastmod=src2.lastModified();} catch (Throwable t) {lastmod=0;}
                }
            }
            // Reached with both sources null when the path is missing, is not a folder, or could
            // not be listed.
            if (dirFilesArray==null && fl==null) {
                sendResponse(socket, "404 Not Found", null, keepAlive1_1);
                return;
            }
        } else {
            // Without get only existence is checked and no entries are collected, so both loops
            // below are skipped and the reply holds just the prologue and closing markup.
            boolean found;
            if (isContent && sdkVersion>=21) {
                found=AndroidLDataWriter.listItems(app, app.getContentResolver(), src)!=null;
                if (dav) {
                    PluginItem ci = AndroidLDataWriter.getItem(app, app.getContentResolver(), src);
                    if (ci!=null) lastmod=ci.modifiedTime;
                }
            } else { //regular file
                File src2 = new File(Utilities.toFilePath(src));
                found=src2.exists() && src2.isDirectory();
                try {lastmod=src2.lastModified();} catch (Throwable t) {lastmod=0;}
            }
            if (!found) {
                sendResponse(socket, "404 Not Found", null, keepAlive1_1);
                return;
            }
        }
        OutputStream out;
        String str;
        // If the output stream can't be obtained the socket is closed and nothing is sent; str is
        // set here so the header code further down can append to it.
        try {
	        out = socket.getOutputStream();
	        str = dav ? "HTTP/1.1 207 Multi-Status" : "HTTP/1.1 200 OK";
	    } catch (Throwable t) {
	        try {socket.close();} catch (Throwable t2) {}
	        return;
	    }        
        String c;
       	// The WebDAV prologue describes the requested folder itself as a collection; its modified
       	// time appears only when lastmod is positive, so a folder with time 0 or an unreadable
       	// time gets no getlastmodified element.
       	if (dav) {
            String mod_t=null;
            if (lastmod>0) {
	            try {
	                mod_t=Utilities.formatHttpDate(new Date(lastmod));
	            } catch (Throwable t) {mod_t=null;}
            }
       	    c=("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n" + 
                "<D:multistatus xmlns:D=\"DAV:\" xmlns:ns666=\"urn:schemas-microsoft-com:\" xmlns:b=\"urn:uuid:c2f41010-65b3-11d1-a29f-00aa00c14882/\">\r\n"+
                "<D:response><D:href>" + Utilities.urlEncode(Utilities.withTrailingSlash(srcFile0)) + "</D:href><D:propstat><D:status>HTTP/1.1 200 OK</D:status><D:prop>\r\n"+
                "<D:getcontenttype>httpd/unix-directory</D:getcontenttype>\r\n<D:resourcetype><D:collection/></D:resourcetype>\r\n" +buildLockDiscovery(srcFile0)+
                (mod_t!=null?("<D:getlastmodified>" + mod_t + "</D:getlastmodified>\r\n"+
    		    "<ns666:Win32LastModifiedTime>" + mod_t + "</ns666:Win32LastModifiedTime>\r\n"):"")+
                "<D:supportedlock><D:lockentry><D:lockscope><D:exclusive/></D:lockscope><D:locktype><D:write/></D:locktype></D:lockentry></D:supportedlock>\r\n"+
                "<D:iscollection b:dt=\"boolean\">1</D:iscollection></D:prop></D:propstat></D:response>\r\n");
       	} else if (!raw) {
    		// The page title and heading both combine the localized label with the device model
    		// and the HTML-escaped path.
    		String sSource = app.getString(R.string.files_on);
    		String sModel = Build.MODEL;
    		c=("<html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"en\"><html><head>" +
    		    "<meta http-equiv=\"Content-Type\" content=\"text/xml; charset=utf-8\" />" +
    		    "<meta content='width=400px, initial-scale=1.0, maximum-scale=1.0, user-scalable=0' name='viewport' />" +
    		    "<title>"+sSource+' '+sModel+": "+Utilities.escapeXml(srcFile0)+"</title><style>\r\n"+
    			"body {background-color:#fff; color:#000;}\r\n"+
    			"h1 {font-size:1.2em; font-weight:bold; margin-bottom:1em;}\r\n"+
    			"h2 {font-size:1.1em; font-weight:bold; margin-bottom:1em;}\r\n"+
    			"p,li,a {font-size:1em; font-weight:normal;}\r\n"+
       			".container {\r\n    max-height: 200px;\r\n    }\r\n"+
       			".name, .size, .time {\r\n    padding-right: 25px;\r\n    }\r\n"+
       			".tools {\r\n    float: right;\r\n    background-color:#eee;\r\n    }\r\n"+
       			".name2 {\r\n    padding-right: 25px;\r\n    background-color:#eee;\r\n    }\r\n"+
       			".size {\r\n    padding-left: 32px;\r\n    min-width: 100px;\r\n    display: inline-block;\r\n    text-align: left;\r\n    vertical-align:top;\r\n    }\r\n"+
       			".time {\r\n    padding-left: 25px;\r\n    min-width: 100px;\r\n    display: inline-block;\r\n    text-align: left;\r\n    vertical-align:top;\r\n    }\r\n"+
       			".name p, .name2 p, .time p, .size p {\r\n    margin: 1px 1px;\r\n    }\r\n"+
       			"img {\r\n    vertical-align:middle;\r\n    }\r\n" +
       			"a   {\r\n    vertical-align:middle;\r\n    }\r\n" +
       			"#progr {\r\n"+
     			"\t  display: none;\r\n"+
     			"\t}\r\n"+
       			"</style>\r\n");
            // The script uploads the chosen files one at a time: upload() totals the sizes and
            // starts uploadfile(), whose completion handler either calls uploadfile() again for
            // the next file or reports an error; 409, 404 and 407 get specific texts and a code of
            // 0 is shown as a lost connection.
            if (allowWrite) {c=c+(
					"<script type=\"text/javascript\" language=\"JavaScript\">\r\n"+
					"var request = null;\r\n"+
 					"var receivedCode=0;\r\n"+
 					"var uploadsgood=0;\r\n"+
 					"var bytesUploaded=0;\r\n"+
 					"var bytesTotal=0;\r\n"+
 					"var lastUploadedName=\"\";\r\n"+
 	                "function clearWarning()\r\n"+
    	            "{\r\n"+
        	        "  var res = document.getElementById(\"results\");\r\n"+
        	        "  res.innerHTML = \"\";\r\n"+
        	        "  if (window.XMLHttpRequest) {\r\n"+
            	    "    try {\r\n"+
   	                "      document.getElementById('filepicker').multiple='multiple';\r\n"+
   	                "      document.getElementById('overwriteSpan').style.display = 'block';\r\n"+
	                "    } catch(err) {}\r\n"+
	                "  }\r\n"+
                    "}\r\n"+
                    "window.onload=clearWarning;\r\n"+
                   	"function progress(e){\r\n"+
                   	"  var progressBar = document.getElementById(\"progr\");\r\n"+
                   	"  progressBar.max = bytesTotal;\r\n"+
                   	"  progressBar.value = bytesUploaded+e.loaded;\r\n"+
                   	"}\r\n"+
 					"function uploadfile() {\r\n"+
 					"  var i=uploadsgood;\r\n"+
 					"  if (up.file.files[i] === undefined) {\r\n"+
 					"    document.getElementById('progr').style.display = 'none';\r\n"+
 					"    return false;\r\n"+
 					"  }\r\n"+
 					"  var res = document.getElementById(\"results\");\r\n"+
 					"  res.innerHTML = \""+app.getString(R.string.progress_uploading)+" \"+(uploadsgood+1)+\" \"+up.file.files[i].name+\" (\"+parseInt(up.file.files[i].size/1024)+\"k)\";\r\n"+
 	 				"  document.getElementById('progr').style.display = 'block';\r\n"+
    			    "  var formData = new FormData();\r\n"+
    			    "  formData.append(\"file\", up.file.files[i]);\r\n"+
 					"  receivedCode=0;\r\n"+
 					"  lastUploadedName=up.file.files[i].name;\r\n"+
     				"  request = new XMLHttpRequest();\r\n"+
     				"  request.open(\"POST\", \"upload.php\");\r\n"+
      				"  request.setRequestHeader('Cache-Control','no-cache');\r\n"+
      				(allowOverwrite?"  if (up.overwrite.checked==1) request.setRequestHeader('WiFi-Overwrite-Allowed','true');\r\n":"")+
     				"  request.onreadystatechange = function()\r\n"+
     				"  {\r\n"+
     				"    if (request.readyState == 2) {\r\n"+
     				"      receivedCode=request.status;\r\n"+
     				"    } else if (request.readyState == 4) {\r\n"+
    				"      var res = document.getElementById(\"results\");\r\n"+
     				"      if (request.status == 200 || request.status == 201) {\r\n"+
     				"        bytesUploaded+=up.file.files[i].size;\r\n"+
     				"        uploadsgood++;\r\n"+
    				"        res.innerHTML = \""+app.getString(R.string.label_upload_success)+" \"+uploadsgood+\" "+app.getString(R.string.check_files)+" <a href='javascript:location.reload(true)'><img src='/img/reload.gif' /></a>\";\r\n"+
        	        "        if (up.file.files[uploadsgood] === undefined) {\r\n"+
        	        "          var abortButton = document.getElementById (\"abortButton\");\r\n"+
        	        "          abortButton.disabled = true;\r\n"+
        	        "          var submitButton = document.getElementById (\"submitButton\");\r\n"+
        	        "          submitButton.disabled = false;\r\n"+
                    "          up.file.value = \"\";\r\n"+
        	        "        } else\r\n"+
                    "          uploadfile();\r\n"+
     				"      } else {\r\n"+
                    "        if (receivedCode<200) receivedCode=request.status;\r\n"+
        	        "        var abortButton = document.getElementById (\"abortButton\");\r\n"+
        	        "        abortButton.disabled = true;\r\n"+
        	        "        var submitButton = document.getElementById (\"submitButton\");\r\n"+
        	        "        submitButton.disabled = false;\r\n"+
                    "        var prefix=(uploadsgood>0)?\"OK: \"+uploadsgood+\" "+app.getString(R.string.check_files)+" <a href='javascript:location.reload(true)'><img src='/img/reload.gif' /></a>, \":\"\";\r\n"+
        	        "        if (receivedCode == 0)\r\n"+
        	        "          res.innerHTML = prefix+\""+app.getString(R.string.error_lost_connection)+"\";\r\n"+
        	        "        else {\r\n"+
        	        "          var errmsg=receivedCode+\" \";\r\n"+
        	        "          if (receivedCode==409)\r\n"+
        	        "            errmsg+=\"File exists: \"+lastUploadedName;\r\n"+
        	        "          else if (receivedCode==404)\r\n"+
        	        "            errmsg+=\"File not created: \"+lastUploadedName;\r\n"+
        	        "          else if (receivedCode==407)\r\n"+
        	        "            errmsg+=\"Disk full!\";\r\n"+
        	        "          res.innerHTML = prefix+\""+app.getString(R.string.title_error)+": \"+errmsg;\r\n"+
                  "}\r\n"+
            	  "       document.getElementById('progr').style.display = 'none';\r\n"+
     				"      }\r\n"+
     				"    }\r\n"+
     				"  }\r\n"+
    	            "  request.upload.addEventListener('progress', progress, false);\r\n"+
     				"  request.send(formData);\r\n"+
     				"  return false;\r\n"+
 					"}\r\n"+
 					"function AbortRequest() {\r\n"+
        	        "  var abortButton = document.getElementById (\"abortButton\");\r\n"+
        	        "  abortButton.disabled = true;\r\n"+
        	        "  var submitButton = document.getElementById (\"submitButton\");\r\n"+
        	        "  submitButton.disabled = false;\r\n"+
 					"  try {\r\n"+
    	            "    if (request) request.abort();\r\n"+
 					"  } catch(err) {}\r\n"+
        	        "  return false;\r\n"+
            	    "}\r\n"+
 					"function upload() {\r\n"+
 					"  if (!(window.XMLHttpRequest))\r\n"+
 					"    return true;\r\n"+
 					"  if (!window.File)\r\n"+
 					"    return false;\r\n"+
 					"  if (up.file.files.length==0 || up.file.files[0] === undefined)\r\n"+
 					"    return false;\r\n"+
 					"  uploadsgood=0;\r\n"+
 					"  bytesUploaded=0;\r\n"+
 					"  bytesTotal=0;\r\n"+
 					"  for (i=0;i<up.file.files.length;i++) {\r\n"+
 					"    if (up.file.files[i] === undefined) break;\r\n"+
 					"    bytesTotal+=up.file.files[i].size;\r\n"+
 					"  }\r\n"+
        	        "  var abortButton = document.getElementById (\"abortButton\");\r\n"+
        	        "  abortButton.disabled = false;\r\n"+
        	        "  var submitButton = document.getElementById (\"submitButton\");\r\n"+
        	        "  submitButton.disabled = true;\r\n"+
 					"  uploadfile();\r\n"+
 					"  return false;\r\n"+
 					"}\r\n"+
    				"</script>\r\n");                
    		}
        	// The parent link carries ?s= only when sortOrder is not 1, so for example sortOrder
        	// -2 yields ../?s=-2 while 1 yields a bare ../ link.
        	c=c+"</head><body>\r\n<h2>"+app.getString(R.string.files_on)+' '+sModel+": "+Utilities.escapeXml(srcFile0)+" <a href=\"../"+(sortOrder!=1?("?s="+sortOrder):"")+"\">..</a></h2>";
        }
        else c="";
        if (allowWrite && !raw && !dav) //no upload form in raw or WebDAV replies
            c=c+
                "<form name='up' method='post' enctype='multipart/form-data' action='upload.php'>\r\n"+
                "<div class='name2'>\r\n<label for='lbl'>"+app.getString(R.string.label_upload_file)+"</label>\r\n"+
                "<input name='file' id='filepicker' type='file' />\r\n"+
                "</div>\r\n"+
                "<div class='name2'>\r\n"+
                "<input type='submit' id='submitButton' value='"+app.getResourceString(R.string.button_upload)+"' onclick='return upload();' /> "+
                "| <input type='submit' id='abortButton' onclick='return AbortRequest ();' disabled='disabled' value='"+app.getResourceString(R.string.button_cancel)+"' /><br />\r\n"+
                (allowOverwrite?("<span id='overwriteSpan' style='display: none;'>"+
                    "<input type='checkbox' checked='true' name='overwrite' id='overwrite' value='overwrite'>"+app.getResourceString(R.string.overwriteExistingFilesCheckbox)+"</input><br /></span>\r\n"):"")+
                "<span id='results'>"+app.getResourceString(R.string.enableJavascript)+"</span><progress id='progr' value='0' max='100'></progress>\r\n"+
                "</div>\r\n"+
                "</form>\r\n";
            
 		// Date and Last-Modified both carry the tskCalendar time rather than the folder's own
 		// modified time.
 		String s = Utilities.formatHttpDate(tskCalendar.getTime());
        // The content type follows the mode: text/plain for raw, UTF-8 XML for WebDAV, and HTML
        // otherwise.
        str+="\r\nDate: "+s+"\r\nServer: PicoServer "+serverVersion+"\r\nLast-Modified: "+s+
            "\r\nCache-Control: no-cache\r\nExpires: Fri, 01 Jan 1990 00:00:00 GMT\r\nDAV: 1,2"+
            "\r\nMS-Author-Via: DAV\r\nVary: Accept-Encoding\r\nContent-Type: text/"+(raw?"plain":(dav?"xml; charset=\"utf-8\"":"html"));
        // chunked keep-alive reply unless the connection is closed afterwards or only the headers are sent
        if (!keepAlive1_1 && !head) str+="\r\nTransfer-Encoding: chunked\r\nConnection: Keep-Alive";
        else str+="\r\nConnection: close";
		log("Reply: "+str);
	    // The blank line ending the headers is appended here; writeFailed stays true if the write
	    // or flush throws, which skips the prologue and all entry collection.
	    final byte[] arrayOfByte = Utilities.encodeString(str+"\r\n\r\n", "UTF-8");
        boolean writeFailed=true;
        try {
            out.write(arrayOfByte);
            out.flush();
            writeFailed=false;
       	} catch (Throwable t) {}	       	 
        // HEAD stops after the headers; the connection is closed here only when keepAlive1_1 is
        // set, otherwise the socket is left open for the caller.
        if (head) {
            if (keepAlive1_1) {
	            if (out!=null) {try {out.close();} catch (Throwable t) {}}
                try {socket.close();} catch (Throwable t) {}
            }
            return;
        }
        // The prologue is empty for raw listings, so nothing goes out then; with keepAlive1_1
        // false it is sent as a chunk to match the chunked header, otherwise as plain bytes.
        if (!writeFailed && c.length()>0) {
            try {
                byte[] body=Utilities.encodeString(c, "UTF-8");
                if (!keepAlive1_1) writeChunk(out, body);
                else out.write(body);
            } catch (Throwable t) {writeFailed=true;}
        }
        // Start of the timer that spaces out the filler writes during collection.
        long tms=System.currentTimeMillis();
        ArrayList<TwoRowText> fileList=new ArrayList<TwoRowText>();
        String s2;
        TwoRowText currentItem;
        if (dirFilesArray!=null) {
            // The loop is skipped entirely when the header or prologue write failed; a failed
            // filler write breaks out and keeps the entries read so far.
            for (int i=0;i<dirFilesArray.length && !writeFailed;i++) {
                File f=dirFilesArray[i];
                s2=f.getName();
                // Only files get a size; folders are stored with size 0, which the formatting loop
                // never prints because folders take the dir branch.
                if (!f.isDirectory()) currentItem=new TwoRowText(s2, f.isDirectory(), f.length(), f.lastModified(), null, 0, 0);
                else currentItem=new TwoRowText(s2, true, 0, f.lastModified(), null, 0, 0);
                fileList.add(currentItem);
                long now=System.currentTimeMillis();
                // keep the client waiting while a long folder is read
                if (Math.abs(now-tms)>2000) {
                    try {
                        if (!raw) {
                            if (!keepAlive1_1) writeChunk(out, " ".getBytes());
                            else out.write(32);
                        } else {
                            byte[] filler=Utilities.encodeString("\t\t\r\n", "UTF-8");
                            if (!keepAlive1_1) writeChunk(out, filler);
                            else out.write(filler);
                        }
                        out.flush();
                        tms=now;
                    } catch (Throwable t) {break;}
                }
            }
        } else if (fl!=null) {
            // Same collection as above for content paths, using the name, size, time and folder
            // flag that AndroidLDataWriter reported.
            for (int i=0;i<fl.size() && !writeFailed;i++) {
                PluginItem ci=fl.get(i);
                s2=ci.name;
                if (!ci.isDirectory) currentItem=new TwoRowText(s2, false, ci.size, ci.modifiedTime, null, 0, 0);
                else currentItem=new TwoRowText(s2, true, 0, ci.modifiedTime, null, 0, 0);
                fileList.add(currentItem);
                long now=System.currentTimeMillis();
                // keep the client waiting while a long folder is read
                if (Math.abs(now-tms)>2000) {
                    try {
                        if (!raw) {
                            if (!keepAlive1_1) writeChunk(out, " ".getBytes());
                            else out.write(32);
                        } else {
                            byte[] filler=Utilities.encodeString("\t\t\r\n", "UTF-8");
                            if (!keepAlive1_1) writeChunk(out, filler);
                            else out.write(filler);
                        }
                        out.flush();
                        tms=now;
                    } catch (Throwable t) {break;}
                }
            }
        }
        FileSortComparator fileComparator = new FileSortComparator();
        // Negative values reverse the order and the magnitude picks the field, offset by one:
        // sortOrder -3 gives field 2 reversed, sortOrder 1 gives field 0 ascending, and 0 also
        // maps to field 0.
        boolean reverseSortOrder=sortOrder<0;
        int sortField=sortOrder!=0?(Math.abs(sortOrder)-1):0;
        fileComparator.setSortOrder(sortField, reverseSortOrder, false);
        Collections.sort(fileList, fileComparator);
        
        // Sort links and the container div open the HTML list only when there is at least one
        // entry; the closing div near the end uses the same test.
        if (!raw && !dav && fileList.size()>0)
            c=buildSortLinks(srcFile0, sortOrder)+"<br />"+"<div class=\"container\">";
        else c="";
        int last=fileList.size()-1;
        for (int i=0;i<=last;i++) {
        	currentItem= fileList.get(i);
        	s=currentItem.getName();
        	// isEnabled() marks an entry as a folder here, and the trailing slash it adds is what
        	// the branch below tests to pick the folder layout.
        	if (currentItem.isEnabled()) s=s+"/";
        	String icon;
	        if (!s.endsWith("/")) {
	            icon=s.toLowerCase().endsWith(".zip")?"zip.gif":"file.gif";
			    long size=currentItem.getPrimarySize();
			    // Sizes strictly above a unit are scaled with integer division, so 3000000 bytes
			    // shows as 2M, 5000 as 4k, and exactly 1024 stays 1024b; raw and WebDAV get the
			    // plain byte count.
			    if (size>=0) {
			        s2=(!raw && !dav)?(" "+ (size>1048576?(size/1048576+"M"):(size>1024?(size/1024+"k"):(size+"b")))):(""+size);
			    } else s2="";
			} else {
			    // Folders show a dir marker in HTML and an empty size field in raw and WebDAV
			    // output.
			    s2=(!raw && !dav)?"&lt;dir&gt;":"";
                icon = "folder.gif";
	        }
	        // The entry's time in milliseconds is kept in its secondary size.
	        long time=currentItem.getSecondarySize();
	        String entry;
	        if (dav) {
	            String mod_t=null;
	            // A formatting failure leaves mod_t null, and the entry then simply omits its
	            // modified-time elements.
	            try {mod_t=Utilities.formatHttpDate(new Date(time));} catch (Throwable t) {}
	            entry="<D:response><D:href>" + Utilities.urlEncode(Utilities.withTrailingSlash(srcFile0) + s) + 
	                "</D:href>\r\n<D:propstat><D:prop><ns666:Win32FileAttributes>0</ns666:Win32FileAttributes>\r\n";
	            if (mod_t!=null)
	                entry+="<D:getlastmodified>" + mod_t + "</D:getlastmodified>\r\n"+
	                    "<ns666:Win32LastModifiedTime>" + mod_t + "</ns666:Win32LastModifiedTime>\r\n";
	            // Folders are reported as collections with no length; files carry the plain byte
	            // count from s2 and a MIME type looked up from the name.
	            entry=(currentItem.isEnabled()?
	                (entry+"<D:resourcetype><D:collection/></D:resourcetype><D:iscollection b:dt=\"boolean\">1</D:iscollection>\r\n"):
	                (entry+"<D:getcontentlength>" + s2 + "</D:getcontentlength>\r\n" + "<D:getcontenttype>" + Utilities.getMimeType(s) +
	                "</D:getcontenttype>\r\n<D:resourcetype/><D:iscollection b:dt=\"boolean\">0</D:iscollection>\r\n"))+
	                buildLockDiscovery(Utilities.withTrailingSlash(srcFile0) + s)
	                +"<D:supportedlock><D:lockentry><D:lockscope><D:exclusive/></D:lockscope><D:locktype>" + 
	                "<D:write/></D:locktype></D:lockentry></D:supportedlock>\r\n"+
	                "</D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>\r\n";
	        } else if (raw) {
	            // Raw lines are name, size and the millisecond time separated by tabs; folder
	            // names end in a slash and have an empty size.
	            entry=s+"\t"+s2+"\t"+time+"\r\n";
	        } else {
	            // A time of 0 or less is left blank instead of being formatted.
	            String timeText=time>0?formatLocalDate(time):"";
	            entry="<div class=\"name2\">" + 
	                "<img src=\""+"/img/"+icon+"\" /><a href=\""+Utilities.urlEncode(s);
	            // Folder links keep a non-zero sortOrder so the chosen sorting carries over into
	            // subfolders; file links never get it.
	            if (currentItem.isEnabled() && sortOrder!=0) entry+="?s="+sortOrder;
	            entry=entry+"\">" + Utilities.escapeXml(s) + "</a>" + "</div>\r\n"+
	                "<div class=\"name\">" + "<span class=\"size\">"+s2+"</span>"+
	                "<span class=\"time\">" + timeText+"</span>"+"</div>\r\n";
	        }
	        c=c+entry;
	        // The accumulated text is sent every 32 entries, at i = 31, 63 and so on, which bounds
	        // the buffered string; a failed write stops the loop, but the closing markup is still
	        // attempted.
	        if ((i & 31)==31) {
                try {
                    byte[] part=Utilities.encodeString(c, "UTF-8");
                    if (!keepAlive1_1) writeChunk(out, part);
                    else out.write(part);
                    c="";
                } catch (Throwable t) {break;}
            }
        }
        // The multistatus element is always closed in WebDAV mode, even when the listing is empty.
        if (dav) {
            c=c+"</D:multistatus>";
        } else if (!raw && fileList.size()>0)
        	    c=c+"</div>";
		if (c.length()>0) {
		    byte[] rest=Utilities.encodeString(c, "UTF-8");
            try {
                if (!keepAlive1_1) writeChunk(out, rest);
                else out.write(rest);
            } catch (Throwable t) {}
		}
		// An empty chunk is passed last because a zero-length chunk is what ends a chunked HTTP
		// body.
		if (!keepAlive1_1) {
            try {writeChunk(out, "".getBytes());}
            catch (Throwable t) {}
        }
        if (out!=null) {
            try{out.flush();}catch(Throwable e){}
        }
		// With keepAlive1_1 set the stream and socket are closed here; otherwise both stay open
		// after the final flush.
		if (keepAlive1_1) {
            if (out!=null) {
                try{out.close();}catch(Throwable e){}
            }
            try {socket.close();} catch (Throwable t) {}
        }		
	}
}
