/*
 * Implements part of a small HTTP/WebDAV server that works over raw sockets. It builds status,
 * OPTIONS, LOCK and single-file PROPFIND replies by hand and streams all shared root items to the
 * client as one zip archive. It also keeps exclusive write locks in a table keyed by a normalized
 * key and checks HTTP Digest authentication against nonces stored in the sessions table. Every
 * reply is written straight to the client socket's output stream. When close is true the stream
 * and socket are closed afterwards; otherwise the connection stays open, and a body whose length
 * is not known in advance goes out in chunks through writeChunk. Write errors are swallowed, so a
 * broken client never throws back into the caller.
 */
package com.android.tcplugins.FileSystem;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import com.dravero.tcplugins.wifitransfer.TcApplication;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

public class PicoServer {
	/**
	 * Result codes of checkDigestAuth. Only AUTH_OK (0) means success; the other failure results
	 * (1, 3 to 7, 13 and 99) are returned as bare literals.
	 */
	private final static int AUTH_OK = 0;
	private final static int AUTH_STALE_CONNECTION = 2;
	private final static int AUTH_BAD_QOP = 8;
	private final static int AUTH_BAD_ALGORITHM = 9;
	private final static int AUTH_BAD_REALM = 10;
	private final static int AUTH_BAD_RESPONSE = 11;
	private final static int AUTH_REPLAY = 12;

	int port = 0;
	public String host = null;
	ServerSocket serverSocket = null;

	/**
	 * Shared items keyed by the path they are served under. Each value is a RootItem whose name is
	 * either a file system path or a content: URI; sendZipArchive walks this table.
	 */
	private Hashtable rootItems = new Hashtable();
	private boolean started = false;
	private boolean paused = false;
	boolean listening = false;

	public volatile int activeRequests = 0;
	Calendar calendar = null;
	public Hashtable failedLogins = new Hashtable();

