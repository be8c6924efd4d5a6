/*
 * Runs a small HTTP and WebDAV server on a TCP port, building every response by hand as
 * CRLF-joined header text written straight to the client socket. The constructor chooses and binds
 * the port, then starts a daemon thread running AcceptLoop, which receives this instance.
 * sendFileResponse streams in-memory text, content URIs, assets or plain files with byte-range
 * support. sendPropfindResponse answers directory property requests as an XML multistatus or as
 * plain text. uniquePath publishes items into the shared rootItems table under names that do not
 * collide, and log mirrors messages to logcat and, when present, to a log file.
 */
package com.android.tcplugins.FileSystem;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.dravero.tcplugins.wifitransfer.R;
import com.dravero.tcplugins.wifitransfer.TcApplication;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

public class PicoServer {
   /**
    * When a request's uri equals this key, sendFileResponse treats filePath as the response text
    * itself rather than as a location. The field is public and not final, so other code may
    * reassign it.
    */
   public static String ROOT_KEY="/*txt";
   /**
    * Authentication result codes. AUTH_OK is zero and each failure kind has its own nonzero value.
    */
   private static final int AUTH_BAD_ALGORITHM=9;
   private static final int AUTH_STALE_CONNECTION=2;
   private static final int AUTH_OK=0;
   private static final int AUTH_WRONG_PASSWORD=99;
   private static final int AUTH_FAILED=1;

   /**
    * A value of zero or less at construction asks the constructor to pick a port. After
    * construction it holds the port actually bound.
    */
   int port=0;
   /**
    * When non-null, sendFileResponse adds a Host header built from host and port.
    */
   public String host=null;
   ServerSocket serverSocket=null;
   /**
    * Maps each published path name to its RootItem. uniquePath fills it and uses it to detect name
    * collisions.
    */
   private Hashtable rootItems=new Hashtable();
   private Random random=new Random();
   private Thread serverThread;
   /**
    * sendFileResponse sets this to true on entry, and its random-access copy loop stops early once
    * it becomes false.
    */
   private boolean running=true;
   private boolean started=false;
   private int sdkVersion;
   private int counter=0;
   /**
    * Created once in the constructor. getTime() returns the instant held by this Calendar, not the
    * current time, unless the calendar is set again.
    */
   Calendar calendar=null;
   public String hostName="";

   /**
    * Despite its name, log() uses this to cache the log file path on its first call.
    */
   private String lastRequest=null;
   private static volatile int connectionCount=0;

   /**
    * Set once by log() when the log file already exists. While it stays false, log output goes
    * only to logcat.
    */
   private boolean busy = false;
   private static String realmPrefix="Wifi Transfer ";
   /**
    * When non-empty, getRealm returns this value without consulting preferences.
    */
   private static String lastMessage="";
   private String serverVersion;

