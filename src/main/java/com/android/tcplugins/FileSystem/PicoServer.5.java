package com.android.tcplugins.FileSystem;
import android.content.ContentResolver;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import com.dravero.tcplugins.wifitransfer.TcApplication;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.Hashtable;
import java.util.Scanner;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class PicoServer {

    public static String ROOT_KEY = "/*txt";
    public static final String REALM_MARKER = "$$realm$$";
    private static String realmPrefix = "Wifi Transfer ";


    int port = 0;
    TcApplication app;
    private boolean running = true;
    private Thread serverThread;
    private boolean started = false;
    private boolean paused = false;
    public String hostName = "";
    private static volatile int connectionCount = 0;
    private static volatile int highestConnectionCounter = 0;
    private int sdkVersion;
    private boolean allowWrite = false;
    private static final int AUTH_RETRY = 2;
    private static final int AUTH_INVALID_PARAMS = 1;
    private static final int AUTH_UNKNOWN_USER = 4;
    private static final int AUTH_BAD_OPAQUE = 6;
    private static final int AUTH_BAD_ALGORITHM = 9;
    private Hashtable locks = new Hashtable();

    final void closeConnection(Socket socket) {
        handleConnection(socket);
        try {
            if (socket.isConnected()) {
                Thread.sleep(1000L);
                socket.close();
            }
        }
        catch (Throwable ex) {
        }
    }
    private boolean isDecimalDigit(char ch) {
        return ('0' <= ch && ch <= '9');

    }

    private boolean isDigit(char ch) {
        return ('0' <= ch && ch <= '9');
    }

    private int handleLockRequest(Socket socket, InputStream inputStream, byte header[], String path, String user, long requestContentLength, boolean close) {
        int realContentLength = 0;
        byte abyte1[] = new byte[(int) requestContentLength];
        int read = 0;
        int error = 0;
        if (header != null) {
            read = (int) Math.min(requestContentLength, (long) header.length);
            if (read > 0) {
                System.arraycopy(header, 0, abyte1, 0, read);
            }
        }
        while (read < requestContentLength) {
            try {
                int lres = inputStream.read(abyte1, read, (int) requestContentLength - read);
                if (lres > 0) {
                    read += lres;
                    realContentLength += lres;
                } else {
                    break;
                }
            } catch (Throwable ignored) {
                error = 1;
                break;
            }
        }
        String owner = null;
        try {
            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);
            XmlPullParser parser = parserFactory.newPullParser();
            parser.setInput(new ByteArrayInputStream(abyte1), "UTF-8");
            int evt = parser.getEventType();
            boolean is_owner = false;
            do {
                if (evt == XmlPullParser.END_DOCUMENT) break;

                if (evt == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    if (tag.equalsIgnoreCase("owner"))
                        is_owner = true;
                    else if (is_owner && tag.equalsIgnoreCase("href")) {
                        evt = parser.next();
                        if (evt == XmlPullParser.TEXT) {
                            owner = parser.getText();
                        }
                        continue;
                    }

                } else if (evt == XmlPullParser.END_TAG) {
                    String tag = parser.getName();
                    if (tag.equalsIgnoreCase("owner"))
                        is_owner = false;
                }

                evt = parser.next();

            } while (true);

        } catch (Throwable ignored) {
            error = 2;
        }
        if (error != 0 || owner == null) error = 3;
        if (error == 0) {
            String lockToken = createLock(path, user, owner);
            try {
                OutputStream outStream = socket.getOutputStream();
                String reply =
                        "HTTP/1.1 200 OK" +
                        "\r\nContent-Type: text/xml; charset=\"utf-8\"" +
                        (close ? "\r\nConnection: close" : "\r\nConnection: Keep-Alive");

                String content =
                                "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n"
                                        + "   <D:prop xmlns:D=\"DAV:\">\n"
                                        + "     <D:lockdiscovery>\n"
                                        + "          <D:activelock>\n"
                                        + "               <D:locktype><D:write/></D:locktype>\n"
                                        + "               <D:lockscope><D:exclusive/></D:lockscope>\n"
                                        + "               <D:depth>Infinity</D:depth>\n"
                                        + "               <D:owner>\n"
                                        + "                    <D:href>"+owner+"</D:href>\n"
                                        + "               </D:owner>\n"
                                        + "               <D:timeout>Infinite</D:timeout>\n"
                                        + "               <D:locktoken>\n"
                                        + "                    <D:href>opaquelocktoken:"+lockToken+"</D:href>\n"
                                        + "               </D:locktoken>\n"
                                        + "          </D:activelock>\n"
                                        + "     </D:lockdiscovery>\n"
                                        + "   </D:prop>";

                reply += "\r\nContent-Length: " + Utilities.encodeString(content, "UTF-8").length;

                log("Reply: " + reply);
                outStream.write(Utilities.encodeString(reply + "\r\n\r\n" + content, "UTF-8"));
                outStream.flush();
                if (close) {
                    outStream.close();
                }
            } catch (Throwable ignored) {
            }
        }
        else
        {
            sendResponse(socket, "500 Internal server error", null, close);
        }
        return realContentLength; //bytes read from the stream
    }

    public static String md5Hex(String s) {
        try {
            byte[] data = s.getBytes("UTF-8");
            MessageDigest m = MessageDigest.getInstance("MD5");
            byte[] digest = m.digest(data);
            String digestHex = "";
            for (int j = 0; j < digest.length; j++)
                digestHex += Utilities.hexByte(digest[j]);

            return digestHex;
        } catch (Throwable ignored) {
            return "";
        }
    }

    private boolean receiveUpload(Socket s, InputStream inputStream, byte[] header, File file, String absPath, String fileName, long realContentLength, String boundaryExp, final boolean force, boolean replace, boolean expectContinue, boolean close) {
        boolean failed = false;
        boolean writeFailed = false;
        running = true;
        byte[] data = new byte[32 * 1024];

        OutputStream file_dataL = null;
        RandomAccessFile file_dataR = null;
        String fullPath = absPath;
        ParcelFileDescriptor pfd = null;
        String destPath = null;

        ContentResolver cr = null;
        int extraBufLen = 0;

        if (boundaryExp != null) {
            if (realContentLength < 0) {
                sendLockResponse(s, "410 Creation failed, POST not supported with chunked data", null, close, "POST not supported with chunked data");
                return true;
            }

            if (expectContinue) {
                try {
                    OutputStream outStream = s.getOutputStream();
                    log("Reply: " + "HTTP/1.1 100 continue\r\n\r\n");
                    outStream.write(Utilities.encodeString("HTTP/1.1 100 continue\r\n\r\n", "UTF-8"));
                    outStream.flush();
                } catch (Throwable t1) {
                }
                expectContinue = false;
            }

            realContentLength -= (boundaryExp.length() + 8);
            int len = 0;
            if (header != null) {
                len = (int) Math.min(realContentLength, (long) header.length);
                if (header.length > realContentLength)
                {
                    extraBufLen = header.length - (int)realContentLength;
                }
                System.arraycopy(header, 0, data, 0, len);
                realContentLength -= len;
            }

            // read enough of the body to get the headers of the multipart section
            while (len < 4096) {
                int l = 4096;
                if (realContentLength <= 4096L)
                    l = (int) realContentLength;
                try {
                    l = inputStream.read(data, len, l);
                } catch (Throwable t1) {
                    failed = true;
                    break;
                }
                if (l > 0) {
                    len += l;
                    realContentLength -= l;
                } else {
                    break;
                }
            }
            Scanner scan = new Scanner(Utilities.bytesToString(data, "utf-8"));
            String filename = null;
            while (true) {
                String line = scan.nextLine();
                if (line == null || line.length() == 0)
                    break;

                if (line.toLowerCase().startsWith("content-disposition")) {
                    int pos = line.toLowerCase().indexOf("filename");
                    if (pos < 0) {
                        pos = line.toLowerCase().indexOf("name");
                    }

                    if (pos > 0) {
                        pos = line.indexOf("=", pos);
                        if (pos > 0) {
                            line = line.substring(pos + 1);
                        }

                        //naming: content-disposition: form-data; name="file"; filename="filename.txt"
                        while (line.startsWith(" ")) {
                            line = line.substring(1);
                        }
                        if (line.startsWith("\"")) {
                            pos = line.indexOf('"', 1);
                            if (pos > 0) {
                                filename = line.substring(1, pos);
                            }
                        } else if (line.startsWith("'")) {
                            pos = line.indexOf('\'', 1);
                            if (pos > 0) {
                                filename = line.substring(1, pos);
                            }
                        }
                        if (filename != null && !isPlainFileName(filename)) {
                            sendLockResponse(s, "400 Bad Request", null, close, "Bad request, invalid file name");
                            return true;
                        }
                        if (absPath.startsWith("content:"))
                        {
                            filename = Utilities.encodeUriPath(filename);
                        }
                    }
                }
            }

            if (filename == null) {
                sendLockResponse(s, "404 Not Found", null, close, "File name not found");
                return true;
            }

            // keep the file data that follows the section headers
            int pos = findHeaderEnd(data, len);
            if (pos > 0 && len > pos) {
                len -= pos;
                header = new byte[len];
                System.arraycopy(data, pos, header, 0, len);
                realContentLength += len;
            } else
                header = null;

            if (absPath.startsWith("content:"))
                fullPath = absPath + "%2F" + filename;
            else
                fullPath = Utilities.withTrailingSlash(absPath) + filename;
            if (!fullPath.matches(".*\\/\\.{2,}\\/.*")) {
                if (!fullPath.startsWith("content:")) {
                    file = new File(fullPath);
                    if (!force && file.exists()) {
                        sendLockResponse(s, "409 File already exists", null, close, "File already exists");
                        return true;
                    }
                }
            } else {
                sendLockResponse(s, "400 Bad Request", null, close, "Bad request, name contains .. updir");
                return true;
            }
        }

        int sdk;
        if (fullPath.startsWith("content:") && (sdk = Build.VERSION.SDK_INT) >= 21) {
            cr = app.getContentResolver();
            InputStream is = AndroidLDataWriter.openInputStream(cr, Uri.parse(fullPath));
            if (is == null || allowWrite) {
                if (sdk >= 30) {
                    String parent = Utilities.getVolumeId(fullPath);
                    if (parent != null) {
                        // write to a temporary document first, it is moved to the target afterwards
                        destPath = createTempDocument(app, parent, Utilities.substringAfterLast(fullPath, "%2F"));
                        if (destPath == null) {
                            try {
                                is.close();
                            } catch (Throwable ignored) {
                            }

                            sendLockResponse(s, "410 Creation failed", null, close, "Temp file creation failed!");
                            return true;
                        }
                        file_dataL = AndroidLDataWriter.openOutputStream(cr, Uri.parse(destPath));
                    }
                }
            }
            if (is != null) {
                try {
                    if (!allowWrite && is.available() > 1) {
                        is.close();
                        sendLockResponse(s, "409 File already exists", null, close, "File already exists");
                        return true;
                    }
                    is.close();
                } catch (Throwable ex) {
                    sendLockResponse(s, "409 File already exists", null, close, "File already exists");
                    return true;
                }
                if (destPath == null)
                    file_dataL = AndroidLDataWriter.openOutputStream(cr, Uri.parse(fullPath));
            }
            if (file_dataL == null) {
                int pos = fullPath.lastIndexOf("%2F");
                if (pos > 0) {
                    String name = Utilities.decodeUrl(fullPath.substring(pos + 3));
                    fullPath = fullPath.substring(0, pos);
                    file_dataL = AndroidLDataWriter.createOutputStream(cr, Uri.parse(fullPath), name, null);
                }
            }
        }
        else
        {
            try {
                file_dataR = new RandomAccessFile(file, "rw");
                file_dataR.setLength(0);
            } catch (Throwable ignored) {
                file_dataR = null;
            }

            if (file_dataR == null && sdkVersion >= 21) {
                if (AndroidLDataWriter.findTreeRoot(app, fullPath) != null) {
                    if (ensureWritable(app, fullPath)) {
                        File existing = new File(fullPath);
                        if (existing.exists() && existing.isFile())
                        {
                            AndroidLDataWriter.deletePath(app, fullPath);
                        }

                        pfd = AndroidLDataWriter.openWriteDescriptor(app, fullPath, null);
                    }
                    if (pfd != null) {
                        try {
                            file_dataL = new BufferedOutputStream(new FileOutputStream(pfd.getFileDescriptor()));
                        } catch (Throwable ignored) {
                            try {
                                pfd.close();
                            } catch (Throwable ignored2) {
                            }
                            pfd = null;
                        }
                    }
                }
            } else if (file_dataR == null && sdkVersion >= 11 && app.isStoragePath(fullPath)) {
                file_dataL = MediaFileFunctions.openOutputStreamForPath(app, fullPath);
            }
        }

        if (file_dataL == null && file_dataR == null) {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Throwable ignored) {
                }
            }
            sendLockResponse(s, "410 Creation failed", null, close, "File creation failed");
            return true;
        }

        if (realContentLength < 0) {
            if (expectContinue) {
                try {
                    OutputStream outStream = s.getOutputStream();
                    log("Reply: " + "HTTP/1.1 100 continue\r\n\r\n");
                    outStream.write(Utilities.encodeString("HTTP/1.1 100 continue\r\n\r\n", "UTF-8"));
                    outStream.flush();
                } catch (Throwable t1) {
                }
            }
            // chunked transfer encoding: data already received is used before reading from the stream
            int ms = 0;
            if (header != null) {
                System.arraycopy(header, 0, data, 0, header.length);
                ms = header.length;
            }
            int slen = 0;
            while (true) {
                // hexadecimal chunk size, terminated by a line feed
                int chunk = 0;
                while (true) {
                    int bt;
                    if (slen < ms) {
                        bt = data[slen++];
                    } else {
                        int r;
                        try {
                            r = inputStream.read();
                        } catch (Throwable ex) {
                            failed = true;
                            break;
                        }
                        if (r < 0) {
                            failed = true;
                            break;
                        }
                        bt = (byte) r;
                    }
                    if (bt >= 0x30 && bt <= 0x39)
                        chunk = (chunk << 4) + (bt - '0');
                    else if (bt >= 'a' && bt <= 'f')
                        chunk = (chunk << 4) + (bt - 'a' + 10);
                    else if (bt >= 'A' && bt <= 'F')
                        chunk = (chunk << 4) + (bt - 'A' + 10);
                    else if (bt == 0xa)
                        break;
                }

                boolean stop = (chunk == 0);

                //first copy from already filled header
                if (slen < ms && chunk > 0) {
                    //copy as much as we can
                    int cp = ms - slen;
                    try {
                        //write out data
                        cp = Math.min(chunk, cp);
                        if (file_dataR != null)
                            file_dataR.write(header, slen, cp);
                        else
                            file_dataL.write(header, slen, cp);
                        slen += cp;
                        chunk -= cp;
                    } catch (Throwable e) {
                        writeFailed = true;
                        break;
                    }
                }

                while (!writeFailed && !failed && running && chunk > 0) {
                    int cp = chunk;
                    if (cp > 0x8000)
                        cp = 0x8000;
                    try {
                        //finally read the rest from inputstream
                        cp = inputStream.read(data, 0, cp);
                    } catch (Throwable ex) {
                        failed = true;
                        break;
                    }
                    if (cp > 0) {
                        try {
                            //write out data
                            if (file_dataR != null)
                                file_dataR.write(data, 0, cp);
                            else
                                file_dataL.write(data, 0, cp);
                        } catch (Throwable t) {
                            writeFailed = true;
                            break;
                        }
                        chunk -= cp;
                    } else {
                        failed = true;
                        break;
                    }
                }

                //skip crlf
                if (!writeFailed && !failed) {
                    for (int t = 0; t < 2; ++t) {
                        try {
                            byte bt = 0;
                            if (slen < ms)
                                bt = data[slen++];
                            else
                                bt = (byte) inputStream.read();
                            if (t == 0 && bt == '\r')
                                continue;
                            if (t == 1 && bt == '\n')
                                continue;
                            else  {
                                failed = true;
                                break;
                            }
                        } catch (Throwable ircf) {
                            failed = true;
                            break;
                        }
                    }
                }
                if (stop)
                    break;
            }
        }
        else
        {
            if (expectContinue) {
                try {
                    OutputStream outStream = s.getOutputStream();
                    log("Reply: " + "HTTP/1.1 100 continue\r\n\r\n");
                    outStream.write(Utilities.encodeString("HTTP/1.1 100 continue\r\n\r\n", "UTF-8"));
                    outStream.flush();
                } catch (Throwable ignored) {
                }
            }
            if (header != null) {
                try {
                    int cp = (int) Math.min(realContentLength, (long) header.length);
                    if (file_dataR != null)
                        file_dataR.write(header, 0, cp);
                    else
                        file_dataL.write(header, 0, cp);
                    realContentLength -= cp;
                } catch (Throwable t) {
                    writeFailed = true;
                }
            }

            while (!writeFailed && running && (realContentLength > 0 || realContentLength == -1)) {
                int cp = (realContentLength > 0x8000) ? (int) 0x8000 : (int) realContentLength;
                try {
                    cp = inputStream.read(data, 0, cp);
                } catch (Throwable ex) {
                    failed = true;
                    break;
                }
                if (cp > 0) {
                    try {
                        //write out data
                        if (file_dataR != null)
                            file_dataR.write(data, 0, cp);
                        else
                            file_dataL.write(data, 0, cp);
                    } catch (Throwable t) {
                        writeFailed = true;
                        break;
                    }
                    realContentLength -= cp;
                } else {
                    break;
                }
            }
        }

        //read the closing boundary
        if (boundaryExp != null) {
            int cp = boundaryExp.length() + 8;
            cp -= extraBufLen;
            while (cp > 0) {
                try {
                    int t = inputStream.read(data, 0, cp);
                    if (t > 0) {
                        cp -= t;
                    } else
                        break;
                } catch (Throwable t) {
                    break;
                }
            }
        }


        if (file_dataL != null) {
            try {
                file_dataL.flush();
            }
            catch (Throwable ex)
            {}
        }

        try {
            if (file_dataR != null)
                file_dataR.close();
            if (file_dataL != null)
                file_dataL.close();
        } catch (Throwable t) {
        }

        if (pfd != null)
        {
            try {pfd.close();} catch (Throwable ignored) {}
        }

        if (destPath != null) {
            if (!writeFailed) {
                if (!moveTempDocument(cr, destPath, fullPath, true))
                    writeFailed = true;
            }
            else
            {
                deleteDocumentPath(cr, destPath);
            }
        }

        if (writeFailed == false && fullPath != null &&
                fullPath.startsWith("/"))
            app.scanMediaFile(fullPath, false);

        if (writeFailed)
            sendLockResponse(s, "507 Insufficient Storage", null, close, "Insufficient Storage");
        else if (!failed && realContentLength <= 0)
            sendLockResponse(s, replace ? "200 OK" : "201 Created", null, close, "Resource Created");
        else
            sendLockResponse(s, "404 Not Found", null, close, "File Not Found");

        if (close && inputStream != null) {
            try {
                inputStream.close();
            } catch (Throwable t2) {
            }
        }
        return false;
    }

    private static boolean isPlainFileName(String name) {
        return !name.equals(".") && !name.equals("..")
                && name.indexOf('/') < 0 && name.indexOf('\0') < 0;
    }

    private boolean isLockedByOther(String path, String user) {
        if (locks.isEmpty()) return false;
        path = Utilities.cleanPath(path);
        PicoClientContext cx = (PicoClientContext)locks.get(path);
        if (cx != null && !cx.path.equals(user))
        {
            return true;
        }

        int pos = path.lastIndexOf('/');
        if (pos > 0)
            return isLockedByOther(path.substring(0, pos), user);

        return false;
    }

}
