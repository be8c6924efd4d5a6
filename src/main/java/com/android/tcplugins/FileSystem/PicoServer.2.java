/*
 * Serves a directory listing over an HTTP socket in one of three formats: a WebDAV multistatus XML
 * document, a tab-separated plain text list, or an HTML page with zip download and sort links. The
 * entries come from the shared rootItems table, which maps each displayed name to a RootItem
 * pointing at a file, a folder or a content: item. sendListing turns each entry into a row, sorts
 * the rows with FileSortComparator, and streams them out. It uses chunked encoding on a kept-alive
 * connection, or writes raw bytes and then closes. The calendar field must be set before
 * sendListing runs, because the Date header is read from it. parseHeaderParams separately splits a
 * comma separated key=value parameter list.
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
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Random;

public class PicoServer {
    private static final int AUTH_FAILED = 1;
    /**
     * sendListing always skips this key, so it never shows up as a listed entry.
     */
    public static String ROOT_KEY = "/*txt";
    private static final int AUTH_STALE_CONNECTION = 2;
    private static final int AUTH_IP_CHANGED = 13;
    /**
     * port and host are only used together, in the optional Host reply header, which is written as
     * host:port.
     */
    int port = 0;
    public String host = null;
    /**
     * Keys are the names shown in listings; a key ending in "/" is listed as a folder no matter
     * what its RootItem points at.
     */
    private Hashtable rootItems = new Hashtable<>();
    private Random random = new Random();
    private boolean running = true;
    /**
     * Starts as null. sendListing dereferences it outside any try block, so calling sendListing
     * before this is set throws before any byte is written.
     */
    Calendar calendar = null;
    SimpleDateFormat rfc1123DateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
    TcApplication app;
    /**
     * Appended after "PicoServer " in the Server header; if it is null, the word null is printed.
     */
    private String serverVersion;

    /**
     * Parses a comma separated list of key=value pairs (values optionally quoted).
     * Returns null if the list is malformed.
     */
    private Hashtable parseHeaderParams(String headerString) {
        Hashtable pars = new Hashtable<>();
        // padding keeps the scan below inside the string
        String old = headerString + "     0";
        int length = old.length();
        int i = 0;
        while (true) {
            // n is the index of the final padding character, so every loop bound below stops short
            // of the string's end.
            int n = length - 1;
            if (i >= n) {
                return pars;
            }
            // Skips every character that is not a name character, which is how separators between
            // pairs are passed over.
            while (i < n && !Utilities.isNameChar(old.charAt(i))) {
                i++;
            }
            // The '=' search starts one past the key's first character, so a key always has at
            // least one character.
            int ind = i + 1;
            int ind2 = old.indexOf('=', ind);
            // A key with no '=' after it invalidates the whole list, not just that pair.
            if (ind2 < 0) {
                return null;
            }
            int keyEnd;
            // Walks back from the '=' over non-name characters so they are trimmed off the end of
            // the key.
            for (keyEnd = ind2; keyEnd > ind && !Utilities.isNameChar(old.charAt(keyEnd)); keyEnd--) {
            }
            keyEnd++;
            String key = old.substring(i, keyEnd);
            // Steps past the '=' and any spaces. The padding ends in a non-space character, so
            // this loop always stops inside the string.
            do {
                ind2++;
            } while (old.charAt(ind2) == ' ');
            int valueEnd;
            String value;
            // A quoted value may hold commas and spaces. A missing closing quote makes the whole
            // list invalid.
            if (old.charAt(ind2) == '"') {
                ind2++;
                valueEnd = old.indexOf('"', ind2);
                if (valueEnd < 0) {
                    return null;
                }
                value = old.substring(ind2, valueEnd);
                valueEnd++;
            } else {
                // An unquoted value ends at the first space or comma, whichever comes first. For
                // example, realm="files", nonce=abc yields realm→files and nonce→abc, with abc
                // ending at the padding space.
                valueEnd = old.indexOf(' ', ind2);
                int commaPos = old.indexOf(',', ind2);
                if (valueEnd > 0 && commaPos > 0 && commaPos < valueEnd) {
                    valueEnd = commaPos;
                }
                value = valueEnd < 0 ? old.substring(ind2) : old.substring(ind2, valueEnd);
            }
            // Only the first value seen for a key is kept; later duplicates are dropped.
            if (!pars.containsKey(key)) {
                pars.put(key, value);
            }
            // Anything between the value and the next comma is ignored. If no comma remains, the
            // scan reaches n and parsing ends.
            while (valueEnd < n && old.charAt(valueEnd) != ',') {
                valueEnd++;
            }
            if (old.charAt(valueEnd) != ',') {
                break;
            }
            i = valueEnd + 1;
        }
        return pars;
    }

    /**
     * Replaces the five HTML-significant characters with entities so the text can sit inside a
     * quoted attribute. For example, a"b&c becomes a&quot;b&amp;c, and null becomes the empty
     * string.
     */
    private static String escapeAttribute(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * sortCriterium is signed: its magnitude picks the sort column and a negative value reverses
     * it. isclose selects raw output followed by closing the socket; isHead sends only the
     * headers.
     */
    private void sendListing(Socket client, boolean nlstMode, boolean wdMode, int sortCriterium, boolean isgzip, boolean isHead, boolean isclose, String cdir) {
        String status;
        OutputStream os;
        try {
            os = client.getOutputStream();
            // 207 Multi-Status is the WebDAV reply for a property listing; the other two formats
            // use 200.
            status = wdMode ? "HTTP/1.1 207 Multi-Status" : "HTTP/1.1 200 OK";
        } catch (Throwable th) {
            try {
                client.close();
            } catch (Throwable th2) {
            }
            return;
        }
        // Date and Last-Modified both carry the same current time, so listings always look freshly
        // changed.
        String date = Utilities.formatHttpDate(this.calendar.getTime());
        String reply2 = new StringBuilder().append(status).append("\r\nDate: ").append(date).append("\r\nServer: PicoServer ")
                .append(this.serverVersion).append("\r\nLast-Modified: ").append(date)
                .append("\r\nCache-Control: no-cache\r\nExpires: Fri, 01 Jan 1990 00:00:00 GMT\r\nDAV: 1,2\r\nMS-Author-Via: DAV\r\nVary: Accept-Encoding\r\nContent-Type: text/")
                .append(nlstMode ? "plain" : wdMode ? "xml; charset=\"utf-8\"" : "html").toString();
        if (this.host != null) {
            reply2 = new StringBuilder().append(reply2).append("\r\nHost: ").append(this.host).append(":").append(this.port).toString();
        }
        String reply3;
        // Chunked keep-alive is used only when the connection stays open and a body follows. HEAD
        // and close replies send Connection: close, and their body ends when the socket closes.
        if (!isclose && !isHead) {
            reply3 = reply2 + "\r\nTransfer-Encoding: chunked\r\nConnection: Keep-Alive";
        } else {
            reply3 = reply2 + "\r\nConnection: close";
        }
        log("Reply: " + reply3);
        // The header goes out before any entry is examined, so the status is fixed at 200 or 207
        // even if reading entries later fails. A failed header write is ignored.
        byte[] buf = Utilities.encodeString(reply3 + "\r\n\r\n", "UTF-8");
        try {
            os.write(buf);
            os.flush();
        } catch (Throwable th3) {
        }
        String reply;
        if (wdMode) {
            reply = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<D:multistatus xmlns:D=\"DAV:\" xmlns:ns666=\"urn:schemas-microsoft-com:\" xmlns:b=\"urn:uuid:c2f41010-65b3-11d1-a29f-00aa00c14882/\">\r\n<D:response><D:href>"
                    + Utilities.escapeXml(cdir)
                    + "</D:href><D:propstat><D:status>HTTP/1.1 200 OK</D:status><D:prop>\n<D:getcontenttype>httpd/unix-directory</D:getcontenttype>\n<D:resourcetype><D:collection/></D:resourcetype>\n"
                    + buildLockDiscovery(cdir) + "<D:iscollection b:dt=\"boolean\">1</D:iscollection></D:prop></D:propstat></D:response>\n";
        } else if (!nlstMode) {
            // The same heading fills both the title and the h2. Right-to-left locales get it
            // wrapped in an rtl span.
            String heading = this.app.getString(R.string.files_on) + " " + Build.MODEL;
            if (PluginService.isRightToLeft()) {
                heading = "<span dir=\"rtl\">" + heading + "</span>";
            }
            reply = "<html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"en\"><html><head><meta http-equiv=\"Content-Type\" content=\"text/xml; charset=utf-8\" /><meta content='width=400px, initial-scale=1.0, maximum-scale=1.0, user-scalable=0' name='viewport' /><title>"
                    + heading
                    + "</title>\r\n<style>\r\nbody {background-color:#fff; color:#000;}\r\nh1 {font-size:1.2em; font-weight:bold; margin-bottom:1em;}\r\nh2 {font-size:1.1em; font-weight:bold; margin-bottom:1em;}\r\np,li,a {font-size:1em; font-weight:normal;}\r\n.container {\r\n    max-height: 200px;\r\n    }\r\n.name, .size, .time {\r\n    padding-right: 25px;\r\n    }\r\n.tools {\r\n    float: right;\r\n    background-color:#eee;\r\n    }\r\n.name2 {\r\n    padding-right: 25px;\r\n    background-color:#eee;\r\n    }\r\n.size {\r\n    padding-left: 32px;\r\n    min-width: 100px;\r\n    display: inline-block;\r\n    text-align: left;\r\n    vertical-align:top;\r\n    }\r\n.time {\r\n    padding-left: 25px;\r\n    min-width: 100px;\r\n    display: inline-block;\r\n    text-align: left;\r\n    vertical-align:top;\r\n    }\r\n.name p, .name2 p, .time p, .size p {\r\n    margin: 1px 1px;\r\n    }\r\nimg {\r\n    vertical-align:middle;\r\n    }\r\na   {\r\n    vertical-align:middle;\r\n    }\r\n#progr {\r\n\t  display: none;\r\n\t}\r\n</style>\r\n\r\n</head><body>\r\n<h2>"
                    + heading
                    + "<span class=\"tools\"><a href=\"http://www.dravero.com/wifitools.htm\"><img src=\"/img/download.gif\" />Total Commander</a></span></h2>";
        } else {
            reply = "";
        }
        // Hashtable key order is unspecified, which is why the rows are sorted before output.
        Enumeration en = this.rootItems.keys();
        ArrayList<TwoRowText> itemlist = new ArrayList<>();
        // Rows are gathered only when this is not a HEAD request and isgzip is set. Otherwise the
        // body holds just the opening markup and the closing tags.
        if (!isHead && isgzip) {
            while (en.hasMoreElements()) {
                String entry = (String) en.nextElement();
                if (entry.equals(ROOT_KEY)) {
                    continue;
                }
                RootItem rootItem = (RootItem) this.rootItems.get(entry);
                TwoRowText text;
                // content: items have no File behind them, so rangeStart and rangeEnd are passed
                // in the size and time slots.
                if (rootItem.name.startsWith("content:")) {
                    text = new TwoRowText(entry, entry.endsWith("/"), rootItem.rangeStart, rootItem.rangeEnd, null, 0, 0);
                } else if (!entry.endsWith("/")) {
                    File d = new File(rootItem.name);
                    // A file that does not exist gets size -1, which later prints as an empty size
                    // column.
                    text = d.exists()
                            ? new TwoRowText(entry, d.isDirectory(), d.length(), d.lastModified(), null, 0, 0)
                            : new TwoRowText(entry, false, -1L, 0L, null, 0, 0);
                } else {
                    // The trailing slash is removed before the File lookup; folder rows always
                    // carry size 0.
                    File d2 = new File(Utilities.cleanPath(rootItem.name));
                    text = d2.exists() ? new TwoRowText(entry, true, 0L, d2.lastModified(), null, 0, 0)
                            : new TwoRowText(entry, true, 0L, 0L, null, 0, 0);
                }
                itemlist.add(text);
            }
            FileSortComparator comp = new FileSortComparator();
            // negative criterium means descending order
            boolean descending = sortCriterium < 0;
            comp.setSortOrder(sortCriterium != 0 ? Math.abs(sortCriterium) - 1 : 0, descending, false);
            Collections.sort(itemlist, comp);
            // The zip and sort links appear only on an HTML page with at least one entry. This
            // branch also opens the container div, which is closed at the end under the same
            // condition.
            if (!nlstMode && !wdMode && itemlist.size() > 0) {
                // z=1 asks for a compressed zip and z=0 for an uncompressed one; u=1 adds the
                // utf-8 names variant. cdir is escaped because it sits inside an href attribute.
                String sa1 = "<a href=\"" + escapeAttribute(cdir) + "?z=1\">"
                        + this.app.getResourceString(R.string.downloadCompressedZip) + "</a>";
                String sa2 = "<a href=\"" + escapeAttribute(cdir) + "?z=1&u=1\">utf-8 names</a>";
                String sc1 = "(" + this.app.getResourceString(R.string.no_progress_bar) + ")";
                String sa;
                if (PluginService.isRightToLeft()) {
                    sa = "<span dir=\"rtl\">" + sa1 + " | " + sa2;
                    sc1 = sc1 + "</span>";
                } else {
                    sa = sa1 + " | " + sa2;
                }
                String sb18 = reply + "<div class=\"name\"><img src=\"/img/zip.gif\" />" + sa + " " + sc1 + "</div>";
                String sa12 = "<a href=\"" + escapeAttribute(cdir) + "?z=0\">"
                        + this.app.getResourceString(R.string.downloadUncompressedZip) + "</a>";
                String sa22 = "<a href=\"" + escapeAttribute(cdir) + "?z=0&u=1\">utf-8 names</a>";
                String sc2 = "(" + this.app.getResourceString(R.string.with_progress_bar) + ")";
                String sb;
                if (PluginService.isRightToLeft()) {
                    sb = "<span dir=\"rtl\">" + sa12 + "|" + sa22;
                    sc2 = sc2 + "</span>";
                } else {
                    sb = sa12 + " | " + sa22;
                }
                reply = new StringBuilder().append(sb18 + "<div class=\"name\"><img src=\"/img/zip.gif\" />" + sb + " " + sc2
                        + "</div><br />").append(buildSortLinks(cdir, sortCriterium)).append("<br />").toString() + "<div class=\"container\">";
            }
            for (int i = 0; i < itemlist.size(); i++) {
                TwoRowText item = itemlist.get(i);
                String name = item.getName();
                String img;
                String rc;
                // isEnabled() marks folders here, since it was filled from isDirectory() or a
                // trailing slash.
                if (!item.isEnabled()) {
                    img = name.toLowerCase().endsWith(".zip") ? "zip.gif" : "file.gif";
                    long ssize = item.getPrimarySize();
                    if (ssize >= 0L) {
                        if (!nlstMode && !wdMode) {
                            StringBuilder sb;
                            String unit;
                            // The thresholds are strict and use integer division: 5,000,000
                            // becomes " 4M", 2048 becomes " 2k", and exactly 1024 becomes "
                            // 1024b". Text and WebDAV output use the raw byte count instead.
                            if (ssize > 1048576L) {
                                sb = new StringBuilder(" ");
                                sb.append(ssize / 1048576L);
                                unit = "M";
                            } else if (ssize > 1024L) {
                                sb = new StringBuilder(" ");
                                sb.append(ssize / 1024L);
                                unit = "k";
                            } else {
                                sb = new StringBuilder(" ");
                                sb.append(ssize);
                                unit = "b";
                            }
                            rc = sb.append(unit).toString();
                        } else {
                            rc = "" + ssize;
                        }
                    } else {
                        rc = "";
                    }
                } else {
                    rc = !nlstMode && !wdMode ? "&lt;dir&gt;" : "";
                    img = "folder.gif";
                }
                // The secondary size holds the last-modified time in milliseconds, or 0 when it is
                // unknown.
                long ttime = item.getSecondarySize();
                if (wdMode) {
                    String d = null;
                    try {
                        // If formatting fails, d stays null and both last-modified elements are
                        // left out of this entry.
                        d = Utilities.formatHttpDate(new Date(ttime));
                    } catch (Throwable th6) {
                    }
                    // Each href is the escaped current directory, a slash, and the URL-encoded
                    // entry name.
                    String entryXml = reply + "<D:response><D:href>" + escapeAttribute(cdir) + "/" + Utilities.urlEncode(name)
                            + "</D:href>\r\n<D:propstat><D:prop><ns666:Win32FileAttributes>0</ns666:Win32FileAttributes>\r\n";
                    if (d != null) {
                        entryXml = entryXml + "<D:getlastmodified>" + d + "</D:getlastmodified>\r\n";
                        entryXml = entryXml + "<ns666:Win32LastModifiedTime>" + d + "</ns666:Win32LastModifiedTime>\r\n";
                    }
                    StringBuilder sb22;
                    String tail;
                    if (item.isEnabled()) {
                        sb22 = new StringBuilder().append(entryXml
                                + "<D:resourcetype><D:collection/></D:resourcetype><D:iscollection b:dt=\"boolean\">1</D:iscollection>\r\n");
                        tail = buildLockDiscovery(name);
                    } else {
                        sb22 = new StringBuilder();
                        sb22.append(entryXml);
                        sb22.append("<D:getcontentlength>");
                        sb22.append(rc);
                        sb22.append("</D:getcontentlength>\r\n<D:getcontenttype>");
                        sb22.append(Utilities.getMimeType(name));
                        tail = "</D:getcontenttype>\r\n<D:resourcetype/><D:iscollection b:dt=\"boolean\">0</D:iscollection>\r\n";
                    }
                    reply = sb22.append(tail).toString()
                            + "<D:supportedlock><D:lockentry><D:lockscope><D:exclusive/></D:lockscope><D:locktype><D:write/></D:locktype></D:lockentry></D:supportedlock>\r\n</D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>\r\n";
                } else if (nlstMode) {
                    // A plain text row is the name, a tab, the size, a tab, the raw millisecond
                    // time, and CRLF. Folders and missing files get an empty size field.
                    reply = reply + name + "\t" + rc + "\t" + ttime + "\r\n";
                } else {
                    // A time of 0 leaves the time column blank instead of printing an epoch date.
                    String d3 = ttime > 0L ? formatLocalDate(item.getSecondarySize()) : "";
                    String reply4 = reply + "<div class=\"name2\"><img src=\"/img/" + img + "\" /><a href=\"" + Utilities.urlEncode(name);
                    // A sortCriterium of 1 adds no ?s parameter; any other order is carried into
                    // folder links so subfolders keep it.
                    if (item.isEnabled() && sortCriterium != 1) {
                        reply4 = reply4 + "?s=" + sortCriterium;
                    }
                    String reply5 = new StringBuilder().append(reply4).append("\">").append(Utilities.escapeXml(name)).append("</a></div>\r\n").toString()
                            + "<div class=\"name\"><span class=\"size\">" + rc + "</span>";
                    reply = reply5 + "<span class=\"time\">" + d3 + "</span></div>\r\n";
                }
                // send the collected output every 32 entries
                if ((i & 31) == 31) {
                    // The test fires at i = 31, 63, 95 and so on, and reply is reset after each
                    // send so the buffered text stays bounded. In chunked mode an empty buffer is
                    // skipped, because a zero-length chunk would end the transfer early. A write
                    // failure stops the loop, but the closing markup is still attempted.
                    try {
                        byte[] buf3 = Utilities.encodeString(reply, "UTF-8");
                        if (!isclose) {
                            if (buf3.length > 0) {
                                writeChunk(os, buf3);
                            }
                        } else {
                            os.write(buf3);
                        }
                        reply = "";
                    } catch (Throwable th7) {
                        break;
                    }
                }
            }
        }
        // The multistatus root and the HTML container div are closed here, whether or not rows
        // were gathered.
        if (wdMode) {
            reply = reply + "</D:multistatus>";
        } else if (!nlstMode && itemlist.size() > 0) {
            reply = reply + "</div>";
        }
        if (!isHead) {
            byte[] buf2 = Utilities.encodeString(reply, "UTF-8");
            try {
                if (!isclose) {
                    // If the remaining text is empty, this write is itself the zero-length
                    // terminating chunk. The separate terminator is therefore sent only after real
                    // data, which avoids a second empty chunk.
                    writeChunk(os, buf2);
                    if (buf2.length > 0) {
                        // empty chunk terminates the chunked transfer
                        writeChunk(os, "".getBytes());
                    }
                } else {
                    os.write(buf2);
                }
                os.flush();
            } catch (Throwable th4) {
            }
        }
        // Kept-alive connections are left open for the caller; only close mode shuts the stream
        // and the socket.
        if (isclose) {
            if (os != null) {
                try {
                    os.close();
                } catch (Throwable th5) {
                }
            }
            try {
                client.close();
            } catch (Throwable th9) {
            }
        }
    }
}