   SimpleDateFormat httpDateFormat=new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
   TcApplication app;
    /**
     * sendFileResponse
     * Sources handled:
     * 1. content:* or plain files or assets:*
     * 2. text held in memory (ROOT_KEY) or a file read by random access
     * 3. assets may be cached by the client for 1 hour.
     *
     * A complete response consists of 3 parts: headers, a blank line, and file data.
     *
     * HTTP/1.1 200 OK (or HTTP/1.1 206 Partial Content)
     * Server: PicoServer
     * Content-Type: [mime]
     * Cache-Control: [max-age=3600 | max-age=0]
     * Expires:
     * Last-Modified:
     * Host: [host]:[port] (optional)
     * Content-Length:
     * Accept-Ranges: bytes
     * Connection: [close | Keep-Alive]
     *
     * -- headers end with a blank line. -- 
     *
     * [file data ...] bytes
     */
    private boolean sendFileResponse(Socket s, String uri, String filePath, long start, long end, boolean headOnly, boolean closeSocket) {
        // -1 marks an unknown length, which means no Content-Length header is sent. -1 for lastmod
        // means Last-Modified is omitted.
        long length=-1;
        long lastmod=-1;
        String replyLine="";
        byte[] replyBytes;

        running=true;
        
        OutputStream out=null;
        // If the output stream cannot be obtained, the socket is closed and true is returned, so
        // the caller treats the connection as finished.
        try { out=s.getOutputStream(); } 
        catch(Throwable e1) { 
            try { s.close(); } catch(Throwable e2) { }
            return true; 
        }
        
        boolean lazyCache=false;
        RandomAccessFile rf=null;
        ParcelFileDescriptor pfd=null;
        InputStream in=null;
        try {
            // The body is the UTF-8 text in filePath. Its length stays unknown, so closeSocket is
            // forced and the end of the body is marked by closing the connection.
            if(uri.equals(ROOT_KEY)) {
                in=new ByteArrayInputStream(filePath.getBytes("UTF-8"));
                if(start>0) {
                    Utilities.skipFully(in, start);
                }
                closeSocket=true;
                
            } 
            else { 
                if(filePath.startsWith("content:")) {
                   // Item metadata supplies the size and modification time, and tells whether the
                   // URI names a directory, which is redirected instead of served.
                   PluginItem sizeItem = AndroidLDataWriter.getItem(app, app.getContentResolver(), filePath);
                   if (sizeItem != null)
                   {
                       if (sizeItem.isDirectory) {
                           // send redirect back with "/" appended
                           sendResponse(s, "302 Found", "Location: "+uri+"/", closeSocket);
                           return closeSocket;
                       }
                       length = sizeItem.size;
                       lastmod = sizeItem.modified;
                   }
                 ContentResolver cr=app.getContentResolver();
                 try {
                   // A file descriptor is tried first because it can report a size. If opening it
                   // fails, a plain input stream is opened instead.
                   pfd=cr.openFileDescriptor(Uri.parse(filePath), "r");
                 } catch(Throwable t) {
                   // no permission, so try with input stream
                   try {
                       in=cr.openInputStream(Uri.parse(filePath));
                   } catch(Throwable t2) {
                       // return file not found
                       sendResponse(s, "404 Not Found", null, closeSocket);
                       return closeSocket;
                   }

                 }
                 if (pfd != null)
                 {
                    try { 
                      // getStatSize returns a negative value when the size cannot be determined.
                      // In that case the metadata length, if any, is kept.
                      long size = pfd.getStatSize();
                      if (size >= 0)
                          length = size;
                      // A stream is built from the descriptor only when some length is known.
                      // Otherwise in stays null and the directory check below runs.
                      if (length >= 0)
                      {
                          FileDescriptor fd = pfd.getFileDescriptor();
                          if (fd != null && fd.valid()) {
                              BufferedInputStream bin=new BufferedInputStream(new FileInputStream(fd));
                              in=bin;
                          }
                      }
                    } catch(Throwable t) {
                        // return file not found
                       sendResponse(s, "404 Not Found", null, closeSocket);
                       return closeSocket;
                    }

                 }
                 // With no stream at all, the URI is resolved. A resolved path ending in "/" is a
                 // directory and is redirected like the case above.
                 if(in==null) {
                     // no stream: check whether the uri is a directory
                     try {
                        RootItem browseRoot=new RootItem();
                        String path2 = Utilities.resolveUri(app, Uri.parse(filePath), browseRoot);
                        if (path2 != null)
                        {
                            if (path2.endsWith("/")) {
                                if(pfd!=null) try { pfd.close(); } catch(Throwable t) {}
                                sendResponse(s, "302 Found", "Location: "+uri+"/", closeSocket);
                                return closeSocket;
                            }
                        }
                     } catch(Throwable e2) {
                         sendResponse(s, "404 Not Found", null, closeSocket);
                         return closeSocket;
                     }
                 }
                 // Content streams cannot seek, so a range start is honoured by skipping that many
                 // bytes.
                 if(start>0) {
                     Utilities.skipFully(in, start);
                 }
               }
               else {
                   // The 7-character "assets:" prefix is stripped. openFd can fail, for example on
                   // compressed assets, which leaves the length unknown while the stream still
                   // opens.
                   if(filePath.startsWith("assets:")) {
                      AssetManager am=app.getAssets();
                      try {
                         AssetFileDescriptor afd=am.openFd(filePath.substring(7));
                         length=afd.getLength();
                         afd.close();
                      } catch(Throwable t) {
                      }
                      try {
                          in=am.open(filePath.substring(7));
                          // Marks the response as cacheable for one hour further down.
                          lazyCache=true;
                      } catch(Throwable t) {
                          // return file not found
                          sendResponse(s, "404 Not Found", null, closeSocket);
                          return closeSocket;
                      }
                   } else {
                      // Plain files are read through RandomAccessFile, so a range start becomes a
                      // seek and the copy loop can stop after exactly the requested byte count.
                      File f=new File(filePath);
                      if(f.isDirectory()) {
                          // directory requested without ending slash/ :=> redirect
                          sendResponse(s, "302 Found", "Location: "+uri+"/", closeSocket);
                          return closeSocket;
                      }
                      lastmod=f.lastModified();
                      rf=new RandomAccessFile(f, "r");
                      length=rf.length();

                      if(start>0) {
                          rf.seek(start);
                      }
                       
                   }
               }
           }
        } catch(Throwable t) {
            // return file not found
            sendResponse(s, "404 Not Found", null, closeSocket);
            return closeSocket;
        }

           // Clamps the range end to the last byte. For example, with length 1000 and end 5000,
           // end becomes 999.
           if(end>=0 && end>=length) {
               end=length-1;
           }

           // A start past the end yields 416. A start equal to the length is allowed and produces
           // a zero-length partial response.
           if(length>=0 && start>length) {
               // return unsatisfied range
               try { rf.close(); } catch(Throwable e2) {}

               sendResponse(s, "416 Requested Range Not Satisfiable", null, closeSocket);
               return closeSocket;
           }

           // Example: start 100, end -1, length 1000 gives end 999, Content-Range "bytes
           // 100-999/1000" and Content-Length 900. With end 199 instead, Content-Length is 100.
           if(start>0 || end>=0) {
               long partialLength;
               if(end>=0) {
                   partialLength=end-start+1;
               } else {
                   end=length-1;
                   partialLength=length-start;
               }
               replyLine="HTTP/1.1 206 Partial Content"+"\r\nContent-Range: bytes "+start+"-"+end+"/"+length;
               length=partialLength;
           } else {
               replyLine="HTTP/1.1 200 OK";
           }

           replyLine+="\r\nServer: PicoServer "+serverVersion;

           // files below a subdirectory are sent as attachments
           if (!filePath.startsWith("assets:") && uri.contains("/")) {
               replyLine+="\r\nContent-disposition: attachment";
           }

            if(uri.equals(ROOT_KEY)) {
                replyLine+="\r\nContent-Type: text/plain; charset=utf-8";
            }
            else {
                replyLine+="\r\nContent-Type: "+Utilities.getMimeType(filePath);
            }

            // Assets expire one hour after the calendar's time. Everything else expires at that
            // time and uses max-age=0.
            if(lazyCache) { 
                // may be cached by client.
                Date d=this.calendar.getTime();
                d.setTime(d.getTime()+3600000);
                replyLine+="\r\nCache-Control: max-age=3600"+"\r\nExpires: "+Utilities.formatHttpDate(d);
            } else {
                replyLine+="\r\nCache-Control: max-age=0"+"\r\nExpires: "+Utilities.formatHttpDate(calendar.getTime());
           }

           if(lastmod!=-1) {
                replyLine+="\r\nLast-Modified: "+Utilities.formatHttpDate(new Date(lastmod));
           }

           if(this.host!=null) {
                replyLine+="\r\nHost: "+this.host+":"+this.port;
           }
          
           // Ranges are advertised only when a length is known. Without one, closing the socket is
           // the only way to mark the end of the body.
           if(length>=0) {
                replyLine+="\r\nContent-Length: "+length+"\r\nAccept-Ranges: bytes";
           } else {
               // without a known length the connection must be closed to mark the end of data
               if(!closeSocket)
                   closeSocket=true;
           }

            // The Connection header reflects the final value of closeSocket, which is also the
            // value returned to the caller.
            replyLine+=closeSocket ? "\r\nConnection: close" : "\r\nConnection: Keep-Alive";
           log("Reply: "+replyLine);

            // The blank line (CRLF CRLF) ends the headers, and the body bytes follow directly.
            replyBytes=Utilities.encodeString(replyLine+"\r\n\r\n", "UTF-8");

           try {
           out.write(replyBytes);
           out.flush();
           
           byte[] buf=new byte[1024*32];
           
           // For HEAD requests only the headers are sent, though Content-Length still describes
           // the full body.
           if(headOnly); // when client sends head, don't send its body.
           else {
                   if(rf!=null) {
                       // Copies exactly length bytes, which is the partial length after a range,
                       // in chunks of at most 32 KiB. It stops at end of file or when running
                       // becomes false.
                       while(length>0) {
                           if(!running) break;
                           int toRead = (length>buf.length) ? buf.length : (int) length;
                           int bytesRead = rf.read(buf, 0, toRead);
                           if(bytesRead<=0) break;
                           out.write(buf, 0, bytesRead);
                           length=length-bytesRead;
                       }
                   } else if(in!=null) {
                       int bytesRead;
                       while((bytesRead=in.read(buf))>0) {
                           out.write(buf, 0, bytesRead);
                       }
                   }
               }

              out.flush();
           } catch (Throwable t1) {
           }

            if(closeSocket) {
                if(out!=null) try { out.close(); } catch(Throwable e2) {}
                try { s.close(); } catch(Throwable e2) {}
            }

            // Sources are closed whether or not the socket stays open for keep-alive.
            if(rf!=null) try { rf.close(); } catch(Throwable e2) {}
            if(in!=null) try { in.close(); } catch(Throwable e2) {}
            if(pfd!=null) try { pfd.close(); } catch(Throwable e2) {}
            return closeSocket;
        }

