package com.android.tcplugins.FileSystem;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.util.Log;

import com.dravero.tcplugins.wifitransfer.R;
import com.dravero.tcplugins.wifitransfer.TcApplication;
import com.dravero.tcplugins.wifitransfer.WifiSendActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class PicoServer {

	private static final int STATE_0 = 0;
	private static final int STATE_1 = 1;
	private static final int STATE_2 = 2;
	public static String textPath = "/*txt";
	public static final String PERMANENT_PATH = "/8888";
	private static volatile int connectionCounter;
	private static volatile int authResetCounter;		// connections with a lower id must authenticate again
	private static final int ONE_HOUR_MS = 3600000;
	private static final int LEVEL_FIVE = 5;
	public static final String REALM_MARKER = "$$realm$$";

	private static String REALM_PREFIX = "Wifi Transfer ";
	private static String REALM_OVERRIDE = "";

	/** Results of the digest authentication check (0 = ok). */
	private static final int AUTH_OK                = 0;
	private static final int AUTH_FAILED            = 1;
	private static final int AUTH_RETRY             = 2;
	private static final int AUTH_INVALID_PARAMS    = 1;
	private static final int AUTH_STALE_CONNECTION  = 2;
	private static final int AUTH_MALFORMED_HEADER  = 3;
	private static final int AUTH_UNKNOWN_USER      = 4;
	private static final int AUTH_INCOMPLETE        = 5;
	private static final int AUTH_BAD_OPAQUE        = 6;
	private static final int AUTH_URI_MISMATCH      = 7;
	private static final int AUTH_BAD_QOP           = 8;
	private static final int AUTH_BAD_ALGORITHM     = 9;
	private static final int AUTH_BAD_REALM         = 10;
	private static final int AUTH_BAD_RESPONSE      = 11;
	private static final int AUTH_REPLAY            = 12;
	private static final int AUTH_IP_CHANGED        = 13;
	private static final int AUTH_NO_DATA           = 98;
	private static final int AUTH_WRONG_PASSWORD    = 99;

	int port = 0;
	public String host = null;
	ServerSocket serverSocket = null;
	private Hashtable rootItems = new Hashtable<>();
	private Random random = new Random();
	private boolean running = true;
	private boolean started = false;
	private boolean paused = false;
	private boolean stopping = false;
	private int noWifiCount = 0;
	boolean listening = false;
	public volatile int activeRequests = 0;
	Calendar calendar = null;
	public String quickPath = "";
	public String oldQuickPath = "";
	public Hashtable failedLogins = new Hashtable<>();		// maps IP address to number of failed requests
	private boolean writeAllowed = false;
	private boolean deleteAllowed = false;
	private boolean writeAccessDeclined = false;
	private String logFilePath = null;
	private boolean logToFile = false;
	SimpleDateFormat httpDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
	List activeSockets = new ArrayList<>();
	Hashtable sessions = new Hashtable<>();
	private Hashtable locks = new Hashtable<>();
	TcApplication app;
	private int sdkVersion;
	private String serverName;
	private Thread serverThread;

	/** Handle a new connection. Handle as many HTTP
	   requests from the client as possible */
	private void handleConnection( Socket socket )
	{
		Socket clientSocket = socket;		// also used in the catch block
		try
		{
			String remote = "";
			String remotePort = "";
			SocketAddress remoteSocketAddress = socket.getRemoteSocketAddress();
			if( remoteSocketAddress instanceof InetSocketAddress )
			{
				InetAddress address = ((InetSocketAddress)remoteSocketAddress).getAddress();
				if( address != null )
				{
					remote = address.getHostAddress();
					remotePort = ":" + ((InetSocketAddress)remoteSocketAddress).getPort();
				}
			}
			log( "New connection from " + remote + remotePort );
			int connectionId = connectionCounter + 1;
			connectionCounter = connectionId;

			/* Now, in a loop, wait for requests from the client and handle them */
			boolean more = true;
			boolean isFirst = true;
			boolean authenticated = false;
			byte oldBytes[] = null;
			while( more )
			{
				// a stopping server takes no further requests on an open connection
				if( !isFirst && this.stopping ) break;
				isFirst = false;

				InputStream inputStream = clientSocket.getInputStream();
				if( inputStream == null ) return;
				runOnUi();

				/* Read the request headers, together with what was left over from the previous request */
				byte buffer[] = new byte[8192];
				int buffused = 0;
				if( oldBytes != null )
				{
					buffused = oldBytes.length;
					System.arraycopy( oldBytes, 0, buffer, 0, buffused );
					oldBytes = null;
				}
				synchronized( this )
				{
					activeSockets.add( clientSocket );
				}
				for( int tries = 3000; findHeaderEnd( buffer, buffused ) == -1 && buffused < 8192 && tries > 0; tries-- )
				{
					long count = inputStream.read( buffer, buffused, 8192 - buffused );
					if( count < 0 ) break;
					buffused += count;
					Thread.sleep( 10 );
				}
				synchronized( this )
				{
					activeSockets.remove( clientSocket );
				}

				/* No HTTP headers received? */
				if( buffused == 0 )
				{
					log( "Connection closed by " + remote + remotePort );
					break;
				}

				/* Log the request */
				Scanner logScanner = new Scanner( Utilities.bytesToString( buffer, "utf-8" ) );
				String firstRequest = logScanner.nextLine();
				String fullRequest = firstRequest;
				while( true )
				{
					String s;
					try
					{
						s = logScanner.nextLine();
					}
					catch( Throwable t )
					{
						break;
					}
					if( s.trim().length() == 0 ) break;
					fullRequest = fullRequest + "\n" + s;
				}
				log( "Request from " + remote + remotePort + ": " + fullRequest );

				Scanner scanner = new Scanner( Utilities.bytesToString( buffer, "utf-8" ) );
				// HTTP/1.0 and 0.9 close the connection unless asked otherwise
				boolean close = firstRequest.endsWith( "/1.0" ) || firstRequest.endsWith( "/0.9" );

				/* Each header is NAME: VALUE. Keep going till blank line */
				long uploadLength = -1;
				String authorization = null;
				String expectedBoundary = null;
				long contentLength = -1;
				long rangeMax = -1;		// -1 means unspecified
				boolean depthCheck = true;
				boolean overWriteAllowed = false;
				boolean expectHeader = false;
				boolean chunkedTransfer = false;
				long rangeMin = 0;
				String dest = "";
				String token = "";
				while( true )
				{
					String s;
					try
					{
						s = scanner.nextLine();
					}
					catch( Throwable t )
					{
						break;
					}
					if( s.trim().length() == 0 ) break;
					int pos = s.indexOf( ':' );
					String lcs = s.toLowerCase();
					if( pos > 0 && lcs.startsWith( "connection:" ) )
					{
						if( lcs.contains( "keep-alive" ) )
						{
							close = false;
						}
						else if( lcs.contains( "close" ) )
						{
							close = true;
						}
					}
					else if( pos > 0 && lcs.startsWith( "range" ) )
					{
						String req = lcs.substring( pos + 1 );
						int p = req.indexOf( "bytes=" );
						if( p >= 0 )
						{
							req = req.substring( p + 6 );
							p = req.indexOf( '-' );
							if( p >= 0 )
							{
								String minText = req.substring( 0, p );
								if( minText.length() > 0 )
								{
									rangeMin = 0;
									try
									{
										rangeMin = Long.parseLong( minText );
									}
									catch( Throwable e )
									{
									}
								}
								String maxText = req.substring( p + 1 );
								if( maxText.length() > 0 )
								{
									rangeMax = -1;
									try
									{
										rangeMax = Long.parseLong( maxText );
									}
									catch( Throwable e )
									{
									}
								}
							}
						}
					}
					else if( pos > 0 && lcs.startsWith( "destination" ) )
					{
						String destination = s.substring( pos + 1 );
						do
						{
							if( !destination.startsWith( " " ) ) break;
							destination = destination.substring( 1 );
						}
						while( true );
						String d = Utilities.decodeUrl( destination );

						if( d.startsWith( "http://" ) || d.startsWith( "https://" ) )		// only the path part is wanted
						{
							int p = d.indexOf( '/', 8 );
							if( p > 0 )
							{
								d = d.substring( p );
							}
						}
						dest = Utilities.cleanPath( d );
					}
					else if( pos > 0 && lcs.startsWith( "lock-token" ) )
					{
						String value = s.substring( pos + 1 );
						do
						{
							if( !value.startsWith( " " ) ) break;
							value = value.substring( 1 );
						}
						while( true );
						String d = value;
						int p = d.indexOf( '>' );
						if( d.startsWith( "<opaquelocktoken:" ) && p > 0 )
						{
							token = d.substring( 17, p );
						}
					}
					else if( pos > 0 && lcs.startsWith( "content-length" ) )
					{
						String value = s.substring( pos + 1 );
						do
						{
							if( !value.startsWith( " " ) ) break;
							value = value.substring( 1 );
						}
						while( true );

						try
						{
							contentLength = Long.parseLong( value );
						}
						catch( Throwable e )
						{
							contentLength = -1;
						}
					}
					else if( pos > 0 && lcs.startsWith( "transfer-encoding" ) )
					{
						chunkedTransfer = lcs.contains( "chunked" );
					}
					else if( pos > 0 && lcs.startsWith( "expect" ) )
					{
						if( lcs.contains( "100-continue" ) ) expectHeader = true;
					}
					else if( pos > 0 && lcs.startsWith( "content-type:" ) && firstRequest.startsWith( "POST " ) )
					{
						String value = s.substring( pos + 1 );
						do
						{
							if( !value.startsWith( " " ) ) break;
							value = value.substring( 1 );
						}
						while( true );

						String expect = "boundary=";
						int ei = value.indexOf( expect );
						if( ei > 0 )
						{
							expectedBoundary = value.substring( ei + expect.length() );
							do
							{
								if( !expectedBoundary.startsWith( " " ) ) break;
								expectedBoundary = expectedBoundary.substring( 1 );
							}
							while( true );
						}
					}
					else if( pos > 0 && lcs.startsWith( "wifi-overwrite-allowed:" ) && firstRequest.startsWith( "POST " ) )
					{
						if( lcs.contains( "true" ) )
						{
							overWriteAllowed = deleteAllowed;
						}
					}
					else if( pos > 0 && lcs.startsWith( "depth:" ) )
					{
						String value = s.substring( pos + 1 );
						do
						{
							if( !value.startsWith( " " ) ) break;
							value = value.substring( 1 );
						}
						while( true );

						if( value.equals( "0" ) ) depthCheck = false;
					}
					else if( pos > 0 && lcs.startsWith( "authorization: digest " ) )
					{
						authorization = s.substring( 22 );
					}
				}

				/* Parse the first line of the request to find method, URI and query */
				int space = firstRequest.indexOf( ' ' );
				String method = "";
				String query = "";
				String uri;
				String path;
				if( space > 0 )
				{
					method = firstRequest.substring( 0, space );
					uri = firstRequest.substring( space + 1 );
					int space2 = uri.indexOf( ' ' );
					if( space2 > 0 )
					{
						uri = uri.substring( 0, space2 );
					}
					int questionMark = uri.indexOf( '?' );
					String plainUri;
					if( questionMark >= 0 )
					{
						query = uri.substring( questionMark + 1 );
						plainUri = uri.substring( 0, questionMark );
					}
					else
					{
						plainUri = uri;
					}
					path = Utilities.sanitizePath( Utilities.decodeUrl( plainUri ) );
				}
				else
				{
					uri = null;
					path = null;
				}

				// authentication was reset: this connection gets a new id and must authenticate again
				if( authResetCounter > connectionId )
				{
					if( connectionCounter < authResetCounter )
					{
						connectionCounter = authResetCounter;
					}
					connectionId = connectionCounter + 1;
					connectionCounter = connectionId;
					authenticated = false;
				}

				/* Permanent connections need digest authentication */
				if( app.permanentConnection && ( path.equals( PERMANENT_PATH ) || path.startsWith( PERMANENT_PATH + "/" ) ) )
				{
					int authResult;
					if( authorization != null )
					{
						authResult = checkDigestAuth( authorization, method, uri, remote );
						authenticated = authResult == AUTH_OK;
					}
					else if( authenticated )
					{
						authResult = AUTH_OK;
					}
					else
					{
						authResult = AUTH_NO_DATA;
					}
					if( authResult == AUTH_INVALID_PARAMS )
					{
						sendReply( clientSocket, "400 Bad request", true );
						return;
					}
					if( authResult != AUTH_OK )
					{
						DigestNonce nonce = createNonce( remote );
						String reason = "";
						switch( authResult )
						{
						case AUTH_NO_DATA:
							reason = ": no authentication data received";
							break;
						case AUTH_WRONG_PASSWORD:
							reason = ": wrong password!";
							break;
						case AUTH_INVALID_PARAMS:
						case AUTH_MALFORMED_HEADER:
						case AUTH_INCOMPLETE:
						case AUTH_BAD_OPAQUE:
						case AUTH_BAD_QOP:
						case AUTH_BAD_ALGORITHM:
						case AUTH_BAD_REALM:
						case AUTH_BAD_RESPONSE:
							reason = ": invalid parameters";
							break;
						case AUTH_STALE_CONNECTION:
							reason = ": stale connection, try again";
							break;
						case AUTH_UNKNOWN_USER:
							reason = ": unknown user!";
							break;
						case AUTH_URI_MISMATCH:
							reason = ": uri in auth differs from request uri";
							break;
						case AUTH_REPLAY:
							reason = ": request counter smaller, possible replay attack!";
							break;
						case AUTH_IP_CHANGED:
							reason = ": request from different IP address!";
							break;
						default:
							break;
						}
						boolean isPut = method.equals( "PUT" );
						String authHeader = "WWW-Authenticate: Digest qop=\"auth\",algorithm=md5,nonce=\""
								+ nonce.value + "\",charset=utf-8,realm=\""
								+ getRealm( app ) + "\"";
						if( authResult == AUTH_STALE_CONNECTION || authResult == AUTH_REPLAY )
						{
							authHeader = authHeader + ", stale=TRUE";
						}
						sendResponse( clientSocket, "401 Authentication required" + reason, authHeader, isPut );
						if( isPut ) return;
						oldBytes = readOrSkipBody( inputStream, contentLength, buffer, buffused );
						continue;
					}
				}

				/* Changing requests on locked items */
				if( ( firstRequest.startsWith( "PUT " )
						|| firstRequest.startsWith( "POST " )
						|| firstRequest.startsWith( "PROPPATCH " )
						|| firstRequest.startsWith( "LOCK" )
						|| firstRequest.startsWith( "UNLOCK " )
						|| firstRequest.startsWith( "MOVE " )
						|| firstRequest.startsWith( "DELETE " )
						|| firstRequest.startsWith( "MKCOL " ) )
						&& isLockedByOther( path, remote ) )
				{
					sendReply( clientSocket, "423 locked", close );
					if( close ) return;
					oldBytes = readOrSkipBody( inputStream, contentLength, buffer, buffused );
					continue;
				}
				if( firstRequest.startsWith( "MOVE " ) && dest != null && isLockedByOther( dest, remote ) )
				{
					sendReply( clientSocket, "423 locked", close );
					if( close ) return;
					oldBytes = readOrSkipBody( inputStream, contentLength, buffer, buffused );
					continue;
				}

				/* Find out the request type */
				boolean isPropfind = false;
				boolean isHead = false;
				boolean isPropPatch = false;
				boolean isMkcol = false;
				boolean isDelete = false;
				boolean isMove = false;
				boolean isLock = false;
				boolean isUnlock = false;
				int uploadType = 0;			// -1 = PUT, 1 = POST
				boolean allowed = true;
				if( firstRequest.startsWith( "PROPFIND " ) )
				{
					isPropfind = true;
				}
				else if( firstRequest.startsWith( "PROPPATCH " ) )
				{
					allowed = writeAllowed;
					isPropPatch = true;
				}
				else if( firstRequest.startsWith( "MKCOL " ) )
				{
					allowed = writeAllowed;
					isMkcol = true;
				}
				else if( firstRequest.startsWith( "MOVE " ) )
				{
					allowed = writeAllowed;
					isMove = true;
				}
				else if( firstRequest.startsWith( "DELETE " ) )
				{
					allowed = writeAllowed && deleteAllowed;
					isDelete = true;
				}
				else if( firstRequest.startsWith( "PUT " ) )
				{
					allowed = writeAllowed;
					uploadType = -1;
				}
				else if( firstRequest.startsWith( "POST " ) )
				{
					allowed = writeAllowed;
					uploadType = 1;
				}
				else if( firstRequest.startsWith( "OPTIONS " ) )
				{
					more = !close;
					sendOptions( clientSocket,
							"Allow: GET,HEAD,PUT,POST,OPTIONS,PROPFIND,PROPPATCH,MKCOL,MOVE,DELETE,LOCK,UNLOCK",
							close );
					oldBytes = readOrSkipBody( inputStream, contentLength, buffer, buffused );
					continue;
				}
				else if( firstRequest.startsWith( "HEAD " ) )
				{
					isHead = true;
				}
				else if( firstRequest.startsWith( "LOCK " ) )
				{
					isLock = true;
				}
				else if( firstRequest.startsWith( "UNLOCK " ) )
				{
					isUnlock = true;
				}
				else if( !firstRequest.startsWith( "GET " ) )
				{
					sendReply( clientSocket, "501 Not Implemented", close );
					if( close ) return;
					oldBytes = readOrSkipBody( inputStream, contentLength, buffer, buffused );
					continue;
				}
				if( !allowed )
				{
					sendReply( clientSocket, "403 Forbidden", close );
					if( close ) return;
					oldBytes = readOrSkipBody( inputStream, contentLength, buffer, buffused );
					continue;
				}

				if( path == null || path.length() == 0 || path.matches( ".*\\/\\.{2,}(\\/.*)?" ) )
				{
					sendReply( clientSocket, "400 Bad Request", close );
					if( close ) return;
					oldBytes = readOrSkipBody( inputStream, contentLength, buffer, buffused );
					continue;
				}

				/* Query parameters p=1, s=[-]digit, u=1 and z=digit */
				boolean paramP = query.contains( "p=1" );
				int sPos = query.indexOf( "s=" );
				int uPos = query.indexOf( "u=" );
				String paddedQuery = query + "  ";
				boolean paramU = uPos >= 0 && paddedQuery.charAt( uPos + 2 ) == '1';
				int paramS;
				if( sPos >= 0 )
				{
					paramS = paddedQuery.charAt( sPos + 2 );
					if( paramS == '-' )
					{
						paramS = -( paddedQuery.charAt( sPos + 3 ) - '0' );
					}
					else
					{
						paramS -= '0';
					}
				}
				else
				{
					paramS = 1;
				}
				int paramZ;
				if( paddedQuery.toLowerCase().startsWith( "z=" ) && paddedQuery.length() > 2 )
				{
					paramZ = paddedQuery.charAt( 2 ) - '0';
				}
				else
				{
					paramZ = -1;
				}
				if( paramZ < 0 || paramZ > 9 )
				{
					paramZ = -1;
				}

				if( this.paused )
				{
					sendReply( clientSocket, "403 Forbidden, server paused", close );
					if( close ) return;
					oldBytes = readOrSkipBody( inputStream, contentLength, buffer, buffused );
				}
				else if( failedLogins.containsKey( remote ) && ((Integer)failedLogins.get( remote )).intValue() > 10 )
				{
					sendReply( clientSocket, "403 IP " + remote + " banned, too many failed connections!", close );
					if( close ) return;
					oldBytes = readOrSkipBody( inputStream, contentLength, buffer, buffused );
				}
				else if( isLock )
				{
					int headerEnd = findHeaderEnd( buffer, buffused );
					byte body[] = null;
					if( headerEnd > 0 && buffused > headerEnd )
					{
						body = new byte[buffused - headerEnd];
						System.arraycopy( buffer, headerEnd, body, 0, buffused - headerEnd );
					}
					int bodyRead = handleLockRequest( clientSocket, inputStream, body, path, remote, contentLength, close );
					if( close ) return;
					if( bodyRead > 0 )
					{
						oldBytes = readOrSkipBody( inputStream, contentLength - bodyRead - buffused, buffer, 0 );
					}
					else
					{
						oldBytes = readOrSkipBody( inputStream, contentLength, buffer, buffused );
					}
				}
				else if( isUnlock )
				{
					handleUnlock( clientSocket, path, token, remote, close );
					if( close ) return;
					oldBytes = readOrSkipBody( inputStream, contentLength, buffer, buffused );
				}
				else if( isDelete )
				{
					if( deleteAllowed && ( app.quickConnect && path.startsWith( quickPath + "/" ) || app.permanentConnection && path.startsWith( PERMANENT_PATH + "/" ) ) )
					{
						String root = path.substring( quickPath.length() + 1 );
						String rest = "";
						int slash = root.indexOf( '/', 1 );
						if( slash >= 0 )
						{
							rest = root.substring( slash + 1 );
							root = root.substring( 0, slash + 1 );
						}
						RootItem item = (RootItem)rootItems.get( root );
						if( item != null && root.endsWith( "/" ) && rest.length() > 0 )
						{
							if( item.name.startsWith( "content:" ) && sdkVersion >= 21 )
							{
								String docUri = item.name + "%2F" + Utilities.urlEncode( Utilities.cleanPath( rest ) ).replace( "/", "%2F" );
								sendReply( clientSocket, AndroidLDataWriter.deleteDocument( app, docUri ) ? "200 File deleted" : "404 File not found", close );
								if( close ) return;
								oldBytes = readOrSkipBody( inputStream, contentLength, buffer, buffused );
								continue;
							}
							String fileName = Utilities.cleanPath( item.name + rest );
							File file = new File( fileName );
							if( !file.exists() )
							{
								sendReply( clientSocket, "404 File not found", close );
								if( close ) return;
								oldBytes = readOrSkipBody( inputStream, contentLength, buffer, buffused );
								continue;
							}
							boolean deleted = file.delete();
							if( !deleted && sdkVersion >= 21 )
							{
								if( AndroidLDataWriter.findTreeRoot( app, fileName ) != null && ensureWritable( app, fileName ) )
								{
									deleted = AndroidLDataWriter.deletePath( app, fileName );
								}
							}
							else if( !deleted && sdkVersion >= 11 && app.isStoragePath( fileName ) )
							{
								deleted = MediaFileFunctions.deleteFile( app, fileName );
							}
							if( deleted )
							{
								sendReply( clientSocket, "200 File deleted", close );
								if( close ) return;
								oldBytes = readOrSkipBody( inputStream, contentLength, buffer, buffused );
								app.scanMediaFile( fileName, true );
								continue;
							}
						}
						else if( rest.length() == 0 )
						{
							if( item == null )
							{
								root = root.substring( 0, root.length() - 1 );
								item = (RootItem)rootItems.get( root );
							}
							if( item != null )
							{
								if( item.name.startsWith( "content:" ) && sdkVersion >= 21 )
								{
									String status;
									if( AndroidLDataWriter.deleteDocument( app, item.name ) )
									{
										rootItems.remove( root );
										status = "200 File deleted";
									}
									else
									{
										status = "404 File not found";
									}
									sendReply( clientSocket, status, close );
									if( close ) return;
									oldBytes = readOrSkipBody( inputStream, contentLength, buffer, buffused );
									continue;
								}
								String fileName = Utilities.cleanPath( item.name );
								File file = new File( fileName );
								if( !file.exists() )
								{
									sendReply( clientSocket, "404 File not found", close );
									if( close ) return;
									oldBytes = readOrSkipBody( inputStream, contentLength, buffer, buffused );
									continue;
								}
								boolean deleted = file.delete();
								if( !deleted && sdkVersion >= 21 )
								{
									if( AndroidLDataWriter.findTreeRoot( app, fileName ) != null && ensureWritable( app, fileName ) )
									{
										deleted = AndroidLDataWriter.deletePath( app, fileName );
									}
								}
								else if( !deleted && sdkVersion >= 11 && app.isStoragePath( fileName ) )
								{
									deleted = MediaFileFunctions.deleteFile( app, fileName );
								}
								if( deleted )
								{
									rootItems.remove( root );
									sendReply( clientSocket, "200 File deleted", close );
									if( close ) return;
									oldBytes = readOrSkipBody( inputStream, contentLength, buffer, buffused );
									app.scanMediaFile( fileName, true );
									continue;
								}
							}
						}
					}
					sendReply( clientSocket, "403 Forbidden", close );
					if( close ) return;
					oldBytes = readOrSkipBody( inputStream, contentLength, buffer, buffused );
				}
				else if( isPropPatch )
				{
					String root = path.substring( quickPath.length() + 1 );
					String rest = "";
					int slash = root.indexOf( '/', 1 );
					if( slash >= 0 )
					{
						rest = root.substring( slash + 1 );
						root = root.substring( 0, slash + 1 );
					}
					int[] remaining = { buffused };
					long modified = parsePropPatch( inputStream, contentLength, buffer, remaining );
					int left = remaining[0];
					if( left > 0 )
					{
						oldBytes = new byte[left];
						System.arraycopy( buffer, 0, oldBytes, 0, left );
					}
					else
					{
						oldBytes = null;
					}
					String status = "200 OK";
					if( modified != -1 && ( app.quickConnect && path.startsWith( quickPath + "/" ) || app.permanentConnection && path.startsWith( PERMANENT_PATH + "/" ) ) )
					{
						RootItem item = (RootItem)rootItems.get( root );
						if( item != null && root.endsWith( "/" ) && rest.length() > 0 )
						{
							if( item.name.startsWith( "content:" ) && sdkVersion >= 21 )
							{
								String docUri = item.name + "%2F" + Utilities.urlEncode( Utilities.cleanPath( rest ) ).replace( "/", "%2F" );
								status = AndroidLDataWriter.setLastModified( app, docUri, modified ) ? "200 time set" : "200 OK";
							}
							else
							{
								String fileName = Utilities.cleanPath( item.name + rest );
								File file = new File( fileName );
								if( !file.exists() )
								{
									status = "404 File not found";
								}
								else
								{
									boolean timeSet = file.setLastModified( modified );
									if( !timeSet && sdkVersion >= 21
											&& AndroidLDataWriter.findTreeRoot( app, fileName ) != null
											&& ensureWritable( app, fileName ) )
									{
										timeSet = AndroidLDataWriter.setLastModified( app, fileName, modified );
									}
									if( timeSet )
									{
										status = "200 time set";
									}
								}
							}
						}
					}
					sendReply( clientSocket, status, close );
					if( close ) return;
				}
				else if( isMkcol )
				{
					if( app.quickConnect && path.startsWith( quickPath + "/" ) || app.permanentConnection && path.startsWith( PERMANENT_PATH + "/" ) )
					{
						String root = path.substring( quickPath.length() + 1 );
						String rest = "";
						int slash = root.indexOf( '/', 1 );
						if( slash >= 0 )
						{
							rest = root.substring( slash + 1 );
							root = root.substring( 0, slash + 1 );
						}
						RootItem item = (RootItem)rootItems.get( root );
						if( item != null && root.endsWith( "/" ) && rest.length() > 0 )
						{
							if( !item.name.startsWith( "content:" ) || sdkVersion < 21 )
							{
								String fileName = Utilities.cleanPath( item.name + rest );
								File file = new File( fileName );
								if( file.exists() )
								{
									sendReply( clientSocket, file.isDirectory() ? "405 Folder already exists" : "405 File already exists", close );
									if( close ) return;
									oldBytes = readOrSkipBody( inputStream, contentLength, buffer, buffused );
									continue;
								}
								int result = file.mkdirs() ? 0 : -1;
								if( result != 0 && sdkVersion >= 21 )
								{
									if( AndroidLDataWriter.findTreeRoot( app, fileName ) != null && ensureWritable( app, fileName ) )
									{
										result = AndroidLDataWriter.createDirectory( app, fileName ) ? 0 : -1;
									}
								}
								else if( result != 0 && sdkVersion >= 11 && app.isStoragePath( fileName ) )
								{
									result = MediaFileFunctions.getFileType( app, fileName );
								}
								sendReply( clientSocket, result == 0 ? "201 Created" : "403 Creation failed", close );
								if( close ) return;
								oldBytes = readOrSkipBody( inputStream, contentLength, buffer, buffused );
								continue;
							}
							String docUri = item.name + "%2F" + Utilities.urlEncode( Utilities.cleanPath( rest ) ).replace( "/", "%2F" );
							int lastSeparator = docUri.lastIndexOf( "%2F" );
							if( lastSeparator > 0 )
							{
								InputStream existing = MediaFileFunctions.openInputStreamForUri( app, docUri );
								if( existing != null )
								{
									try
									{
										existing.close();
									}
									catch( Throwable ignored )
									{
									}
									sendReply( clientSocket, "405 Folder already exists", close );
									if( close ) return;
									oldBytes = readOrSkipBody( inputStream, contentLength, buffer, buffused );
									continue;
								}
								String folderName = Utilities.decodeUrl( docUri.substring( lastSeparator + 3 ) );
								String parentUri = docUri.substring( 0, lastSeparator );
								sendReply( clientSocket,
										AndroidLDataWriter.createFolder( app.getContentResolver(), Uri.parse( parentUri ), folderName )
										? "201 Created" : "403 Creation failed", close );
								if( close ) return;
								oldBytes = readOrSkipBody( inputStream, contentLength, buffer, buffused );
								continue;
							}
						}
					}
					sendReply( clientSocket, "403 Forbidden", close );
					if( close ) return;
					oldBytes = readOrSkipBody( inputStream, contentLength, buffer, buffused );
				}
				else if( isMove )
				{
					String from = Utilities.cleanPath( path );
					int fromSlash = from.lastIndexOf( '/' );
					int destSlash = dest.lastIndexOf( '/' );
					int max = Math.max( fromSlash, destSlash );
					// only a rename inside the same folder is supported
					if( ( app.quickConnect && from.startsWith( quickPath + "/" ) || app.permanentConnection && from.startsWith( PERMANENT_PATH + "/" ) )
							&& fromSlash > 0 && destSlash > 0
							&& dest.length() > max && from.length() > max
							&& dest.substring( 0, max + 1 ).equals( from.substring( 0, max + 1 ) ) )
					{
						String newName = dest.substring( fromSlash + 1 );
						if( !newName.equals( ".." ) )
						{
							String root = from.substring( quickPath.length() + 1 );
							String rest = "";
							int slash = root.indexOf( '/', 1 );
							if( slash >= 0 )
							{
								rest = root.substring( slash + 1 );
								root = root.substring( 0, slash + 1 );
							}
							RootItem item = (RootItem)rootItems.get( root );
							if( item != null && root.endsWith( "/" ) && rest.length() > 0 )
							{
								if( item.name.startsWith( "content:" ) && sdkVersion >= 21 )
								{
									String docUri = item.name + "%2F" + Utilities.urlEncode( rest ).replace( "/", "%2F" );
									sendReply( clientSocket,
											AndroidLDataWriter.renameDocument( app, Uri.parse( docUri ), newName )
											? "201 Created" : "403 Rename failed", close );
									if( close ) return;
									oldBytes = readOrSkipBody( inputStream, contentLength, buffer, buffused );
									continue;
								}
								String oldName = Utilities.cleanPath( Utilities.withTrailingSlash( item.name ) + rest );
								String newPath = Utilities.cleanPath( oldName.substring( 0, oldName.lastIndexOf( '/' ) + 1 ) + newName );
								File file = new File( newPath );
								if( file.exists() )
								{
									sendReply( clientSocket, file.isDirectory() ? "412 Folder already exists" : "412 File already exists", close );
									if( close ) return;
									oldBytes = readOrSkipBody( inputStream, contentLength, buffer, buffused );
									continue;
								}
								boolean renamed = new File( oldName ).renameTo( file );
								if( !renamed && sdkVersion >= 21
										&& AndroidLDataWriter.findTreeRoot( app, oldName ) != null
										&& ensureWritable( app, oldName ) )
								{
									renamed = AndroidLDataWriter.renameFile( app, oldName, newPath );
								}
								sendReply( clientSocket, renamed ? "201 Created" : "403 Rename failed", close );
								if( close ) return;
								oldBytes = readOrSkipBody( inputStream, contentLength, buffer, buffused );
								continue;
							}
						}
					}
					sendReply( clientSocket, "403 Forbidden", close );
					if( close ) return;
					oldBytes = readOrSkipBody( inputStream, contentLength, buffer, buffused );
				}
				else if( uploadType != 0 )
				{
					if( app.quickConnect && path.startsWith( quickPath + "/" ) || app.permanentConnection && path.startsWith( PERMANENT_PATH + "/" ) )
					{
						// a chunked PUT has no known length
						if( !chunkedTransfer || uploadType >= 0 )
						{
							uploadLength = contentLength;
						}
						String root = path.substring( quickPath.length() + 1 );
						String rest = "";
						int slash = root.indexOf( '/', 1 );
						if( slash >= 0 )
						{
							rest = root.substring( slash + 1 );
							root = root.substring( 0, slash + 1 );
						}
						RootItem item = (RootItem)rootItems.get( root );
						if( item != null && root.endsWith( "/" ) && rest.length() > 0 )
						{
							String base = item.name;
							String target;
							File file;
							boolean exists;
							boolean refuse;
							if( base.startsWith( "content:" ) )
							{
								int baseLength = base.length();
								String full = base + "/" + Utilities.urlEncode( rest );
								if( uploadType > 0 )
								{
									int lastSlash = full.lastIndexOf( "/" );
									if( lastSlash > 0 )
									{
										full = full.substring( 0, lastSlash );
									}
								}
								target = full.substring( 0, baseLength ) + full.substring( baseLength ).replace( "/", "%2F" );
								refuse = false;
								file = null;
								exists = false;
							}
							else
							{
								target = base + rest;
								if( uploadType > 0 )
								{
									int lastSlash = target.lastIndexOf( "/" );
									if( lastSlash > 0 )
									{
										target = target.substring( 0, lastSlash + 1 );
									}
								}
								file = new File( target );
								exists = file.exists();
								refuse = uploadType < 0 && exists && file.length() > 0
										&& ( !deleteAllowed || file.isDirectory() );
							}
							if( refuse )
							{
								if( uploadType > 0 )
								{
									close = true;
								}
								sendLockResponse( clientSocket, "409 File already exists", null, close, "File already exists" );
								if( close ) return;
								oldBytes = readOrSkipBody( inputStream, contentLength, buffer, buffused );
								continue;
							}
							int headerEnd = findHeaderEnd( buffer, buffused );
							byte body[] = null;
							if( headerEnd > 0 && buffused > headerEnd )
							{
								body = new byte[buffused - headerEnd];
								System.arraycopy( buffer, headerEnd, body, 0, buffused - headerEnd );
							}
							boolean done = receiveUpload( clientSocket, inputStream, body, file, target, path,
									uploadLength, expectedBoundary, overWriteAllowed, exists, expectHeader, close );
							if( done )
							{
								if( !close )
								{
									try
									{
										try
										{
											try
											{
												Thread.sleep( 500 );
											}
											catch( Throwable ignored )
											{
											}
											inputStream.close();
										}
										catch( Throwable ignored )
										{
										}
										clientSocket.close();
									}
									catch( Throwable ignored )
									{
									}
								}
								close = true;
							}
							if( close ) return;
							continue;
						}
						contentLength = uploadLength;
					}
					sendReply( clientSocket, "403 Forbidden", close );
					if( close ) return;
					oldBytes = readOrSkipBody( inputStream, contentLength, buffer, buffused );
				}
				else
				{
					/* GET, HEAD and PROPFIND */
					if( paramZ >= 0 )
					{
						sendZipArchive( clientSocket, paramP, paramZ, isHead, paramU );
						return;
					}
					if( path.equals( textPath ) )
					{
						RootItem item = (RootItem)rootItems.get( path );
						if( item == null )
						{
							sendErrorAndClose( clientSocket, "404 Not found" );
						}
						else
						{
							sendFileResponse( clientSocket, path, item.name, rangeMin, rangeMax, isHead, true );
						}
						return;
					}
					if( app.quickConnect && path.equals( quickPath ) )
					{
						if( isPropfind )
						{
							sendListing( clientSocket, paramP, isPropfind, paramS, depthCheck, false, close, quickPath );
						}
						else
						{
							sendResponse( clientSocket, "302 Found", "Location: " + quickPath + "/", close );
						}
						if( close ) return;
						oldBytes = readOrSkipBody( inputStream, contentLength, buffer, buffused );
						continue;
					}
					if( app.permanentConnection && path.equals( PERMANENT_PATH ) )
					{
						if( isPropfind )
						{
							sendListing( clientSocket, paramP, isPropfind, paramS, depthCheck, false, close, PERMANENT_PATH );
						}
						else
						{
							sendResponse( clientSocket, "302 Found", "Location: " + PERMANENT_PATH + "/", close );
						}
						if( close ) return;
						oldBytes = readOrSkipBody( inputStream, contentLength, buffer, buffused );
						continue;
					}
					if( app.quickConnect && path.equals( quickPath + "/" ) || app.permanentConnection && path.equals( PERMANENT_PATH + "/" ) )
					{
						sendListing( clientSocket, paramP, isPropfind, paramS, depthCheck, isHead, close,
								path.substring( 0, path.length() - 1 ) );
						if( close ) return;
						oldBytes = readOrSkipBody( inputStream, contentLength, buffer, buffused );
						continue;
					}

					String localPath = null;
					if( ( !app.quickConnect || !path.startsWith( quickPath + "/" ) )
							&& ( !app.permanentConnection || !path.startsWith( PERMANENT_PATH + "/" ) ) )
					{
						if( path.startsWith( "/img/" ) || path.equals( "/favicon.ico" ) )
						{
							sendFileResponse( clientSocket, Utilities.cleanPath( path ), "assets:" + path.substring( 1 ), 0, -1, isHead, close );
							if( close ) return;
							oldBytes = readOrSkipBody( inputStream, contentLength, buffer, buffused );
							continue;
						}
						// looks like a server path of an earlier session
						if( path.length() > 5 && path.charAt( 5 ) == '/'
								|| path.length() == 5 && isDigit( path.charAt( 1 ) ) && isDigit( path.charAt( 2 ) )
								&& isDigit( path.charAt( 3 ) ) && isDigit( path.charAt( 4 ) ) )
						{
							String oldPath = this.oldQuickPath;
							if( oldPath != null && path.startsWith( oldPath ) && ( paramP || isPropfind ) )
							{
								boolean isFolder;
								if( !path.equals( oldPath ) && !path.equals( oldPath + "/" ) )
								{
									isFolder = false;
									String root = path.substring( oldPath.length() + 1 );
									String rest = "";
									int slash = root.indexOf( '/', 1 );
									if( slash >= 0 )
									{
										rest = root.substring( slash + 1 );
										root = root.substring( 0, slash + 1 );
									}
									RootItem item = (RootItem)rootItems.get( root );
									if( item == null && isPropfind )
									{
										item = (RootItem)rootItems.get( Utilities.withTrailingSlash( root ) );
									}
									if( item != null && ( item.name.startsWith( "/" ) || item.name.startsWith( "content:" ) ) )
									{
										String base = item.name;
										String target = base.startsWith( "content:" ) && rest.length() > 0
												? base + "%2F" + Utilities.urlEncode( rest ).replaceAll( "/", "%2F" )
												: base + rest;
										if( target.endsWith( "/" ) || target.startsWith( "content:" ) && path.endsWith( "/" ) )
										{
											isFolder = true;
										}
										else if( isPropfind )
										{
											try
											{
												if( target.startsWith( "content:" ) )
												{
													ParcelFileDescriptor descriptor = app.getContentResolver()
															.openFileDescriptor( Uri.parse( target ), "r" );
													if( descriptor != null
															&& ( descriptor.getStatSize() >= 0L ? descriptor.getFileDescriptor() : null ) == null )
													{
														isFolder = true;
													}
													if( descriptor != null ) descriptor.close();
												}
												else if( new File( target ).isDirectory() )
												{
													isFolder = true;
												}
											}
											catch( Throwable ignored )
											{
											}
										}
									}
								}
								else
								{
									isFolder = true;
								}
								if( isFolder )
								{
									sendPropfindResponse( clientSocket, Utilities.cleanPath( path ), isPropfind, depthCheck, isHead, close );
									if( close ) return;
									oldBytes = readOrSkipBody( inputStream, contentLength, buffer, buffused );
									continue;
								}
							}

							/* The requested server path is no longer valid */
							if( this.oldQuickPath != null && path.startsWith( this.oldQuickPath ) )
							{
								sendReply( clientSocket, "410 Gone: The server path has changed, please use the new URL!", close );
							}
							else
							{
								int failures = failedLogins.containsKey( remote )
										? ((Integer)failedLogins.get( remote )).intValue() + 1 : 1;
								failedLogins.put( remote, failures );
								sendReply( clientSocket,
										!app.quickConnect && path.startsWith( quickPath )
										? "403 Forbidden: Quick connect has been disabled in the server settings!"
										: !app.permanentConnection && path.startsWith( PERMANENT_PATH )
										? "403 Forbidden: Permanent connections have been disabled in the server settings!"
										: "410 Gone: The server path has changed!", close );
							}
							if( close ) return;
							oldBytes = readOrSkipBody( inputStream, contentLength, buffer, buffused );
							continue;
						}
					}
					else
					{
						String root = path.substring( quickPath.length() + 1 );
						String rest = "";
						int slash = root.indexOf( '/', 1 );
						if( slash >= 0 )
						{
							rest = root.substring( slash + 1 );
							root = root.substring( 0, slash + 1 );
						}
						RootItem item = (RootItem)rootItems.get( root );
						if( item == null && isPropfind )
						{
							item = (RootItem)rootItems.get( Utilities.withTrailingSlash( root ) );
						}
						if( item != null && ( item.name.startsWith( "/" ) || item.name.startsWith( "content:" ) ) )
						{
							String base = item.name;
							localPath = base.startsWith( "content:" ) && rest.length() > 0
									? base + "%2F" + Utilities.urlEncode( rest ).replaceAll( "/", "%2F" )
									: base + rest;
							if( !localPath.endsWith( "/" ) && ( !localPath.startsWith( "content:" ) || !path.endsWith( "/" ) ) )
							{
								if( isPropfind )
								{
									if( sendPropFind( clientSocket, Utilities.cleanPath( path ), localPath, close ) == 1 )
									{
										serveEntry( clientSocket, Utilities.cleanPath( path ), localPath, paramP, isPropfind,
												paramS, depthCheck, isHead, close );
									}
									if( close ) return;
								}
								else
								{
									close = sendFileResponse( clientSocket, Utilities.cleanPath( path ), localPath, rangeMin, rangeMax, isHead, close );
								}
							}
							else
							{
								serveEntry( clientSocket, Utilities.cleanPath( path ), localPath, paramP, isPropfind,
										paramS, depthCheck, isHead, close );
							}
							if( !close )
							{
								oldBytes = readOrSkipBody( inputStream, contentLength, buffer, buffused );
								continue;
							}
						}
						else if( rootItems.get( root + "/" ) != null )
						{
							sendResponse( clientSocket, "302 Found", "Location: " + path + "/", close );
							if( close ) return;
							oldBytes = readOrSkipBody( inputStream, contentLength, buffer, buffused );
							continue;
						}
					}
					if( localPath == null )
					{
						sendReply( clientSocket, "403 Forbidden", close );
						if( close ) return;
						oldBytes = readOrSkipBody( inputStream, contentLength, buffer, buffused );
						continue;
					}
					inputStream.close();
					clientSocket.close();
					clientSocket = null;
					more = false;
				}
			}
		}
		catch( Throwable e )
		{
			String msg = e.getMessage();
			Throwable cause = e.getCause();
			for( int i = 0; i < 10; i++ )
			{
				if( cause != null && cause.getMessage() != null )
				{
					msg = msg + ", cause: " + cause.getMessage();
					cause = cause.getCause();
				}
			}
			sendErrorAndClose( clientSocket, "500 Internal server error: " + msg );
		}

		/* Make sure the socket is closed. If the socket is completely dead this doesn't do any harm */
		if( clientSocket != null )
		{
			try
			{
				if( clientSocket.isConnected() )
				{
					clientSocket.close();
				}
			}
			catch( Throwable t )
			{
			}
		}
	}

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
    /**
     * Parses a comma separated list of key=value pairs (values optionally quoted).
     * Returns null if the list is malformed.
     */
    private Hashtable parseHeaderParams(String headerString) {
        Hashtable pars = new Hashtable<>();
        // padding keeps the scan below inside the string
        String padded = headerString + "     0";
        int length = padded.length();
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
            while (i < n && !Utilities.isNameChar(padded.charAt(i))) {
                i++;
            }
            // The '=' search starts one past the key's first character, so a key always has at
            // least one character.
            int ind = i + 1;
            int ind2 = padded.indexOf('=', ind);
            // A key with no '=' after it invalidates the whole list, not just that pair.
            if (ind2 < 0) {
                return null;
            }
            int keyEnd;
            // Walks back from the '=' over non-name characters so they are trimmed off the end of
            // the key.
            for (keyEnd = ind2; keyEnd >= ind && !Utilities.isNameChar(padded.charAt(keyEnd)); keyEnd--) {
            }
            keyEnd++;
            String key = padded.substring(i, keyEnd);
            // Steps past the '=' and any spaces. The padding ends in a non-space character, so
            // this loop always stops inside the string.
            do {
                ind2++;
            } while (padded.charAt(ind2) == ' ');
            int valueEnd;
            String value;
            // A quoted value may hold commas and spaces. A missing closing quote makes the whole
            // list invalid.
            if (padded.charAt(ind2) == '"') {
                ind2++;
                valueEnd = padded.indexOf('"', ind2);
                if (valueEnd < 0) {
                    return null;
                }
                value = padded.substring(ind2, valueEnd);
                valueEnd++;
            } else {
                // An unquoted value ends at the first space or comma, whichever comes first. For
                // example, realm="files", nonce=abc yields realm→files and nonce→abc, with abc
                // ending at the padding space.
                valueEnd = padded.indexOf(' ', ind2);
                int commaPos = padded.indexOf(',', ind2);
                if (valueEnd > 0 && commaPos > 0 && commaPos < valueEnd) {
                    valueEnd = commaPos;
                }
                value = valueEnd < 0 ? padded.substring(ind2) : padded.substring(ind2, valueEnd);
            }
            // Only the first value seen for a key is kept; later duplicates are dropped.
            if (!pars.containsKey(key)) {
                pars.put(key, value);
            }
            // Anything between the value and the next comma is ignored. If no comma remains, the
            // scan reaches n and parsing ends.
            while (valueEnd < n && padded.charAt(valueEnd) != ',') {
                valueEnd++;
            }
            if (padded.charAt(valueEnd) != ',') {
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
    static String escapeAttribute(String s) {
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
    private void sendListing(Socket client, boolean nlstMode, boolean wdMode, int sortCriterium, boolean listEntries, boolean isHead, boolean isclose, String cdir) {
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
        String headerStart = new StringBuilder().append(status).append("\r\nDate: ").append(date).append("\r\nServer: PicoServer ")
                .append(this.serverName).append("\r\nLast-Modified: ").append(date)
                .append("\r\nCache-Control: no-cache\r\nExpires: Fri, 01 Jan 1990 00:00:00 GMT\r\nDAV: 1,2\r\nMS-Author-Via: DAV\r\nVary: Accept-Encoding\r\nContent-Type: text/")
                .append(nlstMode ? "plain" : wdMode ? "xml; charset=\"utf-8\"" : "html").toString();
        if (this.host != null) {
            headerStart = new StringBuilder().append(headerStart).append("\r\nHost: ").append(this.host).append(":").append(this.port).toString();
        }
        String header;
        // Chunked keep-alive is used only when the connection stays open and a body follows. HEAD
        // and close replies send Connection: close, and their body ends when the socket closes.
        if (!isclose && !isHead) {
            header = headerStart + "\r\nTransfer-Encoding: chunked\r\nConnection: Keep-Alive";
        } else {
            header = headerStart + "\r\nConnection: close";
        }
        log("Reply: " + header);
        // The header goes out before any entry is examined, so the status is fixed at 200 or 207
        // even if reading entries later fails. A failed header write is ignored.
        byte[] buf = Utilities.encodeString(header + "\r\n\r\n", "UTF-8");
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
        // Rows are gathered only when this is not a HEAD request and listEntries is set. Otherwise the
        // body holds just the opening markup and the closing tags.
        if (!isHead && listEntries) {
            while (en.hasMoreElements()) {
                String entry = (String) en.nextElement();
                if (entry.equals(textPath)) {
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
                    File folder = new File(Utilities.cleanPath(rootItem.name));
                    text = folder.exists() ? new TwoRowText(entry, true, 0L, folder.lastModified(), null, 0, 0)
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
                String compressedLink = "<a href=\"" + escapeAttribute(cdir) + "?z=1\">"
                        + this.app.getResourceString(R.string.downloadCompressedZip) + "</a>";
                String compressedUtf8Link = "<a href=\"" + escapeAttribute(cdir) + "?z=1&u=1\">utf-8 names</a>";
                String compressedNote = "(" + this.app.getResourceString(R.string.no_progress_bar) + ")";
                String compressedLinks;
                if (PluginService.isRightToLeft()) {
                    compressedLinks = "<span dir=\"rtl\">" + compressedLink + " | " + compressedUtf8Link;
                    compressedNote = compressedNote + "</span>";
                } else {
                    compressedLinks = compressedLink + " | " + compressedUtf8Link;
                }
                String withCompressedRow = reply + "<div class=\"name\"><img src=\"/img/zip.gif\" />" + compressedLinks + " " + compressedNote + "</div>";
                String uncompressedLink = "<a href=\"" + escapeAttribute(cdir) + "?z=0\">"
                        + this.app.getResourceString(R.string.downloadUncompressedZip) + "</a>";
                String uncompressedUtf8Link = "<a href=\"" + escapeAttribute(cdir) + "?z=0&u=1\">utf-8 names</a>";
                String uncompressedNote = "(" + this.app.getResourceString(R.string.with_progress_bar) + ")";
                String uncompressedLinks;
                if (PluginService.isRightToLeft()) {
                    uncompressedLinks = "<span dir=\"rtl\">" + uncompressedLink + "|" + uncompressedUtf8Link;
                    uncompressedNote = uncompressedNote + "</span>";
                } else {
                    uncompressedLinks = uncompressedLink + " | " + uncompressedUtf8Link;
                }
                reply = new StringBuilder().append(withCompressedRow + "<div class=\"name\"><img src=\"/img/zip.gif\" />" + uncompressedLinks + " " + uncompressedNote
                        + "</div><br />").append(buildSortLinks(cdir, sortCriterium)).append("<br />").toString() + "<div class=\"container\">";
            }
            for (int i = 0; i < itemlist.size(); i++) {
                TwoRowText item = itemlist.get(i);
                String name = item.getName();
                String img;
                String sizeText;
                // isEnabled() marks folders here, since it was filled from isDirectory() or a
                // trailing slash.
                if (!item.isEnabled()) {
                    img = name.toLowerCase().endsWith(".zip") ? "zip.gif" : "file.gif";
                    long ssize = item.getSize();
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
                            sizeText = sb.append(unit).toString();
                        } else {
                            sizeText = "" + ssize;
                        }
                    } else {
                        sizeText = "";
                    }
                } else {
                    sizeText = !nlstMode && !wdMode ? "&lt;dir&gt;" : "";
                    img = "folder.gif";
                }
                // The date holds the last-modified time in milliseconds, or 0 when it is
                // unknown.
                long ttime = item.getDate();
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
                    StringBuilder entryBuilder;
                    String tail;
                    if (item.isEnabled()) {
                        entryBuilder = new StringBuilder().append(entryXml
                                + "<D:resourcetype><D:collection/></D:resourcetype><D:iscollection b:dt=\"boolean\">1</D:iscollection>\r\n");
                        tail = buildLockDiscovery(name);
                    } else {
                        entryBuilder = new StringBuilder();
                        entryBuilder.append(entryXml);
                        entryBuilder.append("<D:getcontentlength>");
                        entryBuilder.append(sizeText);
                        entryBuilder.append("</D:getcontentlength>\r\n<D:getcontenttype>");
                        entryBuilder.append(Utilities.getMimeType(name));
                        tail = "</D:getcontenttype>\r\n<D:resourcetype/><D:iscollection b:dt=\"boolean\">0</D:iscollection>\r\n";
                    }
                    reply = entryBuilder.append(tail).toString()
                            + "<D:supportedlock><D:lockentry><D:lockscope><D:exclusive/></D:lockscope><D:locktype><D:write/></D:locktype></D:lockentry></D:supportedlock>\r\n</D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>\r\n";
                } else if (nlstMode) {
                    // A plain text row is the name, a tab, the size, a tab, the raw millisecond
                    // time, and CRLF. Folders and missing files get an empty size field.
                    reply = reply + name + "\t" + sizeText + "\t" + ttime + "\r\n";
                } else {
                    // A time of 0 leaves the time column blank instead of printing an epoch date.
                    String timeText = ttime > 0L ? formatLocalDate(item.getDate()) : "";
                    String withLink = reply + "<div class=\"name2\"><img src=\"/img/" + img + "\" /><a href=\"" + Utilities.urlEncode(name);
                    // A sortCriterium of 1 adds no ?s parameter; any other order is carried into
                    // folder links so subfolders keep it.
                    if (item.isEnabled() && sortCriterium != 1) {
                        withLink = withLink + "?s=" + sortCriterium;
                    }
                    String withSize = new StringBuilder().append(withLink).append("\">").append(Utilities.escapeXml(name)).append("</a></div>\r\n").toString()
                            + "<div class=\"name\"><span class=\"size\">" + sizeText + "</span>";
                    reply = withSize + "<span class=\"time\">" + timeText + "</span></div>\r\n";
                }
                // send the collected output every 32 entries
                if ((i & 31) == 31) {
                    // The test fires at i = 31, 63, 95 and so on, and reply is reset after each
                    // send so the buffered text stays bounded. In chunked mode an empty buffer is
                    // skipped, because a zero-length chunk would end the transfer early. A write
                    // failure stops the loop, but the closing markup is still attempted.
                    try {
                        byte[] part = Utilities.encodeString(reply, "UTF-8");
                        if (!isclose) {
                            if (part.length > 0) {
                                writeChunk(os, part);
                            }
                        } else {
                            os.write(part);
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
            byte[] rest = Utilities.encodeString(reply, "UTF-8");
            try {
                if (!isclose) {
                    // If the remaining text is empty, this write is itself the zero-length
                    // terminating chunk. The separate terminator is therefore sent only after real
                    // data, which avoids a second empty chunk.
                    writeChunk(os, rest);
                    if (rest.length > 0) {
                        // empty chunk terminates the chunked transfer
                        writeChunk(os, "".getBytes());
                    }
                } else {
                    os.write(rest);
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

/*
 * Serves one folder over HTTP in one of three forms: a tab-separated text list, a WebDAV
 * multistatus document, or an HTML page that can carry an upload form and script. serveEntry first
 * resolves the path, through AndroidLDataWriter for content: paths on SDK 21 and up or through
 * java.io.File otherwise, and answers 404 when no folder is found. It then writes the status line
 * and headers, a prologue, the sorted entries in batches and the closing markup. The fields
 * writeAllowed, deleteAllowed, calendar, sdkVersion and serverName shape every reply and must
 * be set before a request is served.
 */
    // Sends a folder listing as plain text, as a WebDAV multistatus reply or as an HTML page
    private void serveEntry(Socket socket, String requestPath, String src, boolean raw, boolean dav, int sortOrder, boolean listEntries, boolean head, boolean close) {
        // On a GET at most one of contentItems and dirFilesArray gets filled, contentItems for
        // content paths and dirFilesArray for file paths; the entry loops further down use
        // whichever one is non-null.
        List<PluginItem> contentItems = null; //LDATA
        File[] dirFilesArray = null;
        long lastmod=0;
        boolean isContent = src.startsWith("content:");
        if (listEntries) {
            // For WebDAV the folder's own item is also fetched, because only its modified time
            // feeds the multistatus prologue.
            if (isContent && sdkVersion>=21) {
                contentItems=AndroidLDataWriter.listItems(app, app.getContentResolver(), src);
                if (dav) {
                    PluginItem ci = AndroidLDataWriter.getItem(app, app.getContentResolver(), src);
                    if (ci!=null) lastmod=ci.modifiedTime;
                }
            } else { //regular file
                File folder = new File(Utilities.toFilePath(src));
                if (folder.exists() && folder.isDirectory()) {
                    // listFiles can return null for an unreadable folder and a throw is swallowed,
                    // so in both cases the array stays null and the 404 below is sent.
                    try {dirFilesArray = folder.listFiles();} catch (Throwable t) {}
                    try {lastmod=folder.lastModified();} catch (Throwable t) {lastmod=0;}
                }
            }
            // Reached with both sources null when the path is missing, is not a folder, or could
            // not be listed.
            if (dirFilesArray==null && contentItems==null) {
                sendResponse(socket, "404 Not Found", null, close);
                return;
            }
        } else {
            // Without listEntries only existence is checked and no entries are collected, so both loops
            // below are skipped and the reply holds just the prologue and closing markup.
            boolean found;
            if (isContent && sdkVersion>=21) {
                found=AndroidLDataWriter.listItems(app, app.getContentResolver(), src)!=null;
                if (dav) {
                    PluginItem ci = AndroidLDataWriter.getItem(app, app.getContentResolver(), src);
                    if (ci!=null) lastmod=ci.modifiedTime;
                }
            } else { //regular file
                File folder = new File(Utilities.toFilePath(src));
                found=folder.exists() && folder.isDirectory();
                try {lastmod=folder.lastModified();} catch (Throwable t) {lastmod=0;}
            }
            if (!found) {
                sendResponse(socket, "404 Not Found", null, close);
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
                "<D:response><D:href>" + Utilities.urlEncode(Utilities.withTrailingSlash(requestPath)) + "</D:href><D:propstat><D:status>HTTP/1.1 200 OK</D:status><D:prop>\r\n"+
                "<D:getcontenttype>httpd/unix-directory</D:getcontenttype>\r\n<D:resourcetype><D:collection/></D:resourcetype>\r\n" +buildLockDiscovery(requestPath)+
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
    		    "<title>"+sSource+' '+sModel+": "+Utilities.escapeXml(requestPath)+"</title><style>\r\n"+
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
            if (writeAllowed) {c=c+(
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
      				(deleteAllowed?"  if (up.overwrite.checked==1) request.setRequestHeader('WiFi-Overwrite-Allowed','true');\r\n":"")+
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
        	c=c+"</head><body>\r\n<h2>"+app.getString(R.string.files_on)+' '+sModel+": "+Utilities.escapeXml(requestPath)+" <a href=\"../"+(sortOrder!=1?("?s="+sortOrder):"")+"\">..</a></h2>";
        }
        else c="";
        if (writeAllowed && !raw && !dav) //no upload form in raw or WebDAV replies
            c=c+
                "<form name='up' method='post' enctype='multipart/form-data' action='upload.php'>\r\n"+
                "<div class='name2'>\r\n<label for='lbl'>"+app.getString(R.string.label_upload_file)+"</label>\r\n"+
                "<input name='file' id='filepicker' type='file' />\r\n"+
                "</div>\r\n"+
                "<div class='name2'>\r\n"+
                "<input type='submit' id='submitButton' value='"+app.getResourceString(R.string.button_upload)+"' onclick='return upload();' /> "+
                "| <input type='submit' id='abortButton' onclick='return AbortRequest ();' disabled='disabled' value='"+app.getResourceString(R.string.button_cancel)+"' /><br />\r\n"+
                (deleteAllowed?("<span id='overwriteSpan' style='display: none;'>"+
                    "<input type='checkbox' checked='true' name='overwrite' id='overwrite' value='overwrite'>"+app.getResourceString(R.string.overwriteExistingFilesCheckbox)+"</input><br /></span>\r\n"):"")+
                "<span id='results'>"+app.getResourceString(R.string.enableJavascript)+"</span><progress id='progr' value='0' max='100'></progress>\r\n"+
                "</div>\r\n"+
                "</form>\r\n";
            
 		// Date and Last-Modified both carry the calendar time rather than the folder's own
 		// modified time.
 		String s = Utilities.formatHttpDate(calendar.getTime());
        // The content type follows the mode: text/plain for raw, UTF-8 XML for WebDAV, and HTML
        // otherwise.
        str+="\r\nDate: "+s+"\r\nServer: PicoServer "+serverName+"\r\nLast-Modified: "+s+
            "\r\nCache-Control: no-cache\r\nExpires: Fri, 01 Jan 1990 00:00:00 GMT\r\nDAV: 1,2"+
            "\r\nMS-Author-Via: DAV\r\nVary: Accept-Encoding\r\nContent-Type: text/"+(raw?"plain":(dav?"xml; charset=\"utf-8\"":"html"));
        // chunked keep-alive reply unless the connection is closed afterwards or only the headers are sent
        if (!close && !head) str+="\r\nTransfer-Encoding: chunked\r\nConnection: Keep-Alive";
        else str+="\r\nConnection: close";
		log("Reply: "+str);
	    // The blank line ending the headers is appended here; writeFailed stays true if the write
	    // or flush throws, which skips the prologue and all entry collection.
	    final byte[] headerBytes = Utilities.encodeString(str+"\r\n\r\n", "UTF-8");
        boolean writeFailed=true;
        try {
            out.write(headerBytes);
            out.flush();
            writeFailed=false;
       	} catch (Throwable t) {}	       	 
        // HEAD stops after the headers; the connection is closed here only when close is
        // set, otherwise the socket is left open for the caller.
        if (head) {
            if (close) {
	            if (out!=null) {try {out.close();} catch (Throwable t) {}}
                try {socket.close();} catch (Throwable t) {}
            }
            return;
        }
        // The prologue is empty for raw listings, so nothing goes out then; with close
        // false it is sent as a chunk to match the chunked header, otherwise as plain bytes.
        if (!writeFailed && c.length()>0) {
            try {
                byte[] body=Utilities.encodeString(c, "UTF-8");
                if (!close) writeChunk(out, body);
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
                            if (!close) writeChunk(out, " ".getBytes());
                            else out.write(32);
                        } else {
                            byte[] filler=Utilities.encodeString("\t\t\r\n", "UTF-8");
                            if (!close) writeChunk(out, filler);
                            else out.write(filler);
                        }
                        out.flush();
                        tms=now;
                    } catch (Throwable t) {break;}
                }
            }
        } else if (contentItems!=null) {
            // Same collection as above for content paths, using the name, size, time and folder
            // flag that AndroidLDataWriter reported.
            for (int i=0;i<contentItems.size() && !writeFailed;i++) {
                PluginItem ci=contentItems.get(i);
                s2=ci.name;
                if (!ci.isDirectory) currentItem=new TwoRowText(s2, false, ci.size, ci.modifiedTime, null, 0, 0);
                else currentItem=new TwoRowText(s2, true, 0, ci.modifiedTime, null, 0, 0);
                fileList.add(currentItem);
                long now=System.currentTimeMillis();
                // keep the client waiting while a long folder is read
                if (Math.abs(now-tms)>2000) {
                    try {
                        if (!raw) {
                            if (!close) writeChunk(out, " ".getBytes());
                            else out.write(32);
                        } else {
                            byte[] filler=Utilities.encodeString("\t\t\r\n", "UTF-8");
                            if (!close) writeChunk(out, filler);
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
            c=buildSortLinks(requestPath, sortOrder)+"<br />"+"<div class=\"container\">";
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
			    long size=currentItem.getSize();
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
	        // The entry's time in milliseconds is kept in its date.
	        long time=currentItem.getDate();
	        String entry;
	        if (dav) {
	            String mod_t=null;
	            // A formatting failure leaves mod_t null, and the entry then simply omits its
	            // modified-time elements.
	            try {mod_t=Utilities.formatHttpDate(new Date(time));} catch (Throwable t) {}
	            entry="<D:response><D:href>" + Utilities.urlEncode(Utilities.withTrailingSlash(requestPath) + s) + 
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
	                buildLockDiscovery(Utilities.withTrailingSlash(requestPath) + s)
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
                    if (!close) writeChunk(out, part);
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
                if (!close) writeChunk(out, rest);
                else out.write(rest);
            } catch (Throwable t) {}
		}
		// An empty chunk is passed last because a zero-length chunk is what ends a chunked HTTP
		// body.
		if (!close) {
            try {writeChunk(out, "".getBytes());}
            catch (Throwable t) {}
        }
        if (out!=null) {
            try{out.flush();}catch(Throwable e){}
        }
		// With close set the stream and socket are closed here; otherwise both stay open
		// after the final flush.
		if (close) {
            if (out!=null) {
                try{out.close();}catch(Throwable e){}
            }
            try {socket.close();} catch (Throwable t) {}
        }		
	}

/*
 * Runs a small HTTP and WebDAV server on a TCP port, building every response by hand as
 * CRLF-joined header text written straight to the client socket. The constructor chooses and binds
 * the port, then starts a daemon thread running AcceptLoop, which receives this instance.
 * sendFileResponse streams in-memory text, content URIs, assets or plain files with byte-range
 * support. sendPropfindResponse answers directory property requests as an XML multistatus or as
 * plain text. uniquePath publishes items into the shared rootItems table under names that do not
 * collide, and log mirrors messages to logcat and, when present, to a log file.
 */
    /**
     * sendFileResponse
     * Sources handled:
     * 1. content:* or plain files or assets:*
     * 2. text held in memory (textPath) or a file read by random access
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
            if(uri.equals(textPath)) {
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
                       lastmod = sizeItem.modifiedTime;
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
                 // directory and is redirected like the case above; anything else is read as a
                 // stream.
                 if(in==null) {
                     // no stream: check whether the uri is a directory
                     try {
                        RootItem browseRoot=new RootItem();
                        String resolvedPath = Utilities.resolveUri(app, Uri.parse(filePath), browseRoot);
                        if (resolvedPath != null)
                        {
                            if (resolvedPath.endsWith("/")) {
                                if(pfd!=null) try { pfd.close(); } catch(Throwable t) {}
                                sendResponse(s, "302 Found", "Location: "+uri+"/", closeSocket);
                                return closeSocket;
                            }
                        }
                        in=cr.openInputStream(Uri.parse(filePath));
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

           // Clamps the range end to the last byte of a known length. For example, with length
           // 1000 and end 5000, end becomes 999.
           if(end>=0 && length>=0 && end>=length) {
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
               replyLine="HTTP/1.1 206 Partial Content"+"\r\nContent-Range: bytes "+start+"-"+end+"/"+(length>=0 ? String.valueOf(length) : "*");
               length=partialLength;
           } else {
               replyLine="HTTP/1.1 200 OK";
           }

           replyLine+="\r\nServer: PicoServer "+serverName;

           // files below a subdirectory are sent as attachments; the text at /*txt is shown
           if (!filePath.startsWith("assets:") && uri.indexOf('/', 1) > 0) {
               replyLine+="\r\nContent-disposition: attachment";
           }

            if(uri.equals(textPath)) {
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
                d.setTime(d.getTime()+ONE_HOUR_MS);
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
                       // A known length, the partial length after a range, ends the copy;
                       // otherwise it runs to the end of the stream.
                       int bytesRead;
                       while((bytesRead=in.read(buf, 0, (length>=0 && length<buf.length) ? (int) length : buf.length))>0) {
                           out.write(buf, 0, bytesRead);
                           if(length>=0) length=length-bytesRead;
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
        String replyLine=(wantsXml ? "HTTP/1.1 207 Multi-Status": "HTTP/1.1 200 OK")+"\r\nDate: "+timeStamp+"\r\nServer: PicoServer "+serverName+"\r\nLast-Modified: "+timeStamp+"\r\nCache-Control: no-cache"+"\r\nExpires: Fri, 01 Jan 1990 00:00:00 GMT"+"\r\nDAV: 1,2"+"\r\nMS-Author-Via: DAV"+"\r\nVary: Accept-Encoding"+"\r\nContent-Type: text/"+(wantsXml ? "xml; charset=\"utf-8\"": "plain");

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

        String modifiedText=null;

        content="";
        if(changeUrl) {
            // The pseudo-entry's timestamp is the calendar's time. It is formatted as an HTTP date
            // for XML and sent as raw milliseconds for plain text.
            long ts=calendar.getTime().getTime();

            if(wantsXml) {
                try {
                    modifiedText=Utilities.formatHttpDate(new Date(ts));
                } catch(Throwable t1) {
                    modifiedText=null;
                }

                content+="<D:response><D:href>"+Utilities.escapeXml(Utilities.withTrailingSlash(path)+"The URL has changed, please update the configuration!")+"</D:href>\r\n"+"<D:propstat><D:prop><ns666:Win32FileAttributes>0</ns666:Win32FileAttributes>\r\n";      
            
                if(modifiedText!=null)
                    content+="<D:getlastmodified>"+modifiedText+"</D:getlastmodified>\r\n";
              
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
            if(logFilePath==null) { 
                logFilePath=Utilities.withTrailingSlash(Environment.getExternalStorageDirectory().getAbsolutePath())+"wifipluginlog.txt";
                File f=new File(logFilePath);
                if(f.exists() && f.isFile()) { // log file exists, so write to it.
                    logToFile=true;
                }
            }

            if(!logToFile) {
                return;
            }
            RandomBufferedFileOutputStream logFile=null;
            try{
                // The file is reopened for every line and positioned at its end, so each write
                // appends. Any failure is ignored after closing the file.
                logFile= new RandomBufferedFileOutputStream(logFilePath, false);
                logFile.seek(logFile.length());
                Date d=new Date(System.currentTimeMillis());
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                txt=sdf.format(d)+" "+txt+"\n";
                logFile.write(txt.getBytes());
                logFile.close();
            } catch(Throwable e2) {
                if(logFile!=null)
                    try { logFile.close(); } catch(Throwable e3) {}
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
          this.serverName = pi.versionName;
       } catch (Throwable t)
       {
          this.serverName = "1.0";
       }

       calendar=Calendar.getInstance();
       noWifiCount=random.nextInt();
       if (this.port <= 0)
       {
          ServerSocket test = null;
          for(this.port = app.serverPort; this.port < app.serverPort + 128; this.port = this.port + 1)
          {
             try {
                test = new ServerSocket(this.port);
             } catch(Throwable t)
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
     * Returns REALM_OVERRIDE if it is set. Otherwise it returns the realm stored in the "users"
     * preferences under "$$realm$$", creating and storing it on first use. A created realm is
     * REALM_PREFIX followed by the first 16 hex characters of an MD5 of a random UUID, so it stays
     * the same across restarts. commit writes the preference synchronously.
     */
    public static String getRealm(TcApplication app) {
        String realm = REALM_OVERRIDE;
        if (realm.length() == 0)
        {
           SharedPreferences sp=app.getSharedPreferences("users", Context.MODE_PRIVATE);
           realm=sp.getString(REALM_MARKER, "");
           if (realm.length() == 0)
           {
              realm=REALM_PREFIX+md5Hex(UUID.randomUUID().toString()).substring(0, 16);
              SharedPreferences.Editor editor=sp.edit();
              editor.putString(REALM_MARKER, realm);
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
            Date dateTime = new Date(date);
            java.text.DateFormat fmt = app.getDateFormat();
            String ds = fmt.format(dateTime);
            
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
            String t = fmt.format(dateTime);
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

    final void serveConnection(Socket socket) {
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
        int streamBytesRead = 0;
        byte body[] = new byte[(int) requestContentLength];
        int read = 0;
        int error = 0;
        if (header != null) {
            read = (int) Math.min(requestContentLength, header.length);
            if (read > 0) {
                System.arraycopy(header, 0, body, 0, read);
            }
        }
        while (read < requestContentLength) {
            try {
                int count = inputStream.read(body, read, (int) requestContentLength - read);
                if (count > 0) {
                    read += count;
                    streamBytesRead += count;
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
            parser.setInput(new ByteArrayInputStream(body), "UTF-8");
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
                            owner = Utilities.escapeXml(parser.getText());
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
        return streamBytesRead; //bytes read from the stream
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

    private boolean receiveUpload(Socket s, InputStream inputStream, byte[] header, File file, String absPath, String fileName, long realContentLength, String boundary, final boolean force, boolean replace, boolean expectContinue, boolean close) {
        boolean failed = false;
        boolean writeFailed = false;
        running = true;
        byte[] data = new byte[32 * 1024];

        OutputStream outputStream = null;
        RandomAccessFile randomFile = null;
        String fullPath = absPath;
        ParcelFileDescriptor pfd = null;
        String destPath = null;

        ContentResolver cr = null;
        int extraBufLen = 0;

        if (boundary != null) {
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

            realContentLength -= (boundary.length() + 8);
            int len = 0;
            if (header != null) {
                len = (int) Math.min(realContentLength, header.length);
                if (header.length > realContentLength)
                {
                    extraBufLen = header.length - (int)realContentLength;
                }
                System.arraycopy(header, 0, data, 0, len);
                realContentLength -= len;
            }

            // read enough of the body to get the headers of the multipart section
            while (len < 4096) {
                int count = 4096;
                if (realContentLength <= 4096L)
                    count = (int) realContentLength;
                try {
                    count = inputStream.read(data, len, count);
                } catch (Throwable t1) {
                    failed = true;
                    break;
                }
                if (count > 0) {
                    len += count;
                    realContentLength -= count;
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
            InputStream is = MediaFileFunctions.openInputStreamForUri(app, fullPath);
            if (is == null || deleteAllowed) {
                if (sdk >= 30) {
                    String parent = Utilities.getVolumeId(fullPath);
                    if (parent != null) {
                        // write to a temporary document first, it is moved to the target afterwards
                        destPath = createTempDocument(app, parent, Utilities.decodeUrl(Utilities.substringAfterLast(fullPath, "%2F")));
                        if (destPath == null) {
                            try {
                                is.close();
                            } catch (Throwable ignored) {
                            }

                            sendLockResponse(s, "410 Creation failed", null, close, "Temp file creation failed!");
                            return true;
                        }
                        outputStream = MediaFileFunctions.openOutputStreamForUri(app, destPath, "w");
                    }
                }
            }
            if (is != null) {
                try {
                    if (!deleteAllowed && is.available() > 1) {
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
                    outputStream = MediaFileFunctions.openOutputStreamForUri(app, fullPath, "wt");
            }
            if (outputStream == null) {
                int pos = fullPath.lastIndexOf("%2F");
                if (pos > 0) {
                    String name = Utilities.decodeUrl(fullPath.substring(pos + 3));
                    fullPath = fullPath.substring(0, pos);
                    outputStream = AndroidLDataWriter.createOutputStream(cr, Uri.parse(fullPath), name, null);
                }
            }
        }
        else
        {
            try {
                randomFile = new RandomAccessFile(file, "rw");
                randomFile.setLength(0);
            } catch (Throwable ignored) {
                randomFile = null;
            }

            if (randomFile == null && sdkVersion >= 21) {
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
                            outputStream = new BufferedOutputStream(new FileOutputStream(pfd.getFileDescriptor()));
                        } catch (Throwable ignored) {
                            try {
                                pfd.close();
                            } catch (Throwable ignored2) {
                            }
                            pfd = null;
                        }
                    }
                }
            } else if (randomFile == null && sdkVersion >= 11 && app.isStoragePath(fullPath)) {
                outputStream = MediaFileFunctions.openOutputStreamForPath(app, fullPath);
            }
        }

        if (outputStream == null && randomFile == null) {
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
            int buffered = 0;
            if (header != null) {
                System.arraycopy(header, 0, data, 0, header.length);
                buffered = header.length;
            }
            int bufferPos = 0;
            while (true) {
                // hexadecimal chunk size, terminated by a line feed
                int chunk = 0;
                while (true) {
                    int bt;
                    if (bufferPos < buffered) {
                        bt = data[bufferPos++];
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
                if (bufferPos < buffered && chunk > 0) {
                    //copy as much as we can
                    int cp = buffered - bufferPos;
                    try {
                        //write out data
                        cp = Math.min(chunk, cp);
                        if (randomFile != null)
                            randomFile.write(header, bufferPos, cp);
                        else
                            outputStream.write(header, bufferPos, cp);
                        bufferPos += cp;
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
                            if (randomFile != null)
                                randomFile.write(data, 0, cp);
                            else
                                outputStream.write(data, 0, cp);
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
                            if (bufferPos < buffered)
                                bt = data[bufferPos++];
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
                        } catch (Throwable ex) {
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
                    int cp = (int) Math.min(realContentLength, header.length);
                    if (randomFile != null)
                        randomFile.write(header, 0, cp);
                    else
                        outputStream.write(header, 0, cp);
                    realContentLength -= cp;
                } catch (Throwable t) {
                    writeFailed = true;
                }
            }

            while (!writeFailed && running && (realContentLength > 0 || realContentLength == -1)) {
                int cp = (realContentLength > 0x8000) ? 0x8000 : (int) realContentLength;
                try {
                    cp = inputStream.read(data, 0, cp);
                } catch (Throwable ex) {
                    failed = true;
                    break;
                }
                if (cp > 0) {
                    try {
                        //write out data
                        if (randomFile != null)
                            randomFile.write(data, 0, cp);
                        else
                            outputStream.write(data, 0, cp);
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
        if (boundary != null) {
            int cp = boundary.length() + 8;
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


        if (outputStream != null) {
            try {
                outputStream.flush();
            }
            catch (Throwable ex)
            {}
        }

        try {
            if (randomFile != null)
                randomFile.close();
            if (outputStream != null)
                outputStream.close();
        } catch (Throwable t) {
        }

        if (pfd != null)
        {
            try {pfd.close();} catch (Throwable ignored) {}
        }

        if (destPath != null) {
            if (!writeFailed && !failed && realContentLength <= 0) {
                if (!moveDocument(cr, destPath, fullPath, true))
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
		// size holds the size in bytes and modified the modification time in milliseconds.
		// A value of -1 means unknown and suppresses the matching XML properties below.
		long size = 0, modified = 0;
		String lmstring = null;
		try {
			// A content: URI is first resolved through AndroidLDataWriter. If no item is found,
			// the size comes from opening a read descriptor, and a negative stat size or a missing
			// descriptor is treated as a directory.
			if (fspath.startsWith("content:")) {
				PluginItem item = AndroidLDataWriter.getItem(app, app.getContentResolver(), fspath);
				if (item != null) {
					if (item.isDirectory)
						return 1;
					size = item.size;
					modified = item.modifiedTime;
				} else {
					ParcelFileDescriptor parcelFD = app.getContentResolver().openFileDescriptor(Uri.parse(fspath), "r");
					size = -1;
					if (parcelFD != null) {
						size = parcelFD.getStatSize();
						FileDescriptor fd = size >= 0 ? parcelFD.getFileDescriptor() : null;
						parcelFD.close();
						if (fd == null)
							return 1;
					}
					modified = -1;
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
				size = file.length();
				modified = file.lastModified();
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
		if (modified > 0) {
			try {
				lmstring = Utilities.formatHttpDate(new Date(modified));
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
			// the size is known. For example, a content URI whose size lookup failed (size = -1)
			// gets only href, attributes, lock info and possibly the dates.
			if (size >= 0) {

				rstring = rstring + "<D:getcontentlength>" + size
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
					+ "\r\nServer: PicoServer " + serverName + "\r\nLast-Modified: " + current_date + "\r\nCache-Control: no-cache" + "\r\nExpires: Fri, 01 Jan 1990 00:00:00 GMT" +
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
		// Without a length, a close reply ends by closing the connection.
		if (close) {
			try {
				os.close();
			} catch (Throwable t) {
			}
			try {
				sClient.close();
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
			d.setTime(d.getTime() + ONE_HOUR_MS );

			String date = Utilities.formatHttpDate(d);
			String expire = Utilities.formatHttpDate(d);

			rstring += "\r\nDate: " + date + "\r\nServer: PicoServer " + serverName + "\r\nCache-Control: max-age=3600" +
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
			response += "\r\nServer: PicoServer " + serverName;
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
	private void sendZipArchive(Socket sClient, boolean raw,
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
				+ "\r\nServer: PicoServer " + serverName + "\r\nLast-Modified: " + current_date 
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
			zf.closeArchive();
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
		zf.closeArchive();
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
	private String createLock(String path, String user, String owner)
	{
		path = Utilities.cleanPath(path);
		UUID token = UUID.randomUUID();
		PicoClientContext context = new PicoClientContext(this);
		context.path = user;
		context.query = owner;
		context.body = token.toString();
		locks.put(path, context);
		return token.toString();
	}

	/**
	 * Sets authResetCounter to one more than connectionCounter. Both fields are static, so
	 * this affects every PicoServer instance.
	 */
	public static void advanceEpoch() {
		authResetCounter = connectionCounter + 1;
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
	private void handleUnlock(Socket sClient, String path, String authToken,
			String user, boolean close) {
		// The lock is looked up with the same Utilities.cleanPath that createLock applies.
		// Unlocking succeeds only if a lock exists under that key and both its stored user (kept in
		// path) and its token (kept in body) match exactly; the lock is then removed and 204 is sent.
		String lockPath = Utilities.cleanPath(path);

		PicoClientContext context = (PicoClientContext) locks.get(lockPath);
		if ((context == null) || (!context.path.equals(user))
				|| (!context.body.equals(authToken))) {
			sendResponse(sClient, "404 Lock not found", null, close);
			return;
		}

		locks.remove(lockPath);
		sendResponse(sClient, "204 No Content", null, close);
	}

	/**
	 * Fields are checked in this order: nonce, username (the stored user must exist), realm
	 * against getRealm, uri equal to the request URI, nc, cnonce and response. Each missing or
	 * wrong field returns its own code before any hashing is done.
	 */
	private int checkDigestAuth(String reqauth, String requestType, String requestUri, String connectionUser) {

		Hashtable table = parseHeaderParams(reqauth);

		String p = (String) table.get("nonce");
		String nonce_id = p;
		if (p == null)
			return 1; //AUTH_NO_NONCE;

		p = (String) table.get("username");
		if (p == null)
			return 3; //AUTH_NO_USERNAME;
		String storedDigest = getStoredDigest(p);
		if (storedDigest == null) // no such user
			return AUTH_UNKNOWN_USER;

		p = (String) table.get("realm");
		if (p == null || !(p.equals(getRealm(app))))
			return 5; // realm missing or wrong

		p = (String) table.get("uri");
		if (p == null)
			return 6; //AUTH_NO_URI;

		String originalUri = p;
		if (!originalUri.equals(requestUri))
			return AUTH_URI_MISMATCH;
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
		ha1 = storedDigest;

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
			return AUTH_WRONG_PASSWORD;
		}

		// check stale nonce

		DigestNonce nonce = (DigestNonce) sessions.get(nonce_id);
		// A correct hash with an unknown nonce, for example one already removed by expireNonces,
		// returns AUTH_STALE_CONNECTION rather than a failure.
		if (nonce == null)
			return AUTH_STALE_CONNECTION;

		// check if we're in the same connection
		if (!nonce.clientId.equals(connectionUser))
			return AUTH_IP_CHANGED;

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
				String dirName = "temp" + Utilities.hexByte(bytes[0]) + Utilities.hexByte(bytes[1]);
				rootUrl = AndroidLDataWriter.documentsTreePrefix + externalId + "%3AAndroid%2Fdata%2Fcom.dravero.tcplugins.wifitransfer" + "/document/" + externalId + "%3AAndroid%2Fdata%2Fcom.dravero.tcplugins.wifitransfer";
				parentDocumentUri = rootUrl;
				newDocumentUri = rootUrl + "%2F" + dirName;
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
					Uri uri = DocumentsContract.createDocument(cr, Uri.parse(parentDocumentUri), "vnd.android.document/directory", dirName);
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
			int expiry = ONE_HOUR_MS; // 1 hour expire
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

/*
 * Holds the state and helpers of a small HTTP/WebDAV file server on Android: the table of shared
 * root folders, WebDAV locks, sessions, the listening socket and the run, pause and write flags.
 * Request handling reads the header and any following body bytes into a shared buffer; readFully,
 * readOrSkipBody and parsePropPatch take that buffer plus its filled length and consume, skip or
 * parse the body. Writes to protected storage go through the Storage Access Framework:
 * ensureWritable obtains a tree URI by prompting the user and polling flags on the application
 * object. moveDocument and deleteDocumentPath work on document URIs that use "%2F" as the path
 * separator. stopServer, setRunning and detachRoots clear the flag that makes ensureWritable stop
 * prompting.
 */
    /**
     * Returns a fixed style block with CRLF line endings; the #progr element starts hidden.
     */
    private String buildStyleSheet()
    {
        String css =
                "<style>\r\n" +
                        "body {background-color:#fff; color:#000;}\r\n" +
                        "h1 {font-size:1.2em; font-weight:bold; margin-bottom:1em;}\r\n" +
                        "h2 {font-size:1.1em; font-weight:bold; margin-bottom:1em;}\r\n" +
                        "p,li,a {font-size:1em; font-weight:normal;}\r\n" +
                        ".container {\r\n    max-height: 200px;\r\n    }\r\n" +
                        ".name, .size, .time {\r\n    padding-right: 25px;\r\n    }\r\n" +
                        ".tools {\r\n    float: right;\r\n    background-color:#eee;\r\n    }\r\n" +
                        ".name2 {\r\n    padding-right: 25px;\r\n    background-color:#eee;\r\n    }\r\n" +
                        ".size {\r\n    padding-left: 32px;\r\n    min-width: 100px;\r\n    display: inline-block;\r\n    text-align: left;\r\n    vertical-align:top;\r\n    }\r\n" +
                        ".time {\r\n    padding-left: 25px;\r\n    min-width: 100px;\r\n    display: inline-block;\r\n    text-align: left;\r\n    vertical-align:top;\r\n    }\r\n" +
                        ".name p, .name2 p, .time p, .size p {\r\n    margin: 1px 1px;\r\n    }\r\n" +
                        "img {\r\n    vertical-align:middle;\r\n    }\r\n" +
                        "a   {\r\n    vertical-align:middle;\r\n    }\r\n" +
                        "#progr {\r\n\t  display: none;\r\n\t}\r\n</style>\r\n";
        return css;
    }
    /**
     * Looks the key up in the private "users" preferences (mode 0); returns null when no entry
     * exists.
     */
    private String getStoredDigest(String userName)
    {
        SharedPreferences preferences = app.getSharedPreferences("users", Context.MODE_PRIVATE);
        return (preferences.getString(userName, null));
    }

    /**
     * Builds a WebDAV lockdiscovery element from the nearest locked ancestor. The path is
     * normalized, looked up, and on a miss cut at its last slash and tried again. Example: a lock
     * on "/a" and a request for "/a/b/c" tries "/a/b/c", then "/a/b", then finds "/a". An empty
     * lock table returns "" at once.
     */
    private String buildLockDiscovery(String path)
    {
        if (locks.isEmpty())
            return "";
        String lockPath = Utilities.cleanPath(path);
        PicoClientContext pcc = (PicoClientContext) locks.get(lockPath);
        if (pcc != null)
        {
            return "<D:lockdiscovery><D:activelock><D:locktype><D:write/></D:locktype>" +
                    "<D:lockscope><D:exclusive/></D:lockscope><D:depth>infinite</D:depth>\n" +
                    "<D:owner>" + pcc.query + "</D:owner><D:timeout>Infinite</D:timeout>\n" +
                    "<D:locktoken><D:href>opaquelocktoken:" + pcc.body + "</D:href></D:locktoken>" +
                    "</D:activelock></D:lockdiscovery>";
        }
        else
        {
            // no lock on this path: look at the parent folders
            int ix = lockPath.lastIndexOf('/');
            // The walk ends once the last slash is at index 0 or absent, so "/a" with no lock
            // yields "" rather than trying the bare root.
            if (ix > 0)
                return buildLockDiscovery(lockPath.substring(0, ix));
            else
                return "";
        }
    }
    public int getPort()
    {
        return this.port;
    }
    /**
     * Returns the Win32LastModifiedTime from a PROPPATCH body in milliseconds since the epoch, or
     * -1 when it is absent, unparsable or the body is too large. pHeaderLen is in/out: on entry it
     * holds how many bytes headerBuf contains, on exit how many of them remain after this body.
     */
    long parsePropPatch(InputStream input, long length, byte[] headerBuf, int[] pHeaderLen)
    {
        long result = -1;
        try
        {
            // findHeaderEnd gives the offset of the first body byte in headerBuf; a negative value
            // means the header end was not found.
            int start = findHeaderEnd(headerBuf, pHeaderLen[0]);
            if ((start < 0) || (length <= 0))
            {
                // no body: only the bytes after the headers are left over
                int remaining = start < 0 ? 0 : pHeaderLen[0] - start;
                System.arraycopy(headerBuf, Math.max(start, 0), headerBuf, 0, remaining);
                pHeaderLen[0] = remaining;
                return -1;
            }
            // Bodies of 65536 bytes or more are never parsed; readOrSkipBody discards their unread
            // part, and the buffer counts as empty afterwards.
            if (length >= 65536L)
            {
                // only small bodies are read completely, larger ones are skipped
                readOrSkipBody(input, length, headerBuf, pHeaderLen[0]);
                pHeaderLen[0] = 0;
                return -1;
            }
            byte[] data = new byte[(int) length];
            int valid;
            int read = pHeaderLen[0];
            // The buffer already holds the whole body. Example: 300 bytes buffered, body starting
            // at 200, length 80: 80 <= 100, so the body is copied out and 20 bytes are counted as
            // left over.
            if (length <= (read - start))
            {
                // whole body is already in headerBuf, no need to read
                valid = (int) length;
                int remaining = (int) (read - start - length);
                System.arraycopy(headerBuf, start, data, 0, valid);
                if (remaining > 0)
                    System.arraycopy(headerBuf, start + valid, headerBuf, 0, remaining);
                pHeaderLen[0] = remaining;
            } else
            {
                // Body only partly buffered. Example: read=300, start=200, length=150: the 100
                // buffered bytes are copied first, then readBlock fetches the other 50 into data at
                // offset 100.
                if (read != start)
                    System.arraycopy(headerBuf, start, data, 0, read - start);
                read = pHeaderLen[0] - start;
                valid = read + Utilities.readBlock(input, data, read, (int) (length - read));
                pHeaderLen[0] = 0;
            }
            log(Utilities.bytesToString(data, 0, valid, "utf-8"));
            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            // Namespace awareness makes getName return the local name, so a prefixed element such
            // as Z:Win32LastModifiedTime still matches.
            parserFactory.setNamespaceAware(true);
            XmlPullParser xpp = parserFactory.newPullParser();
            xpp.setInput(new ByteArrayInputStream(data, 0, valid), "UTF-8");
            int et = xpp.getEventType();
            String name;
            // only the Win32LastModifiedTime property is evaluated
            while (et != XmlPullParser.END_DOCUMENT)
            {
                switch (et)
                {
                    case XmlPullParser.START_TAG:
                        name = xpp.getName();
                        if (name.equalsIgnoreCase("Win32LastModifiedTime"))
                        {
                            // Only a text event directly after the start tag is used; any other
                            // event is consumed and scanning continues.
                            if (xpp.next() == XmlPullParser.TEXT)
                            {
                                name = xpp.getText();
                                log("PROPPATCH: Win32LastModifiedTime=" + name);
                                httpDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                                // A ParseException here lands in the catch below, and the method
                                // returns -1 because result has not been set yet.
                                Date t = httpDateFormat.parse(name);
                                result = t.getTime();
                                return result;
                            }
                        }
                        break;
                }
                et = xpp.next();
            }
        } catch (Throwable e)
        {

        }
        return result;
    }



    /**
     * True only when the table holds exactly one entry and it sits under textPath, which is what
     * addRoot produces.
     */
    public boolean hasOnlyRoot()
    {
        int n = getRootCount();
        if (n!= 1)
            return false;
        return rootItems.containsKey(textPath);
    }
    public int getRootCount()
    {
        // rootItems is null after detachRoots, so the count is 0 then.
        if (rootItems != null)
            return rootItems.size();
        return 0;
    }

    /**
     * Blocks until the user answers the dialog in WifiSendActivity. With no activity it returns 0
     * immediately, which ensureWritable treats as the answer that goes on to the folder picker.
     */
    public int showAlert(String title, String body, int choice)
    {
        WifiSendActivity wsa = WifiSendActivity.currentActivity();
        if (wsa != null)
            return wsa.askUserBlocking(title, body, choice);

        return 0;
    }

    /**
     * Moves a document between folders given as document URIs. Each parent is found by cutting at
     * the last "%2F", for example "x%2Fy%2Fz" has parent "x%2Fy". Returns false below SDK 30, for
     * null or separator-free URIs, or when the move itself fails. After a move the source's parent
     * is deleted too.
     */
    public boolean moveDocument(ContentResolver cr, String src, String dst, boolean overwrite)
    {
        if ((Build.VERSION.SDK_INT < 30) || (src == null) || (dst == null))
            return false;
        try
        {
            int ix = src.lastIndexOf("%2F");
            int iy = dst.lastIndexOf("%2F");
            if ((ix < 0) || (iy < 0))
                return false;
            String srcParent = src.substring(0, ix);
            String dstParent = dst.substring(0, iy);
            // With overwrite the destination is deleted first; a failure here, such as no existing
            // file, is ignored, and the move goes ahead.
            if (overwrite)
            {
                try
                {
                    DocumentsContract.deleteDocument(cr, Uri.parse(dst));
                } catch (Throwable ignored)
                { }

            }

            Uri srcUri = Uri.parse(src);
            Uri moved = null;
            try
            {
                moved = DocumentsContract.moveDocument(cr, srcUri, Uri.parse(srcParent), Uri.parse(dstParent));
            }
            catch (Throwable err)
            {
            }
            // moveDocument returns null or throws on failure; both cases arrive here with moved
            // still null.
            if (moved == null)
            {
                try
                { // move failed - delete source and its parent
                    DocumentsContract.deleteDocument(cr, Uri.parse(src));
                    DocumentsContract.deleteDocument(cr,Uri.parse(srcParent));
                } catch (Throwable ignored)
                {
                }
                return false;
            }
            try
            {
                DocumentsContract.deleteDocument(cr, Uri.parse(srcParent));
            } catch (Throwable err)
            {

            }


            return true;
        } catch (Throwable e1)
        {
            e1.printStackTrace();
        }
        return true;
    }
    /**
     * Clears writeAccessDeclined so ensureWritable prompts again, and keeps started equal to running.
     */
    public void setRunning(boolean value)
    {
        try
        {
            writeAccessDeclined = false;
            running = value;
            started = value;
            if (value)
                closeClients();
        } catch (Throwable ignore)
        { }
    }
    /**
     * Posts an ActivityUiRunnable to the UI thread of the current WifiSendActivity; nothing
     * happens when there is none.
     */
    public void runOnUi()
    {
        WifiSendActivity wsa = WifiSendActivity.currentActivity();
        if (wsa != null)
            wsa.runOnUiThread(new ActivityUiRunnable(this, wsa));
    }


    /**
     * Closing the ServerSocket makes a thread blocked in accept() get a SocketException, which
     * ends the wait; any error, including a null socket, is ignored.
     */
    public void stop() {
        listening = true;
        try {
            serverSocket.close();
        } catch (Throwable t)
        {
        }
    }


    public String addRoot(String path)
    {
        RootItem rootItem = new RootItem();
        rootItem.name = path;
        String key = textPath;
        rootItems.put(key, rootItem);
        return key;
    }

    /**
     * Keeps the caller's table itself, so later changes the caller makes to it are visible here.
     */
    public void setRoots(Hashtable dirs)
    {
        this.rootItems = dirs;
    }

    public void setPaused(boolean value) {
        paused = value;
    }
    public void setDeleteAllowed(boolean value) {

        deleteAllowed = value;
    }

    /**
     * Always reports success.
     */
    public boolean setWriteAllowed(boolean value)
    {
        writeAllowed = value;
        return true;
    }

    /**
     * running is cleared first so polling loops such as those in ensureWritable end. Then clients
     * and the listening socket are closed, and the server thread is optionally joined. If any step
     * throws, the remaining steps are skipped.
     */
    public void stopServer(boolean wait)
    {
        try
        {
            writeAccessDeclined = false;
            running = false;
            closeClients();
            serverSocket.close();
            if (wait)
                serverThread.join();
        } catch (Throwable t)
        { }
    }
    /**
     * Hands the root table to the caller and leaves null behind, so getRootCount and countRoots
     * report 0 afterwards.
     */
    public Hashtable detachRoots()
    {
        try
        {
            writeAccessDeclined = false;
            running = false;
            Hashtable result = rootItems;
            rootItems = null;
            return result;
        }
        catch (Throwable t)
        {

        }
        return null;
    }


    /**
     * Deletes a document and then its parent, found by cutting at the last "%2F". Returns true
     * once the parent is found even if either delete fails, because those errors are ignored.
     * Returns false below SDK 30 or without a separator.
     */
    public boolean deleteDocumentPath(ContentResolver cr, String file)
    {
        if (Build.VERSION.SDK_INT< 30)
            return false;

        try
        {
            int ix = file.lastIndexOf("%2F");
            if (ix < 0)
                return false;
            String parent = file.substring(0,ix);
            try
            {
                DocumentsContract.deleteDocument(cr, Uri.parse(file));
                DocumentsContract.deleteDocument(cr, Uri.parse(parent));
            }
            catch (Throwable ignored) {}
            return true;
        } catch (Throwable e)
        {
           e.printStackTrace();
        }
        return false;
    }

    /**
     * Small bodies go to readFully. For larger ones only the bytes not yet buffered are skipped on
     * the stream and nothing is kept. Example: length=100000, headerLen=4096, start=1000 leaves
     * inBuffer=3096, so 96904 bytes are skipped.
     */
    public byte[] readOrSkipBody(InputStream input, long length, final byte[] headerBuf, int headerLen)
    {
        // small bodies are read completely
        if (length < 65536L)
            return readFully(input, length, headerBuf, headerLen);
        int start = findHeaderEnd(headerBuf, headerLen);
        if (start < 0)
            return null;
        if (length == -1)
            length = 0;
        long inBuffer = headerLen - start;
        if (length == inBuffer)
            return null;
        if (length < inBuffer)
        { // read from headerBuf only
            int valid = (int) (inBuffer - length);
            byte[] rest = new byte[valid];
            int bodyLen = (int) length;
            byte[] data = new byte[bodyLen];
            System.arraycopy(headerBuf, start, data, 0, bodyLen);
            log(Utilities.bytesToString(data, "utf-8"));
            System.arraycopy(headerBuf, start + bodyLen, rest, 0, valid);
            return rest;
        }
        // large body: skip the part not yet read
        long remaining = length - inBuffer;
        while (remaining > 0)
        {
            try
            {
                // skip may return fewer bytes than asked for, so it is repeated until the
                // remaining count reaches 0, the stream ends or an exception ends the loop.
                long skipped = input.skip(remaining);
                if (skipped > 0)
                    remaining -= skipped;
                else if (input.read() < 0)
                    break;
                else
                    remaining--;
            } catch (Throwable e)
            {
                break;
            }
        }
        return null;
    }

    /**
     * Consumes a body of known length that follows the header in headerBuf, logging it as UTF-8.
     * Returns null when the body ended exactly at or beyond the buffered bytes. When the buffer
     * held more than the body, it returns a new array sized to the surplus, for example 50 bytes
     * for 200 buffered and a 150-byte body. A length of -1 is treated as 0.
     */
    public byte[] readFully(InputStream input, long length, final byte[] headerBuf, int headerLen)
    {
        byte[] data;
        int valid;
        int remaining;
        int start = findHeaderEnd(headerBuf, headerLen);
        if (start < 0)
            return null;
        if (length == -1)
            length = 0;
        if ((length == headerLen - start))
        { // whole length has already been read
            return null;
        }
        else if (length < (headerLen - start))
        { // read from headerBuf only
            valid = (int) (headerLen - start - length);
            byte[] rest = new byte[valid];
            remaining = (int) (length);
            data = new byte[remaining];
            System.arraycopy(headerBuf, start, data, 0, remaining);
            log(Utilities.bytesToString(data, "utf-8"));
            System.arraycopy(headerBuf, start + remaining, rest, 0, valid);
            return rest;
        }
        // Example: headerLen=400, start=300, length=1000: 100 bytes are already buffered and 900
        // are still to read.
        remaining = (int) (length - (headerLen - start));
        data = new byte[(int) (length)];
        if (headerLen != start)
            System.arraycopy(headerBuf, start, data, 0, headerLen - start);
        while (remaining > 0)
        {
            try
            {
                // headerLen grows with every successful read, so the next read writes after the
                // previous chunk and asks for less; the end of the stream or an exception stops the
                // loop early.
                valid = input.read(data, headerLen - start, (int) (length - (headerLen - start)));
                if (valid > 0)
                {
                    headerLen += valid;
                    remaining -= valid;
                }
                else
                    break;
            } catch (Throwable e)
            {
                break;
            }
        }
        if (length > 0L)
            log(Utilities.bytesToString(data, "utf-8"));
        return null;
    }

    /**
     * Returns true when a tree URI for dir is already registered or can be obtained now. It blocks
     * the calling thread while dialogs and pickers are open, polling app.usbConnected every 50 ms
     * until it is set or the server stops. The result URI arrives in app.pendingUri, and
     * checkTreeCoversPath returning 0 means success.
     */
    public boolean ensureWritable(TcApplication app, String dir)
    {
        Uri uri = AndroidLDataWriter.getTreeUri(app, dir);
        if (uri != null)
            return true;
        // Set once the user has declined; from then on the method fails without prompting until
        // setRunning, stopServer or detachRoots clear it.
        if (writeAccessDeclined)
            return false;

        WifiSendActivity wsa = WifiSendActivity.currentActivity();

        if ((wsa != null) && AndroidLDataWriter.startAccessIntent(app, wsa, dir, WifiSendActivity.REQUEST_SAF_FOLDER))
        {
            // wait for the result of the access request
            while (!app.usbConnected && running)
            {
                try {
                    Thread.sleep(50);
                } catch (Throwable ignore) {}
            }
            // Only a returned URI is registered; no URI falls through to the explanation dialog
            // below.
            if (app.pendingUri != null)
            {
                app.getContentResolver();
                int res = AndroidLDataWriter.checkTreeCoversPath(app, dir, app.pendingUri, false);
                if (res == 0)
                    return true;
            }
        }
        String message = app.getResourceString(R.string.android5_protected1) + "\n" +
                app.getResourceString(R.string.android5_protected2);
        message += "\n\n" + app.getResourceString(R.string.android5_grant_rights);
        int answer = showAlert(app.getResourceString(R.string.title_write_protected), message, 1);

        // A non-zero answer means the user declined, which stops further prompts; 0 opens the
        // system folder picker.
        if (answer != 0)
            writeAccessDeclined = true;
        else while (true)
        {

            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            intent.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            Activity activity = WifiSendActivity.currentActivity();
            if (activity != null)
            {
                // Both result fields are cleared before launching, so a result left over from an
                // earlier request cannot end the wait.
                app.usbConnected = false;
                app.pendingUri = null;
                activity.startActivityForResult(intent, WifiSendActivity.REQUEST_SAF_FOLDER);
                // wait for the folder picker result
                while (!app.usbConnected && running)
                {
                    try
                    {
                        Thread.sleep(50);
                    } catch (Throwable ignore)
                    {
                    }
                }
                if (app.pendingUri != null)
                {
                    app.getContentResolver();
                    int res = AndroidLDataWriter.checkTreeCoversPath(app, dir, app.pendingUri, true);
                    if (res == 0)
                        return true;
                    else
                    {
                        // checkTreeCoversPath returning 1 means the chosen folder was not accepted; the
                        // user may try again (answer 0) or give up, which sets the declined flag.
                        if (res == 1)
                        {
                            answer = showAlert(app.getResourceString(R.string.title_wrong_folder), app.getResourceString(R.string.wrong_folder) + "\n\n" + app.getResourceString(R.string.android5_grant_rights), 3);
                            if (answer == 0)
                                continue; // let the user pick another folder
                            writeAccessDeclined = true;
                        }
                    }

                } else
                {
                    message = app.getResourceString(R.string.title_no_folder) +
                            "\n\n" + app.getResourceString(R.string.missing_label);
                    showAlert(app.getResourceString(R.string.title_write_protected), message, 0);
                }
            }
            // Every path except the retry after a wrong folder leaves after one picker round.
            break;
        }
        return false;
    }


    /**
     * Lists root names in the table's enumeration order, which Hashtable does not define. When
     * markFolders is true, names whose keys end in "/" are prefixed with "|".
     */
    public ArrayList listRootNames(boolean markFolders)
    {
        ArrayList ls = new ArrayList();
        Enumeration keys = rootItems.keys();
        while (keys.hasMoreElements())
        {
            String key = (String) keys.nextElement();
            RootItem ri = (RootItem) rootItems.get(key);
            if (!markFolders || (!key.endsWith("/")))
                ls.add(ri.name);
            else
                ls.add("|" + ri.name);
        }

        return ls;
    }
    /**
     * With folders true counts keys ending in "/", otherwise the rest; a detached (null) table counts 0.
     */
    public int countRoots(boolean folders)
    {
        if (rootItems== null)
            return 0;
        int count = 0;
        Enumeration keys = rootItems.keys();
        while (keys.hasMoreElements())
        {
            String key = (String) keys.nextElement();
            if (key.endsWith("/") == folders)
                count++;
        }
        return count;
    }
}