	private boolean running2 = false;
	private String serverVersion;
	private String lastRequest = null;
	SimpleDateFormat httpDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z",
			Locale.US);
	private int sdkVersion;

	/**
	 * Client sockets that closeClients shuts down. That method iterates the list while holding
	 * this object's monitor.
	 */
	List activeSockets = new ArrayList();
	static private String realmPrefix = "Wifi Transfer ";
	/**
	 * Digest nonces keyed by their value, plus a sentinel entry "oldest" whose DigestNonce only
	 * carries the lowest lastUsed time found at the last sweep.
	 */
	Hashtable sessions = new Hashtable();
	/**
	 * Values are PicoClientContext objects used as lock records: path holds the locked path, query
	 * holds the lock request XML and body holds the lock token.
	 */
	private Hashtable locks = new Hashtable(); // lock entries, keyed by the normalized resource key
	static volatile private int connectionCount = 0;
	static volatile private int highestConnectionCounter = 0;
	TcApplication app;

	/**
	 * The HTML body repeats the status text together with the Connection text. When close is true,
	 * the method waits 200 ms after flushing, which gives the client time to read the reply before
	 * the stream closes.
	 */
	private void sendStatus( Socket sClient, String status_string, boolean close )
	{
		try
		{
			OutputStream os = sClient.getOutputStream();
			String additional = null;

			String header = "HTTP/1.1 " + status_string;
			header += "\r\nContent-Type: text/html";
			if (close)
				additional = status_string + "\r\nConnection: close";
			else
				additional = status_string + "\r\nConnection: Keep-Alive";

			log("Reply: " + header);

			// Only the status line and Content-Type are sent as header lines; the Connection text
			// appears only inside the HTML title and heading.
			os.write(Utilities.encodeString((header + "\r\n\r\n<html><head><title>" + additional + "</title>\r\n</head><body><h2>" + additional
					+ "</h2></body></html>"), "UTF-8"));

			os.flush();
			if (close) {
				Thread.sleep(200);
				os.close();
			}

		}
		catch (Throwable t) {
		}
		if (close) {
			try {
				sClient.close();
			} catch (Throwable t) {
			}
		}
	}

	/**
	 * Optional extra headers may hold several lines joined by CRLF, with no trailing CRLF.
	 * Content-Length is the UTF-8 byte count of the HTML body, so a keep-alive client knows where
	 * the reply ends.
	 */
	private void sendResponse(Socket sClient, String status_string, String headers, boolean close) {
		try {
			OutputStream os = sClient.getOutputStream();
			String additional = null;
			String header = "HTTP/1.1 " + status_string;
			header += "\r\nContent-Type: text/html";
			if (close)
				additional = header + "\r\nConnection: close";
			else
				additional = header + "\r\nConnection: Keep-Alive";
			if (headers != null)
				additional = additional + "\r\n" + headers;
			header = "<html><head><title>" + status_string + "</title>\r\n</head><body><h2>" + status_string + "</h2></body></html>\r\n";
			// A 204 reply carries no body, so the body is emptied and Content-Length becomes 0.
			if ((status_string).startsWith("204") )
				header = "";

			additional = additional + "\r\nContent-Length: "
					+ Utilities.encodeString(header, "UTF-8").length;

			log("Reply: " + additional);
			os.write(Utilities.encodeString((additional + "\r\n\r\n" + header), "UTF-8"));

			os.flush();
			if (close)
				os.close();

		} catch (Throwable t) {
		}
		if (close) {
			try {
				sClient.close();
			} catch (Throwable t) {
			}
		}
	}

	private void sendReply(Socket sClient, String status_string, boolean close) {
		sendResponse(sClient, status_string, null, close);
	}

	/**
	 * Same as sendReply, except that the connection is always closed after the reply.
	 */
	private void sendErrorAndClose(Socket sClient, String status_string) {
		sendResponse(sClient, status_string, null, true);
	}

	private void sendErrorWithHeaders(Socket sClient, String status_string, String headerString) {
		sendResponse(sClient, status_string, headerString, true);
	}

	// returns 1 if the path is a directory, 0 if a reply was sent
	private int sendPropFind(Socket sClient, String path, String fspath,
			boolean close) {
		// d holds the size in bytes and f the modification time in milliseconds. A value of -1
		// means unknown and suppresses the matching XML properties below.
		long d = 0, f = 0;
		String lmstring = null;
		try {
			// A content: URI is first resolved through AndroidLDataWriter. If no item is found,
			// the size comes from opening a read descriptor, and a negative stat size or a missing
			// descriptor is treated as a directory.
			if (fspath.startsWith("content:")) {
				PluginItem ris = AndroidLDataWriter.getItem(app, app.getContentResolver(), fspath);
				if (ris != null) {
					if (ris.isDirectory)
						return 1;
					d = ris.size;
					f = ris.lastModified;
				} else {
					ParcelFileDescriptor parcelFD = app.getContentResolver().openFileDescriptor(Uri.parse(fspath), "r");
					d = -1;
					if (parcelFD != null) {
						d = parcelFD.getStatSize();
						if ((d >= 0 ? parcelFD.getFileDescriptor() : null) == null)
							return 1;
					}
					f = -1;
				}
			} else {
				File file = new File(fspath);

				// No reply is sent for a directory; returning 1 leaves that reply to the caller.
				if (file.isDirectory())
					return 1;
				if (!file.exists() ) {
					sendResponse(sClient, "404 Not found", null, close);
					return 0;
				}
				d = file.length();
				f = file.lastModified();
			}
		} catch (Throwable t) {
			sendResponse(sClient, "404 Not found", null, close);
			return 0;
		}
		OutputStream os;
		try {
			os = sClient.getOutputStream();
		} catch (Throwable t) {
			try {
				sClient.close();
			} catch (Throwable t1) {
			}
			return 0;
		}

		boolean fail = false;

		// An unknown (-1) or zero time means no last-modified properties are emitted.
		if (f > 0) {
			try {
				lmstring = Utilities.formatHttpDate(new Date(f));
			} catch (Throwable t) {
				lmstring = null;
			}
		}

		String rstring;
		byte[] headerBytes;
		try {
			rstring = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n";
			// D is the DAV namespace, ns666 carries the Win32 properties, and b supplies the dt
			// attribute used on iscollection.
			rstring = rstring
					+ "<D:multistatus xmlns:D=\"DAV:\" xmlns:ns666=\"urn:schemas-microsoft-com:\" xmlns:b=\"urn:uuid:c2f41010-65b3-11d1-a29f-00aa00c14882/\">\r\n";
			rstring += "<D:response><D:href>" + Utilities.escapeXml(path) + "</D:href>\r\n";
			rstring += "<D:propstat><D:prop><ns666:Win32FileAttributes>" + 0 + "</ns666:Win32FileAttributes>\r\n";
			rstring += "<D:supportedlock><D:lockentry><D:lockscope><D:exclusive/></D:lockscope><D:locktype><D:write/></D:locktype></D:lockentry></D:supportedlock>\r\n";
			// Adds the lockdiscovery element for any lock held on this path.
			rstring += buildLockDiscovery(path);

			if (lmstring != null) {
				rstring = rstring + "<D:getlastmodified>" + lmstring
						+ "</D:getlastmodified>\r\n";
				rstring = rstring + "<ns666:Win32LastModifiedTime>" + lmstring
						+ "</ns666:Win32LastModifiedTime>\r\n";
			}
			// Size, content type, an empty resourcetype and iscollection 0 are emitted only when
			// the size is known. For example, a content URI whose size lookup failed (d = -1) gets
			// only href, attributes, lock info and possibly the dates.
			if (d >= 0) {

				rstring = rstring + "<D:getcontentlength>" + d
						+ "</D:getcontentlength>\r\n";
				rstring = rstring + "<D:getcontenttype>" + Utilities.getMimeType(path)
						+ "</D:getcontenttype>\r\n<D:resourcetype/>";
				rstring += "<D:iscollection b:dt=\"boolean\">0</D:iscollection>\r\n";
			}
			rstring += "</D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>\r\n";

			rstring += "</D:multistatus>";
			String reply;

			String current_date = Utilities.formatHttpDate(calendar.getTime());

			// No Content-Length header is sent. With keep-alive the body is sent in chunks
			// instead, as announced by the Transfer-Encoding header.
			reply = "HTTP/1.1 207 Multi-Status" + "\r\nDate: " + current_date
					+ "\r\nServer: PicoServer " + serverVersion + "\r\nLast-Modified: " + current_date + "\r\nCache-Control: no-cache" + "\r\nExpires: Fri, 01 Jan 1990 00:00:00 GMT" +
					"\r\nDAV: 1,2" +
					"\r\nMS-Author-Via: DAV" + "\r\nVary: Accept-Encoding" + "\r\nContent-Type: text/xml; charset=\"utf-8\"";
			if (close)
				reply = reply + "\r\nConnection: close";
			else
				reply = reply
						+ "\r\nTransfer-Encoding: chunked\r\nConnection: Keep-Alive";

			log("Reply: " + reply);
			headerBytes = Utilities.encodeString((reply + "\r\n\r\n"), "UTF-8");
		} catch (Throwable t) {
			sendResponse(sClient, "404 Not found", null, close);
			return 0;
		}
		try {
			os.write(headerBytes);
			os.flush();
			fail = false;
		} catch (Throwable t) {
			fail = true;
		}

		if (!fail) {
			try {
				byte[] buffer = Utilities.encodeString((rstring), "UTF-8");

				if (close)
					os.write(buffer);
				else
					writeChunk(os, buffer);
			} catch (Throwable t) {
			}
		}
		// A zero-length chunk ends a chunked body. writeChunk turns the empty array into "0" CRLF
		// followed by the closing CRLF.
		if (!close) {
			try {
				writeChunk(os, Utilities.encodeString(("" ), "UTF-8"));
			} catch (Throwable t) {
			}
		}
		// Returns 0 even when a write failed, because a reply was attempted.
		return 0;
	}

	/**
	 * Answers OPTIONS with DAV class 1,2 and no body. Date and Expires are both set to now plus
	 * one hour, which matches max-age 3600.
	 */
	private void sendOptions(Socket sClient, String extraHeaders, boolean close)
	{
		try
		{
			OutputStream os = sClient.getOutputStream();

			String rstring = "HTTP/1.1 200 OK";

			Date d = calendar.getTime();
			d.setTime(d.getTime() + (1000 * 60 * 60) );

			String date = Utilities.formatHttpDate(d);
			String expire = Utilities.formatHttpDate(d);

			rstring += "\r\nDate: " + date + "\r\nServer: PicoServer " + serverVersion + "\r\nCache-Control: max-age=3600" +
					"\r\nDAV: 1,2" + "\r\nExpires: " + expire + "\r\nContent-Length: 0";

			if (close)
				rstring = rstring + "\r\nConnection: close";
			else
				rstring = rstring + "\r\nConnection: Keep-Alive";

			if (extraHeaders != null)
				rstring = rstring + "\r\n" + extraHeaders;

			log("Reply: " + rstring);
			os.write(Utilities.encodeString((rstring + "\r\n\r\n"), "UTF-8"));

			os.flush();
			if (close)
				os.close();
		}
		catch (Throwable t) {
		}
		if (close)
		{
			try {
				sClient.close();
			} catch (Throwable t) {
			}
		}
	}

	/**
	 * The Connection header always says close. The close flag only decides whether the stream and
	 * socket are closed here.
	 */
	private void sendLockResponse(Socket sClient, String statusString, String extraHeaders, boolean close, String responseXml)
	{
		try
		{
			OutputStream os = sClient.getOutputStream();

			String response = "HTTP/1.1 " + statusString;
			response += "\r\nServer: PicoServer " + serverVersion;
			if (host != null)
				response += "\r\nHost: " + host + ":" + port;
			response += "\r\nCache-Control: no-cache";
			response += "\r\nConnection: close";
			// Content-Length counts the UTF-8 bytes of the XML body, or is 0 when there is none.
			response = response + "\r\nContent-Length: "
					+ (responseXml == null ? 0 : Utilities.encodeString(responseXml, "UTF-8").length);
			response += "\r\nExpires: Fri, 01 Jan 1990 00:00:00 GMT";
			response += "\r\nDAV: 1,2";
			response += "\r\nMS-Author-via: DAV";
			if (extraHeaders != null)
				response += "\r\n" + extraHeaders;
			// Only the headers are logged, before the XML body is appended.
			log("Reply: " + response);

			response += "\r\n\r\n" + (responseXml == null ? "" : responseXml);
			os.write(Utilities.encodeString(response, "UTF-8"));
			os.flush();
			if (close)
				os.close();
		}
		catch (Throwable t)
		{}
		if (close)
		{
			try
			{
				sClient.close();
			}
			catch (Throwable t)
			{
			}
		}
	}

	// /////////////////////////////////////////////////////////////////////////////////////////////////////
	// /////////////////////////////////////////////////////////////////////////////////////////////////////
	// ZIP server
	// /////////////////////////////////////////////////////////////////////////////////////////////////////
	private void sendZipArchive(Socket sClient, boolean keepalive,
			int compressLevel, boolean isHead, boolean utf8) {
		// Each list entry is tab separated: source name, then the path inside the archive. For
		// content: items, an entry whose path ends in '/' uses the document-path form of the URI,
		// and the range start and end are appended as two more fields.
		ArrayList<String> list = new ArrayList<String>();
		TcZipFile zf;

		Enumeration iter = rootItems.keys();
		while (iter.hasMoreElements()) {

			String path = (String) iter.nextElement();

			RootItem ri = (RootItem) rootItems.get(path);
			if (ri.name.startsWith("content:")) {
				String item = path;
				if (item.endsWith("/"))
					item = Utilities.toDocumentPath(ri.name) + "\t" + item;
				else
					item = ri.name + "\t" + path;
				item += "\t" + ri.rangeStart + "\t" + ri.rangeEnd;
				list.add(item);
			}
			else {
				list.add(ri.name + "\t" + path);
			}

		}
		// An empty root table yields a 404 and no archive.
		if (list.size() == 0) {
			sendErrorAndClose(sClient, "404 No Files To Send!");
			return;
		}

		OutputStream os;
		try {
			os = sClient.getOutputStream();
		} catch (Throwable t) {
			try {
				sClient.close();
			} catch (Throwable t1) {
			}
			return;
		}

		String current_date = Utilities.formatHttpDate(calendar.getTime());

		// The headers are built but not sent until packing succeeds, so an addFiles failure can
		// still be answered with a 404. The download file name comes from the sanitized device
		// model.
		String reply = "HTTP/1.1 200 OK\r\nDate: " + current_date
				+ "\r\nServer: PicoServer " + serverVersion + "\r\nLast-Modified: " + current_date 
				+ "\r\nCache-Control: max-age=0" + "\r\nExpires: Fri, 01 Jan 1990 00:00:00 GMT" +
				"\r\nContent-disposition: attachment; filename=\""
				+ Utilities.sanitizeName(Build.MODEL) + ".zip\"" + "\r\nConnection: close"
				+ "\r\nContent-Type: application/zip";
		zf = new TcZipFile("/dravero_noarchive.zip" , null, app, app.getRegionCode());
		zf.compressionLevel = compressLevel;
		zf.useUtf8 = utf8;
		boolean fail = false;
		String rootPath = "";
		String relativeTo = "";
		int res = zf.addFiles(rootPath, relativeTo, false, list);
		if (res != 0) {
			zf.getErrorCode();
			String ret = "404 Not Found";
			// A nonzero addFiles result maps to a 404 text: 4 becomes out of memory, 12 means a
			// file over 4GB, and anything else is plain Not Found.
			switch (res) {
			case 4:
				ret = "404 Out of memory";
				break;
			case 12:
				ret = "404 One of the files is >4GB, cannot pack";
				break;
			}
			sendErrorAndClose(sClient, ret);
			return;
		}
		long length = -1;
		// Only uncompressed archives get a Content-Length, taken from estimateSize when it is
		// positive. Compressed output is delimited by closing the connection instead.
		if (compressLevel == 0) {
			length = zf.estimateSize();
			if (length > 0)
				reply += "\r\nContent-Length: " + length;
		}
		log("Reply: " + reply);
		byte[] buffer = Utilities.encodeString((reply + "\r\n\r\n"), "UTF-8");
		try {
			os.write(buffer);
			os.flush();
			fail = false;
		} catch (Throwable t) {
			fail = true;
		}

		// A HEAD request gets the headers only.
		if (!fail && !isHead) {
			zf.writeArchive(rootPath, os, false, false, "", 0);
		}
		zf.getErrorCode();
		// The connection is always closed at the end, as the Connection: close header announced.
		if (os != null) {
			try {
				os.close();
			} catch (Throwable t) {
			}
		}
		try {
			sClient.close();
		} catch (Throwable t1) {
		}
		return;
	}

	/**
	 * Stores a new lock under the normalized key, replacing any lock already stored there. It
	 * returns the random UUID token that handleUnlock later compares against.
	 */
	private String createLock(String key, String path, String xml)
	{
		key = Utilities.cleanPath(key);
		UUID token = UUID.randomUUID();
		PicoClientContext context = new PicoClientContext(this);
		context.path = path;
		context.query = xml;
		context.body = token.toString();
		locks.put(key, context);
		return token.toString();
	}

	/**
	 * Sets highestConnectionCounter to one more than connectionCount. Both fields are static, so
	 * this affects every PicoServer instance.
	 */
	public static void advanceEpoch() {
		highestConnectionCounter = connectionCount + 1;
	}

	/**
	 * Returns the index just after the first CRLF CRLF within the first rlen bytes, which is where
	 * a body would start, or -1 if the header is not complete yet. For example, "GET / HTTP/1.1"
	 * plus CRLF CRLF is 18 bytes, the blank-line sequence starts at index 14, and 18 is returned.
	 */
	private int findHeaderEnd(byte[] buf, int rlen) {
		int splitbyte = 0;
		while (splitbyte + 3 < rlen) {
			if (buf[splitbyte] == '\r' && buf[splitbyte + 1] == '\n' && buf[splitbyte + 2] == '\r' && buf[splitbyte + 3] == '\n')
				return splitbyte + 4;
			splitbyte++;
		}
		return -1;
	}

	// removes all nonces older than expiry milliseconds
	private void expireNonces(int expiry) {
		// The sentinel's lastUsed is a lower bound for every stored nonce time. If even that is
		// within expiry, nothing can be expired and the full scan is skipped. Math.abs also counts
		// a backward clock jump as age.
		DigestNonce oldest = (DigestNonce) sessions.get("oldest");
		if (oldest == null)
			return;
		long currentTime = System.currentTimeMillis();
		long dif = Math.abs(currentTime - oldest.lastUsed);
		if (dif > expiry) {
			// During the scan, newOldest becomes the earliest lastUsed among the surviving nonces,
			// or the current time if none survive.
			long newOldest = System.currentTimeMillis();
			Enumeration e = sessions.keys();
			while (e.hasMoreElements()) {
				String key = (String) e.nextElement();
				if (key.equals("oldest"))
					continue;
				DigestNonce nonce = (DigestNonce) sessions.get(key);
				dif = Math.abs(currentTime - nonce.lastUsed);
				if (dif > expiry) {
					sessions.remove(key);
				} else {
					if (nonce.lastUsed < newOldest)
						newOldest = nonce.lastUsed;
				}
			}
			oldest.lastUsed = newOldest;
		}
	}

	/**
	 * Closes every tracked client socket and ignores errors per socket. Reads blocked on those
	 * sockets then fail. The list itself is not cleared here.
	 */
	private void closeClients() {

		try {
			synchronized (this) {
				Iterator<Socket> it = activeSockets.iterator();
				while (it.hasNext()) {
					Socket next = it.next();
					try {
						if (next.isConnected())
							next.close();
					} catch (Throwable t) {
					}
				}
			}
		} catch (Throwable t) {
		}
	}

	// Unlock method implementation. The lock token and path have to match the stored lock
	private void handleUnlock(Socket sClient, String username, String authToken,
			String path, boolean close) {
		// The lock is looked up with the same Utilities.normalizeKey that createLock applies.
		// Unlocking succeeds only if a lock exists under that key and both its stored path and its
		// token (kept in body) match exactly; the lock is then removed and 204 is sent.
		String username2 = Utilities.cleanPath(username);

		PicoClientContext context = (PicoClientContext) locks.get(username2);
		if ((context == null) || (!context.path.equals(path))
				|| (!context.body.equals(authToken))) {
			sendResponse(sClient, "404 Lock not found", null, close);
			return;
		}

		locks.remove(username2);
		sendResponse(sClient, "204 No Content", null, close);
	}

	/**
	 * Fields are checked in this order: nonce, username (the stored user must exist), realm
	 * against getRealm, uri equal to the request URI, nc, cnonce and response. Each missing or
	 * wrong field returns its own code before any hashing is done.
	 */
	private int checkDigestAuth(String reqauth, String requestType, String requestUri, String connectionUser) {

		Hashtable table = parseDigestHeader(reqauth);

		String p = (String) table.get("nonce");
		String nonce_id = p;
		if (p == null)
			return 1; //AUTH_NO_NONCE;

		p = (String) table.get("username");
		if (p == null)
			return 3; //AUTH_NO_USERNAME;
		String storedPassword = getStoredUser(p);
		if (storedPassword == null) // no such user
			return 4; //AUTH_UNKNOWN_USER;

		p = (String) table.get("realm");
		if (p == null || !(p.equals(getRealm(app))))
			return 5; // realm missing or wrong

		p = (String) table.get("uri");
		if (p == null)
			return 6; //AUTH_NO_URI;

		String originalUri = p;
		if (!originalUri.equals(requestUri))
			return 7; //AUTH_BAD_URI;
		p = (String) table.get("qop");
		String qop = p;
		if (qop == null) {
			qop = "auth";
		}

		p = (String) table.get("nc");
		String nonceCountHex = p;
		if (nonceCountHex == null)
			return AUTH_BAD_ALGORITHM;

		p = (String) table.get("algorithm");
		String algorithm = p;

		p = (String) table.get("cnonce");
		String cnonce = p;
		if (cnonce == null)
			return AUTH_BAD_REALM;

		p = (String) table.get("response");
		if (p == null)
			return AUTH_BAD_RESPONSE;

		String originalHash = p;

		String ha1;
		String ha2;
		String hashToCheck;
		// The stored value is used directly as HA1. For MD5-sess it is hashed again together with
		// the nonce and cnonce.
		ha1 = storedPassword;

		if (algorithm != null && algorithm.equals("MD5-sess")) {
			ha1 = md5Hex(ha1 + ":" + nonce_id + ":" + cnonce);
		}

		ha2 = md5Hex(requestType + ":" + originalUri);

		// The expected response is MD5(HA1:nonce:nc:cnonce:qop:HA2), where HA2 is MD5(method:uri)
		// and qop defaults to auth when absent. A mismatch returns 99.
		hashToCheck = md5Hex(ha1 + ":" + nonce_id + ":" + nonceCountHex + ":"
				+ cnonce + ":" + qop + ":" + ha2);

		if (!hashToCheck.equals(originalHash)) {
			// authorization failed
			return 99;
		}

		// check stale nonce

		DigestNonce nonce = (DigestNonce) sessions.get(nonce_id);
		// A correct hash with an unknown nonce, for example one already removed by expireNonces,
		// returns AUTH_STALE_CONNECTION rather than a failure.
		if (nonce == null)
			return AUTH_STALE_CONNECTION;

		// check if we're in the same connection
		if (!nonce.clientId.equals(connectionUser))
			return 13; //AUTH_NONCE_UNKNOWN;

		// nc is hexadecimal and must strictly increase per nonce. After nc 00000002 is accepted, a
		// later 00000002 or 00000001 returns AUTH_REPLAY, and an nc that cannot be parsed also
		// returns AUTH_REPLAY. An accepted request refreshes lastUsed, which keeps the nonce from
		// expiring.
		try {
			int nonceCountInt = Integer.parseInt(nonceCountHex, 16);
			if (nonceCountInt <= nonce.count)
				return AUTH_REPLAY;
			nonce.lastUsed = System.currentTimeMillis();
			nonce.count = nonceCountInt;
			return AUTH_OK;
		} catch (Throwable t) {
		}
		return AUTH_REPLAY;
	}

	// only android 11 and newer
	private String createTempDocument(TcApplication app2, String externalId, String originalName) {
		// Makes up to 100 attempts, each with a directory name built from "temp" plus two random
		// bytes through Utilities.hexByte, under the app's Android/data folder of the given
		// storage. A name is skipped when the target file already opens. On success the method
		// returns the URI of the new document inside the new directory; otherwise it returns null.
		String ret = null;
		try {
			if (Build.VERSION.SDK_INT < 30 || externalId == null || originalName == null)
				return ret;
			ContentResolver cr = app2.getContentResolver();
			Random r = new Random();
			byte[] bytes = new byte[2];
			String rootUrl;
			String parentDocumentUri, newDocumentUri, fullUri;
			for (int counter = 0; counter < 100; counter++) {
				r.nextBytes(bytes);
				boolean needRemove = false;
				String d = "temp" + Utilities.hexByte(bytes[0]) + Utilities.hexByte(bytes[1]);
				rootUrl = AndroidLDataWriter.documentsTreePrefix + externalId + "%3AAndroid%2Fdata%2Fcom.dravero.tcplugins.wifitransfer" + "/document/" + externalId + "%3AAndroid%2Fdata%2Fcom.dravero.tcplugins.wifitransfer";
				parentDocumentUri = rootUrl;
				newDocumentUri = rootUrl + "%2F" + d;
				fullUri = newDocumentUri + "%2F" + originalName;
				try {
					ParcelFileDescriptor pfd = cr.openFileDescriptor(Uri.parse(fullUri), "r");
					if (pfd != null)
						pfd.close();
					continue; // already exists, try another name
				} catch (Throwable t) {
				}
				try {
					// If creating the file fails after the directory was made, that directory is
					// deleted, so a failed attempt leaves nothing behind.
					Uri uri = DocumentsContract.createDocument(cr, Uri.parse(parentDocumentUri), "vnd.android.document/directory", d);
					needRemove = true;
					uri = DocumentsContract.createDocument(cr, Uri.parse(newDocumentUri), Utilities.getMimeType(originalName), originalName);
					ret = uri.toString();
					break;
				} catch (Throwable ignored) {
					try {
						if (needRemove)
							DocumentsContract.deleteDocument(cr, Uri.parse(newDocumentUri));
					} catch (Throwable t) {
					}
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return ret;
	}

	/**
	 * Writes one HTTP chunk: the length in hex, CRLF, the data, CRLF. For example, 300 bytes get
	 * the header "12c". An empty array produces the terminating chunk.
	 */
	private void writeChunk(OutputStream os, byte data[]) throws IOException {
		String chunkHeader = (data.length == 0) ? "0\r\n" : (Integer.toHexString(data.length) + "\r\n");
		os.write(chunkHeader.getBytes());
		os.write(data);
		os.write(("\r\n").getBytes());
	}

	/**
	 * Same chunk framing for the slice of data from offset to offset plus length.
	 */
	private void writeChunkRange(OutputStream os, byte data[], int offset, int length) throws IOException {
		String chunkHeader = (length == 0) ? "0\r\n" : (Integer.toHexString(length) + "\r\n");
		os.write(chunkHeader.getBytes());
		os.write(data, offset, length);
		os.write(("\r\n").getBytes());
	}

	/**
	 * Creates a nonce that is unique within sessions, bound to clientKey and starting with count
	 * 0. The first nonce also creates the "oldest" sentinel. Later calls sweep with expiry 3600000
	 * ms, then halve it while 1000 or more entries (sentinel included) remain. That gives sweeps
	 * at 3600000, 1800000, 900000, 450000, 225000 and 112500 ms, and stops once the next value,
	 * 56250, falls below 60000.
	 */
	private DigestNonce createNonce(String clientKey) {
		DigestNonce nonce = new DigestNonce(this);
		do { // prevent duplicates, unlikely
			nonce.value = UUID.randomUUID().toString();
		} while (sessions.containsKey(nonce.value));
		nonce.clientId = clientKey; // client identifier
		nonce.count = 0;
		nonce.lastUsed = System.currentTimeMillis();
		// Clean up nonces if needed
		if (sessions.isEmpty()) {
			DigestNonce oldest = new DigestNonce(this);
			oldest.lastUsed = nonce.lastUsed;
			sessions.put("oldest", oldest);
		} else {
			int expiry = 3600000; // 1 hour expire
			do {
				expireNonces(expiry); // first try 1 hour
				if (sessions.size() < 1000)
					break;
				expiry = expiry / 2; // how about 1/2 hour
			} while (expiry >= 60000); // expire at least 1 minute old entries
		}
		sessions.put(nonce.value, nonce);
		return nonce;
	}
}