    /**
     * Answers a property request for a single directory: a 207 XML multistatus when wantsXml is
     * set, otherwise a 200 plain-text body. On keep-alive connections the body is chunked through
     * writeChunk and ended with an empty chunk. When changeUrl is set, a zero-length pseudo-file
     * named "The URL has changed, please update the configuration!" is listed so the client shows
     * that message.
     */
    private void sendPropfindResponse(Socket socket, String path, boolean wantsXml, boolean changeUrl, boolean headOnly, boolean closeSocket) {
        String content="";
        byte[] bytes;
        String r=null;
        OutputStream out;
        
        try { out=socket.getOutputStream(); } 
        catch(Throwable e1) { 
            try { socket.close(); } catch(Throwable e2) { }
            return; 
        }
        
        // The first response entry describes the path itself as a collection. It includes lock
        // discovery from buildLockDiscovery and advertises exclusive write locks.
        if(wantsXml) content="<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<D:multistatus xmlns:D=\"DAV:\" xmlns:ns666=\"urn:schemas-microsoft-com:\" xmlns:b=\"urn:uuid:c2f41010-65b3-11d1-a29f-00aa00c14882/\">\r\n<D:response><D:href>"+Utilities.escapeXml(Utilities.withTrailingSlash(path))+"</D:href><D:propstat><D:status>HTTP/1.1 200 OK</D:status><D:prop>\r\n<D:getcontenttype>httpd/unix-directory</D:getcontenttype>\r\n<D:resourcetype><D:collection/></D:resourcetype>\r\n"+buildLockDiscovery(path)+"<D:supportedlock><D:lockentry><D:lockscope><D:exclusive/></D:lockscope><D:locktype><D:write/></D:locktype></D:lockentry></D:supportedlock>\r\n<D:iscollection b:dt=\"boolean\">1</D:iscollection></D:prop></D:propstat></D:response>\r\n";

        String timeStamp=Utilities.formatHttpDate(calendar.getTime());

        // Date and Last-Modified both use the calendar's time. The Expires value lies in the past,
        // which together with no-cache keeps clients from caching listings.
        String replyLine=(wantsXml ? "HTTP/1.1 207 Multi-Status": "HTTP/1.1 200 OK")+"\r\nDate: "+timeStamp+"\r\nServer: PicoServer "+serverVersion+"\r\nLast-Modified: "+timeStamp+"\r\nCache-Control: no-cache"+"\r\nExpires: Fri, 01 Jan 1990 00:00:00 GMT"+"\r\nDAV: 1,2"+"\r\nMS-Author-Via: DAV"+"\r\nVary: Accept-Encoding"+"\r\nContent-Type: text/"+(wantsXml ? "xml; charset=\"utf-8\"": "plain");

        // Chunked encoding is used only on keep-alive connections that carry a body. When closing,
        // the end of the body is marked by the close itself.
        replyLine+=(closeSocket || headOnly ? "\r\nConnection: close" : "\r\nTransfer-Encoding: chunked"+"\r\nConnection: Keep-Alive");

        log("Reply: "+replyLine);
        r=replyLine+"\r\n\r\n";
        // err stays true if the headers could not be written, and in that case the first XML part
        // is skipped.
        boolean err=true;
        bytes=Utilities.encodeString(r, "UTF-8");
        try {
            out.write(bytes);
            out.flush();
            err=false;
        } catch(Throwable t0) {
        }

        // A HEAD request ends after the headers. The socket is closed only if closeSocket asks for
        // it.
        if(headOnly) { // HEAD: response so don't send body
            if(closeSocket) {
                if(out!=null) try { out.close(); } catch(Throwable t5) {}
                try { socket.close(); } catch(Throwable t6) {}
            }
            return;
        }

        if(!err)
        if(content.length()>0) {
            try {
                bytes=Utilities.encodeString(content, "UTF-8");
                if(closeSocket) {
                    out.write(bytes);
                } else {
                    writeChunk(out, bytes);
                }
            } catch(Throwable t1) {
            }
        }

        String clientVersion=null;

        content="";
        if(changeUrl) {
            // The pseudo-entry's timestamp is the calendar's time. It is formatted as an HTTP date
            // for XML and sent as raw milliseconds for plain text.
            long ts=calendar.getTime().getTime();

            if(wantsXml) {
                try {
                    clientVersion=Utilities.formatHttpDate(new Date(ts));
                } catch(Throwable t1) {
                    clientVersion=null;
                }

                content+="<D:response><D:href>"+Utilities.escapeXml(Utilities.withTrailingSlash(path)+"The URL has changed, please update the configuration!")+"</D:href>\r\n"+"<D:propstat><D:prop><ns666:Win32FileAttributes>0</ns666:Win32FileAttributes>\r\n";      
            
                if(clientVersion!=null)
                    content+="<D:getlastmodified>"+clientVersion+"</D:getlastmodified>\r\n";
              
                content+="<D:getcontentlength>0</D:getcontentlength>\r\n"+"<D:getcontenttype>"+Utilities.getMimeType("The URL has changed, please update the configuration!")+"</D:getcontenttype>\r\n"+"<D:resourcetype/><D:iscollection b:dt=\"boolean\">0</D:iscollection>\r\n"+buildLockDiscovery(Utilities.withTrailingSlash(path)+"The URL has changed, please update the configuration!")+"<D:supportedlock><D:lockentry><D:lockscope><D:exclusive/></D:lockscope><D:locktype><D:write/></D:locktype></D:lockentry></D:supportedlock>\r\n"+"</D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>\r\n";
        
            } else { // plain
            
                // Each plain-text line has the form name, tab, size, tab, milliseconds timestamp,
                // followed by CRLF.
                content+="The URL has changed, please update the configuration!\t0\t"+ts+"\r\n";
            }
        }

        // For XML the closing tag is always added, so a second part is always sent.
        if(wantsXml) {
            content+="</D:multistatus>";
        }

        if(content.length()>0) {
            bytes=Utilities.encodeString(content, "UTF-8");
            try {
                if(closeSocket) {
                    out.write(bytes);
                } else {
                    writeChunk(out, bytes);
                }
            } catch(Throwable t2) {
            }
        }

        if(!closeSocket) {
            try {
                // A zero-length chunk ends a chunked body. It is written even when no content
                // preceded it.
                writeChunk(out, "".getBytes()); // must write a last chunk to mark end of data.
            } catch(Throwable t3) { }
        }
    
        if(out!=null) try { out.flush(); } catch(Throwable t4) {} 
        if(closeSocket) {
            if(out!=null) try { out.close(); } catch(Throwable t5) {}
            try { socket.close(); } catch(Throwable t6) {}
        }
    }
    
    /**
     * Builds the HTML "sort by" bar with four links that set query parameter s to a column number
     * from 1 to 4, negated for descending order. A positive current sort shows up.gif next to that
     * column and a negative one shows dn.gif. For name and extension, the link is negated only
     * when that column is currently ascending. For example, sort 2 makes the extension link ?s=-2,
     * while any other value makes it ?s=2.
     */
    private String buildSortLinks(String uri, int sort) {
        String sortID="<div class='name2'>"+app.getResourceString(R.string.title_sort_by) + ": "; 
         
        sortID+="<a href=\""+Utilities.escapeXml(Utilities.withTrailingSlash(uri))+"?s=";
        if(sort==1) sortID+="-";
        sortID+=1+"\">";
        if(sort==1) sortID+="<img src=\"/img/up.gif\" />";
        else if(sort==-1) sortID+="<img src=\"/img/dn.gif\" />";
        sortID+=app.getResourceString(R.string.button_name) + "</a> | ";
        
        sortID+="<a href=\""+Utilities.escapeXml(Utilities.withTrailingSlash(uri))+"?s=";
        if(sort==2) sortID+="-";
        sortID+=2+"\">";
        if(sort==2) sortID+="<img src=\"/img/up.gif\" />";
        else if(sort==-2) sortID+="<img src=\"/img/dn.gif\" />";
        sortID+=app.getResourceString(R.string.button_ext) +"</a> | "; 
   
        // size and time links sort descending unless already sorted descending
        sortID+="<a href=\""+Utilities.escapeXml(Utilities.withTrailingSlash(uri))+"?s=";
        if(sort!=-3) sortID+="-";
        sortID+=3+"\">";
        if(sort==3) sortID+="<img src=\"/img/up.gif\" />";
        else if(sort==-3) sortID+="<img src=\"/img/dn.gif\" />";
        sortID+=app.getResourceString(R.string.button_size)+"</a> | ";
        
        sortID+="<a href=\""+Utilities.escapeXml(Utilities.withTrailingSlash(uri))+"?s=";
        if(sort!=-4) sortID+="-";
        sortID+=4+"\">";
        if(sort==4) sortID+="<img src=\"/img/up.gif\" />";
        else if(sort==-4) sortID+="<img src=\"/img/dn.gif\" />";
        sortID+=app.getResourceString(R.string.button_time) +"</a></div>"; 
        
        return sortID;
    }
    
    /**
     * Registers item in rootItems under a free name and returns that name. If the candidate name
     * already maps to an item with the same name, that key is returned without adding anything. An
     * empty or null path falls back to the item's base name with slashes trimmed. The method may
     * also rewrite item.name to end with "/".
     */
    public String uniquePath(RootItem item, String path)
    {
       String ext = "";
       String base;
       int i = 0;
       if (path == null || path.length() == 0)
       {
          path = Utilities.trimPath(Utilities.baseName(item.name), '/');
       }
       // Only a dot after the first character splits off an extension, so a name starting with "."
       // keeps its whole text as the base.
       int dotpos = path.lastIndexOf('.');
       if (dotpos > 0)
       {
           ext = path.substring(dotpos);
           base = path.substring(0, dotpos);
       }
       else
       {
           base = path;
       }
       // Content URIs are not checked on the file system. A local directory gets a trailing slash
       // so the check below treats it as a directory.
       if (!item.name.startsWith("content:"))
       {
          File test = new File(item.name);
          if (test.exists() && test.isDirectory())
          {
             // a directory item's name must end with a path separator
             item.name = Utilities.withTrailingSlash(item.name);
          }
       }
       // Example: a directory with path "dir" becomes "dir/", and its collision candidates become
       // "dir(0)/", "dir(1)/" and so on.
       if (item.name.endsWith("/") && !path.endsWith("/"))
       {
          path+="/";
          ext+="/";
       }
       RootItem existing;
       // Example: if "a.txt" is held by another item, the candidates tried are "a(0).txt", then
       // "a(1).txt", until a free or matching key is found.
       for(; rootItems.containsKey(path); path = base + "(" + i + ")" + ext) {
          existing=(RootItem)rootItems.get(path);
          if (existing.name.equals(item.name)) return path; // we already have this path, so return it.
          i++;
       }
       rootItems.put(path, item);
       return path;
    }


    /**
     * Always logs to logcat. Lines are appended to the file only if it existed at the first call,
     * because that check runs just once. Synchronization keeps concurrent lines from interleaving.
     */
    protected void log(String txt) {
        Log.d("WiFiPlugin", txt);
        synchronized(this) {
            if(lastRequest==null) { 
                lastRequest=Utilities.withTrailingSlash(Environment.getExternalStorageDirectory().getAbsolutePath())+"wifipluginlog.txt";
                File f=new File(lastRequest);
                if(f.exists() && f.isFile()) { // log file exists, so write to it.
                    busy=true;
                }
            }

            if(!busy) {
                return;
            }
            RandomBufferedFileOutputStream lastWrite=null;
            try{
                // The file is reopened for every line and positioned at its end, so each write
                // appends. Any failure is ignored after closing the file.
                lastWrite= new RandomBufferedFileOutputStream(lastRequest, false);
                lastWrite.seek(lastWrite.length());
                Date d=new Date(System.currentTimeMillis());
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                txt=sdf.format(d)+" "+txt+"\n";
                lastWrite.write(txt.getBytes());
                lastWrite.close();
            } catch(Throwable e2) {
                if(lastWrite!=null)
                    try { lastWrite.close(); } catch(Throwable e3) {}
            }
        }

        return;
    }


    /**
     * Binds the server socket and starts accepting. When listenPort is zero or less, it tries
     * app.serverPort through app.serverPort+127 and keeps the first port that binds. If none
     * binds, it lets the system pick a free port. When an explicit port cannot be bound, the
     * IOException propagates to the caller.
     */
    public PicoServer(TcApplication forApp, int listenPort) throws IOException
    {
       app=forApp;
       this.port=listenPort;
       sdkVersion=Utilities.getSdkVersion();
       
       try {
          // The version reported in Server headers is the package versionName, falling back to
          // "1.0" if it cannot be read.
          PackageInfo pi = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_META_DATA);
          this.serverVersion = pi.versionName;
       } catch (Throwable t)
       {
          this.serverVersion = "1.0";
       }

       calendar=Calendar.getInstance();
       counter=random.nextInt();
       if (this.port <= 0)
       {
          ServerSocket test = null;
          for(this.port = app.serverPort; this.port < app.serverPort + 128; this.port = this.port + 1)
          {
             try {
                test = new ServerSocket(this.port);
             } catch(Throwable t007)
             {
                test = null;
             }
             if (test != null) break;
          }
          if (test == null) {
             // no free port in the configured range, so allocate any port available to us!
             this.port = 0;
             serverSocket=new ServerSocket(this.port);
          } else {
             serverSocket=test;
          }
       } else {
          serverSocket=new ServerSocket(this.port);
       }
       // With port 0 the system chose the port, so the real number is read back for use in Host
       // headers.
       if (this.port == 0)
          this.port = serverSocket.getLocalPort();

       serverThread=new Thread(new AcceptLoop(this));
       // A daemon thread does not keep the process alive once other threads finish.
       serverThread.setDaemon(true);
       serverThread.start();
    }

    /**
     * Returns lastMessage if it is set. Otherwise it returns the realm stored in the "users"
     * preferences under "$$realm$$", creating and storing it on first use. A created realm is
     * realmPrefix followed by the first 16 hex characters of an MD5 of a random UUID, so it stays
     * the same across restarts. commit writes the preference synchronously.
     */
    public static String getRealm(TcApplication app) {
        String realm = lastMessage;
        if (realm.length() == 0)
        {
           SharedPreferences sp=app.getSharedPreferences("users", Context.MODE_PRIVATE);
           realm=sp.getString("$$realm$$", "");
           if (realm.length() == 0)
           {
              realm=realmPrefix+md5Hex(UUID.randomUUID().toString()).substring(0, 16);
              SharedPreferences.Editor editor=sp.edit();
              editor.putString("$$realm$$", realm);
              editor.commit();
           }
        }
        return realm;
    }
    
    /**
     * Formats date and time with the application's formats, joined by two spaces, and zero-pads
     * single-digit leading fields. Any exception, such as a string too short for the character
     * checks, yields an empty string.
     */
    private String formatLocalDate(long date)
    {
        String d="";
        try { 
            Date tmp = new Date(date);
            java.text.DateFormat fmt = app.getDateFormat();
            String ds = fmt.format(tmp);
            
            // Example: a date string beginning "3/7/" first becomes "03/7/". Then, because
            // characters 2 and 4 are separators around a single digit, it becomes "03/07/".
            if (isDecimalDigit(ds.charAt(0))&&(!isDecimalDigit(ds.charAt(1))))  // pad single-digit first field with 0
            {
                ds="0"+ds;
            }
            if (!isDecimalDigit(ds.charAt(2)) && isDecimalDigit(ds.charAt(3)) && !isDecimalDigit(ds.charAt(4))) // pad single-digit second field with 0
            {
                ds=ds.substring(0,3)+"0"+ds.substring(3);
            }
            fmt=app.getTimeFormat();
            String t = fmt.format(tmp);
            // Example: the time "9:05" becomes "09:05". Only the leading field of the time is
            // padded.
            if (isDecimalDigit(t.charAt(0))&&(!isDecimalDigit(t.charAt(1)))) // pad single-digit hour with 0
            {
                t="0"+t;
            }
            d = ds + "  " + t;
        } catch (Throwable t)
        {
        }    
        return d;
    }
}
