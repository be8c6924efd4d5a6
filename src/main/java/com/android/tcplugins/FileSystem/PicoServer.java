package com.android.tcplugins.FileSystem;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.dravero.tcplugins.wifitransfer.TcApplication;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Scanner;

public class PicoServer {

	private static final int STATE_0 = 0;
	private static final int STATE_1 = 1;
	private static final int STATE_2 = 2;
	public static String textPath = "/*txt";
	public static final String PERMANENT_PATH = "/8888";
	private static volatile int connectionCounter;
	private static volatile int authResetCounter;		// connections with a lower id must authenticate again
	private static final int ONE_HOUR_MS = 3600000;
	public static final String REALM_MARKER = "$$realm$$";

	private static String LOG_PREFIX = "Wifi Transfer ";
	private static String LOG_SUFFIX = "";

	/** Results of the digest authentication check (0 = ok). */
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
	private boolean settingEnabled = false;
	private String settingValue = null;
	private boolean settingFlag = false;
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
		Socket myServerSocket = socket;		// also used in the catch block
		try
		{
			String remote = "";
			String remote2 = "";
			SocketAddress remoteSocketAddress = socket.getRemoteSocketAddress();
			if( remoteSocketAddress instanceof InetSocketAddress )
			{
				InetAddress address = ((InetSocketAddress)remoteSocketAddress).getAddress();
				if( address != null )
				{
					remote = address.getHostAddress();
					remote2 = ":" + ((InetSocketAddress)remoteSocketAddress).getPort();
				}
			}
			log( "New connection from " + remote + remote2 );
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
				if( !isFirst && this.stopping ) return;
				isFirst = false;

				InputStream inputStream = myServerSocket.getInputStream();
				if( inputStream == null ) return;
				refreshState();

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
					activeSockets.add( myServerSocket );
				}
				for( int tries = 3000; findHeaderEnd( buffer, buffused ) == -1 && tries > 0; tries-- )
				{
					long count = inputStream.read( buffer, buffused, 8192 - buffused );
					if( count < 0 ) break;
					buffused += count;
					Thread.sleep( 10 );
				}
				synchronized( this )
				{
					activeSockets.remove( myServerSocket );
				}

				/* No HTTP headers received? */
				if( buffused == 0 )
				{
					log( "Connection closed by " + remote + remote2 );
					break;
				}

				/* Log the request */
				Scanner scanner1 = new Scanner( Utilities.bytesToString( buffer, "utf-8" ) );
				String firstRequest = scanner1.nextLine();
				String fullRequest = firstRequest;
				while( true )
				{
					String s;
					try
					{
						s = scanner1.nextLine();
					}
					catch( Throwable t )
					{
						break;
					}
					if( s.trim().length() == 0 ) break;
					fullRequest = fullRequest + "\n" + s;
				}
				log( "Request from " + remote + remote2 + ": " + fullRequest );

				Scanner scanner = new Scanner( Utilities.bytesToString( buffer, "utf-8" ) );
				// HTTP/1.0 and 0.9 close the connection unless asked otherwise
				boolean close = firstRequest.endsWith( "/1.0" ) || firstRequest.endsWith( "/0.9" );

				/* Each header is NAME: VALUE. Keep going till blank line */
				long uploadLength = -1;
				String doAuth = null;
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
								String range = req.substring( 0, p );
								if( range.length() > 0 )
								{
									rangeMin = 0;
									try
									{
										rangeMin = Long.parseLong( range );
									}
									catch( Throwable e )
									{
									}
								}
								String imax = req.substring( p + 1 );
								if( imax.length() > 0 )
								{
									rangeMax = -1;
									try
									{
										rangeMax = Long.parseLong( imax );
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
						String destination = s.substring( pos + 1 );
						do
						{
							if( !destination.startsWith( " " ) ) break;
							destination = destination.substring( 1 );
						}
						while( true );
						String d = destination;
						int p = d.indexOf( '>' );
						if( d.startsWith( "<opaquelocktoken:" ) && p > 0 )
						{
							token = d.substring( 17, p );
						}
					}
					else if( pos > 0 && lcs.startsWith( "content-length" ) )
					{
						String destination = s.substring( pos + 1 );
						do
						{
							if( !destination.startsWith( " " ) ) break;
							destination = destination.substring( 1 );
						}
						while( true );

						try
						{
							contentLength = Long.parseLong( destination );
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
						String destination = s.substring( pos + 1 );
						do
						{
							if( !destination.startsWith( " " ) ) break;
							destination = destination.substring( 1 );
						}
						while( true );

						String expect = "boundary=";
						int ei = destination.indexOf( expect );
						if( ei > 0 )
						{
							expectedBoundary = destination.substring( ei + expect.length() );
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
						String destination = s.substring( pos + 1 );
						do
						{
							if( !destination.startsWith( " " ) ) break;
							destination = destination.substring( 1 );
						}
						while( true );

						if( destination.equals( "0" ) ) depthCheck = false;
					}
					else if( pos > 0 && lcs.startsWith( "authorization: digest " ) )
					{
						doAuth = s.substring( 22 );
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
				if( app.permanentEnabled && ( path.equals( PERMANENT_PATH ) || path.startsWith( PERMANENT_PATH + "/" ) ) )
				{
					int authResult;
					if( doAuth != null )
					{
						authResult = checkDigestAuth( doAuth, method, uri, remote );
						authenticated = authResult == 0;
					}
					else if( authenticated )
					{
						authResult = 0;
					}
					else
					{
						authResult = AUTH_NO_DATA;
					}
					if( authResult == AUTH_INVALID_PARAMS )
					{
						sendReply( myServerSocket, "400 Bad request", true );
						return;
					}
					if( authResult != 0 )
					{
						NonceEntry nonce = getNonce( remote );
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
								+ nonce.nonce + "\",charset=utf-8,realm=\""
								+ getRealm( app ) + "\"";
						if( authResult == AUTH_STALE_CONNECTION || authResult == AUTH_REPLAY )
						{
							authHeader = authHeader + ", stale=TRUE";
						}
						sendReplyWithHeader( myServerSocket, "401 Authentication required" + reason, authHeader, isPut );
						if( isPut ) return;
						oldBytes = skipRequestBody( inputStream, contentLength, buffer, buffused );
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
						&& isLocked( path, remote ) )
				{
					sendReply( myServerSocket, "423 locked", close );
					if( close ) return;
					oldBytes = skipRequestBody( inputStream, contentLength, buffer, buffused );
					continue;
				}
				if( firstRequest.startsWith( "MOVE " ) && dest != null && isLocked( dest, remote ) )
				{
					sendReply( myServerSocket, "423 locked", close );
					if( close ) return;
					oldBytes = skipRequestBody( inputStream, contentLength, buffer, buffused );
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
					sendOptions( myServerSocket,
							"Allow: GET,HEAD,PUT,POST,OPTIONS,PROPFIND,PROPPATCH,MKCOL,MOVE,DELETE,LOCK,UNLOCK",
							close );
					oldBytes = skipRequestBody( inputStream, contentLength, buffer, buffused );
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
					sendReply( myServerSocket, "501 Not Implemented", close );
					if( close ) return;
					oldBytes = skipRequestBody( inputStream, contentLength, buffer, buffused );
					continue;
				}
				if( !allowed )
				{
					sendReply( myServerSocket, "403 Forbidden", close );
					if( close ) return;
					oldBytes = skipRequestBody( inputStream, contentLength, buffer, buffused );
					continue;
				}

				if( path == null || path.length() == 0 || path.matches( ".*\\/\\.{2,}(\\/.*)?" ) )
				{
					sendReply( myServerSocket, "400 Bad Request", close );
					if( close ) return;
					oldBytes = skipRequestBody( inputStream, contentLength, buffer, buffused );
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
					sendReply( myServerSocket, "403 Forbidden, server paused", close );
					if( close ) return;
					oldBytes = skipRequestBody( inputStream, contentLength, buffer, buffused );
				}
				else if( failedLogins.containsKey( remote ) && ((Integer)failedLogins.get( remote )).intValue() > 10 )
				{
					sendReply( myServerSocket, "403 IP " + remote + " banned, too many failed connections!", close );
					if( close ) return;
					oldBytes = skipRequestBody( inputStream, contentLength, buffer, buffused );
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
					int bodyRead = handleLock( myServerSocket, inputStream, body, path, remote, contentLength, close );
					if( close ) return;
					if( bodyRead > 0 )
					{
						oldBytes = skipRequestBody( inputStream, contentLength - bodyRead - buffused, buffer, 0 );
					}
					else
					{
						oldBytes = skipRequestBody( inputStream, contentLength, buffer, buffused );
					}
				}
				else if( isUnlock )
				{
					handleUnlock( myServerSocket, path, token, remote, close );
					if( close ) return;
					oldBytes = skipRequestBody( inputStream, contentLength, buffer, buffused );
				}
				else if( isDelete )
				{
					if( deleteAllowed )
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
							if( item.location.startsWith( "content:" ) && sdkVersion >= 21 )
							{
								String docUri = item.location + "%2F" + Utilities.urlEncode( Utilities.cleanPath( rest ) ).replace( "/", "%2F" );
								sendReply( myServerSocket, AndroidLDataWriter.deleteDocument( app, docUri ) ? "200 File deleted" : "404 File not found", close );
								if( close ) return;
								oldBytes = skipRequestBody( inputStream, contentLength, buffer, buffused );
								continue;
							}
							String fileName = Utilities.cleanPath( item.location + rest );
							File file = new File( fileName );
							if( !file.exists() )
							{
								sendReply( myServerSocket, "404 File not found", close );
								if( close ) return;
								oldBytes = skipRequestBody( inputStream, contentLength, buffer, buffused );
								continue;
							}
							boolean deleted = file.delete();
							if( !deleted && sdkVersion >= 21 )
							{
								if( AndroidLDataWriter.getDocumentRoot( app, fileName ) != null && hasSafAccess( app, fileName ) )
								{
									deleted = AndroidLDataWriter.deleteFile( app, fileName );
								}
							}
							else if( !deleted && sdkVersion >= 11 && app.isOnExternalSd( fileName ) )
							{
								deleted = MediaFileFunctions.deleteFile( app, fileName );
							}
							if( deleted )
							{
								sendReply( myServerSocket, "200 File deleted", close );
								if( close ) return;
								oldBytes = skipRequestBody( inputStream, contentLength, buffer, buffused );
								app.notifyFileChanged( fileName, true );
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
								if( item.location.startsWith( "content:" ) && sdkVersion >= 21 )
								{
									String status;
									if( AndroidLDataWriter.deleteDocument( app, item.location ) )
									{
										rootItems.remove( root );
										status = "200 File deleted";
									}
									else
									{
										status = "404 File not found";
									}
									sendReply( myServerSocket, status, close );
									if( close ) return;
									oldBytes = skipRequestBody( inputStream, contentLength, buffer, buffused );
									continue;
								}
								String fileName = Utilities.cleanPath( item.location );
								File file = new File( fileName );
								if( !file.exists() )
								{
									sendReply( myServerSocket, "404 File not found", close );
									if( close ) return;
									oldBytes = skipRequestBody( inputStream, contentLength, buffer, buffused );
									continue;
								}
								boolean deleted = file.delete();
								if( !deleted && sdkVersion >= 21 )
								{
									if( AndroidLDataWriter.getDocumentRoot( app, fileName ) != null && hasSafAccess( app, fileName ) )
									{
										deleted = AndroidLDataWriter.deleteFile( app, fileName );
									}
								}
								else if( !deleted && sdkVersion >= 11 && app.isOnExternalSd( fileName ) )
								{
									deleted = MediaFileFunctions.deleteFile( app, fileName );
								}
								if( deleted )
								{
									rootItems.remove( root );
									sendReply( myServerSocket, "200 File deleted", close );
									if( close ) return;
									oldBytes = skipRequestBody( inputStream, contentLength, buffer, buffused );
									app.notifyFileChanged( fileName, true );
									continue;
								}
							}
						}
					}
					sendReply( myServerSocket, "403 Forbidden", close );
					if( close ) return;
					oldBytes = skipRequestBody( inputStream, contentLength, buffer, buffused );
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
					long modified = readPropPatchTime( inputStream, contentLength, buffer, remaining );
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
					if( modified != -1 )
					{
						RootItem item = (RootItem)rootItems.get( root );
						if( item != null && root.endsWith( "/" ) && rest.length() > 0 )
						{
							if( item.location.startsWith( "content:" ) && sdkVersion >= 21 )
							{
								String docUri = item.location + "%2F" + Utilities.urlEncode( Utilities.cleanPath( rest ) ).replace( "/", "%2F" );
								status = AndroidLDataWriter.setLastModified( app, docUri, modified ) ? "200 time set" : "200 OK";
							}
							else
							{
								String fileName = Utilities.cleanPath( item.location + rest );
								File file = new File( fileName );
								if( !file.exists() )
								{
									status = "404 File not found";
								}
								else
								{
									boolean timeSet = file.setLastModified( modified );
									if( !timeSet && sdkVersion >= 21
											&& AndroidLDataWriter.getDocumentRoot( app, fileName ) != null
											&& hasSafAccess( app, fileName ) )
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
					sendReply( myServerSocket, status, close );
					if( close ) return;
				}
				else if( isMkcol )
				{
					if( app.quickConnectEnabled && path.startsWith( quickPath + "/" ) || app.permanentEnabled && path.startsWith( PERMANENT_PATH + "/" ) )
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
							if( !item.location.startsWith( "content:" ) || sdkVersion < 21 )
							{
								String fileName = Utilities.cleanPath( item.location + rest );
								File file = new File( fileName );
								if( file.exists() )
								{
									sendReply( myServerSocket, file.isDirectory() ? "405 Folder already exists" : "405 File already exists", close );
									if( close ) return;
									oldBytes = skipRequestBody( inputStream, contentLength, buffer, buffused );
									continue;
								}
								int result = file.mkdirs() ? 0 : -1;
								if( result != 0 && sdkVersion >= 21 )
								{
									if( AndroidLDataWriter.getDocumentRoot( app, fileName ) != null && hasSafAccess( app, fileName ) )
									{
										result = AndroidLDataWriter.createDirectory( app, fileName ) ? 0 : -1;
									}
								}
								else if( result != 0 && sdkVersion >= 11 && app.isOnExternalSd( fileName ) )
								{
									result = MediaFileFunctions.makeDirectory( app, fileName );
								}
								sendReply( myServerSocket, result == 0 ? "201 Created" : "403 Creation failed", close );
								if( close ) return;
								oldBytes = skipRequestBody( inputStream, contentLength, buffer, buffused );
								continue;
							}
							String docUri = item.location + "%2F" + Utilities.urlEncode( Utilities.cleanPath( rest ) ).replace( "/", "%2F" );
							int lastSeparator = docUri.lastIndexOf( "%2F" );
							if( lastSeparator > 0 )
							{
								InputStream existing = AndroidLDataWriter.openInputStream( app.getContentResolver(), Uri.parse( docUri ) );
								if( existing != null )
								{
									try
									{
										existing.close();
									}
									catch( Throwable ignored )
									{
									}
									sendReply( myServerSocket, "405 Folder already exists", close );
									if( close ) return;
									oldBytes = skipRequestBody( inputStream, contentLength, buffer, buffused );
									continue;
								}
								String folderName = Utilities.decodeUrl( docUri.substring( lastSeparator + 3 ) );
								String parentUri = docUri.substring( 0, lastSeparator );
								sendReply( myServerSocket,
										AndroidLDataWriter.createFolder( app.getContentResolver(), Uri.parse( parentUri ), folderName )
										? "201 Created" : "403 Creation failed", close );
								if( close ) return;
								oldBytes = skipRequestBody( inputStream, contentLength, buffer, buffused );
								continue;
							}
						}
					}
					sendReply( myServerSocket, "403 Forbidden", close );
					if( close ) return;
					oldBytes = skipRequestBody( inputStream, contentLength, buffer, buffused );
				}
				else if( isMove )
				{
					String from = Utilities.cleanPath( path );
					int fromSlash = from.lastIndexOf( '/' );
					int destSlash = dest.lastIndexOf( '/' );
					int max = Math.max( fromSlash, destSlash );
					// only a rename inside the same folder is supported
					if( ( app.quickConnectEnabled && from.startsWith( quickPath + "/" ) || app.permanentEnabled && from.startsWith( PERMANENT_PATH + "/" ) )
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
								if( item.location.startsWith( "content:" ) && sdkVersion >= 21 )
								{
									String docUri = item.location + "%2F" + Utilities.urlEncode( rest ).replace( "/", "%2F" );
									sendReply( myServerSocket,
											AndroidLDataWriter.renameDocument( app, Uri.parse( docUri ), newName )
											? "201 Created" : "403 Rename failed", close );
									if( close ) return;
									oldBytes = skipRequestBody( inputStream, contentLength, buffer, buffused );
									continue;
								}
								String oldName = Utilities.cleanPath( Utilities.withTrailingSlash( item.location ) + rest );
								String newPath = Utilities.cleanPath( oldName.substring( 0, oldName.lastIndexOf( '/' ) + 1 ) + newName );
								File file = new File( newPath );
								if( file.exists() )
								{
									sendReply( myServerSocket, file.isDirectory() ? "405 Folder already exists" : "405 File already exists", close );
									if( close ) return;
									oldBytes = skipRequestBody( inputStream, contentLength, buffer, buffused );
									continue;
								}
								boolean renamed = new File( oldName ).renameTo( file );
								if( !renamed && sdkVersion >= 21
										&& AndroidLDataWriter.getDocumentRoot( app, oldName ) != null
										&& hasSafAccess( app, oldName ) )
								{
									renamed = AndroidLDataWriter.renameFile( app, oldName, newPath );
								}
								sendReply( myServerSocket, renamed ? "201 Created" : "403 Rename failed", close );
								if( close ) return;
								oldBytes = skipRequestBody( inputStream, contentLength, buffer, buffused );
								continue;
							}
						}
					}
					sendReply( myServerSocket, "403 Forbidden", close );
					if( close ) return;
					oldBytes = skipRequestBody( inputStream, contentLength, buffer, buffused );
				}
				else if( uploadType != 0 )
				{
					if( app.quickConnectEnabled && path.startsWith( quickPath + "/" ) || app.permanentEnabled && path.startsWith( PERMANENT_PATH + "/" ) )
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
							String base = item.location;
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
								sendErrorPage( myServerSocket, "409 File already exists", null, close, "File already exists" );
								if( close ) return;
								continue;
							}
							int headerEnd = findHeaderEnd( buffer, buffused );
							byte body[] = null;
							if( headerEnd > 0 && buffused > headerEnd )
							{
								body = new byte[buffused - headerEnd];
								System.arraycopy( buffer, headerEnd, body, 0, buffused - headerEnd );
							}
							boolean done = receiveUpload( myServerSocket, inputStream, body, file, target, path,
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
										myServerSocket.close();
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
					sendReply( myServerSocket, "403 Forbidden", close );
					if( close ) return;
					oldBytes = skipRequestBody( inputStream, contentLength, buffer, buffused );
				}
				else
				{
					/* GET, HEAD and PROPFIND */
					if( paramZ >= 0 )
					{
						sendQueryPage( myServerSocket, paramP, paramZ, isHead, paramU );
						return;
					}
					if( path.equals( textPath ) )
					{
						RootItem item = (RootItem)rootItems.get( path );
						if( item == null )
						{
							sendErrorAndClose( myServerSocket, "404 Not found" );
						}
						else
						{
							sendFile( myServerSocket, path, item.location, rangeMin, rangeMax, isHead, true );
						}
						return;
					}
					if( app.quickConnectEnabled && path.equals( quickPath ) )
					{
						if( isPropfind )
						{
							sendRootListing( myServerSocket, paramP, isPropfind, paramS, depthCheck, false, close, quickPath );
						}
						else
						{
							sendReplyWithHeader( myServerSocket, "302 Found", "Location: " + quickPath + "/", close );
						}
						if( close ) return;
						oldBytes = skipRequestBody( inputStream, contentLength, buffer, buffused );
						continue;
					}
					if( app.permanentEnabled && path.equals( PERMANENT_PATH ) )
					{
						if( isPropfind )
						{
							sendRootListing( myServerSocket, paramP, isPropfind, paramS, depthCheck, false, close, PERMANENT_PATH );
						}
						else
						{
							sendReplyWithHeader( myServerSocket, "302 Found", "Location: " + PERMANENT_PATH + "/", close );
						}
						if( close ) return;
						oldBytes = skipRequestBody( inputStream, contentLength, buffer, buffused );
						continue;
					}
					if( app.quickConnectEnabled && path.equals( quickPath + "/" ) || app.permanentEnabled && path.equals( PERMANENT_PATH + "/" ) )
					{
						sendRootListing( myServerSocket, paramP, isPropfind, paramS, depthCheck, isHead, close,
								path.substring( 0, path.length() - 1 ) );
						if( close ) return;
						oldBytes = skipRequestBody( inputStream, contentLength, buffer, buffused );
						continue;
					}

					String localPath = null;
					if( ( !app.quickConnectEnabled || !path.startsWith( quickPath + "/" ) )
							&& ( !app.permanentEnabled || !path.startsWith( PERMANENT_PATH + "/" ) ) )
					{
						if( path.startsWith( "/img/" ) || path.equals( "/favicon.ico" ) )
						{
							sendFile( myServerSocket, Utilities.cleanPath( path ), "assets:" + path.substring( 1 ), 0, -1, isHead, close );
							if( close ) return;
							oldBytes = skipRequestBody( inputStream, contentLength, buffer, buffused );
							continue;
						}
						// looks like a server path of an earlier session
						if( path.length() > 5 && path.charAt( 5 ) == '/'
								|| path.length() == 5 && isDigitChar( path.charAt( 1 ) ) && isDigitChar( path.charAt( 2 ) )
								&& isDigitChar( path.charAt( 3 ) ) && isDigitChar( path.charAt( 4 ) ) )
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
									if( item != null && ( item.location.startsWith( "/" ) || item.location.startsWith( "content:" ) ) )
									{
										String base = item.location;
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
									sendOldPathFolder( myServerSocket, Utilities.cleanPath( path ), isPropfind, depthCheck, isHead, close );
									if( close ) return;
									oldBytes = skipRequestBody( inputStream, contentLength, buffer, buffused );
									continue;
								}
							}

							/* The requested server path is no longer valid */
							if( this.oldQuickPath != null && path.startsWith( this.oldQuickPath ) )
							{
								sendReply( myServerSocket, "410 Gone: The server path has changed, please use the new URL!", close );
							}
							else
							{
								int failures = failedLogins.containsKey( remote )
										? ((Integer)failedLogins.get( remote )).intValue() + 1 : 0;
								failedLogins.put( remote, failures );
								sendReply( myServerSocket,
										!app.quickConnectEnabled && path.startsWith( quickPath )
										? "403 Forbidden: Quick connect has been disabled in the server settings!"
										: !app.permanentEnabled && path.startsWith( PERMANENT_PATH )
										? "403 Forbidden: Permanent connections have been disabled in the server settings!"
										: "410 Gone: The server path has changed!", close );
							}
							if( close ) return;
							oldBytes = skipRequestBody( inputStream, contentLength, buffer, buffused );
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
						if( item != null && ( item.location.startsWith( "/" ) || item.location.startsWith( "content:" ) ) )
						{
							String base = item.location;
							localPath = base.startsWith( "content:" ) && rest.length() > 0
									? base + "%2F" + Utilities.urlEncode( rest ).replaceAll( "/", "%2F" )
									: base + rest;
							if( !localPath.endsWith( "/" ) && ( !localPath.startsWith( "content:" ) || !path.endsWith( "/" ) ) )
							{
								if( isPropfind )
								{
									if( sendPropfindFile( myServerSocket, Utilities.cleanPath( path ), localPath, close ) == 1 )
									{
										sendFolderListing( myServerSocket, Utilities.cleanPath( path ), localPath, paramP, isPropfind,
												paramS, depthCheck, isHead, close );
									}
									if( close ) return;
								}
								else
								{
									close = sendFile( myServerSocket, Utilities.cleanPath( path ), localPath, rangeMin, rangeMax, isHead, close );
								}
							}
							else
							{
								sendFolderListing( myServerSocket, Utilities.cleanPath( path ), localPath, paramP, isPropfind,
										paramS, depthCheck, isHead, close );
							}
							if( !close )
							{
								oldBytes = skipRequestBody( inputStream, contentLength, buffer, buffused );
								continue;
							}
						}
						else if( rootItems.get( root + "/" ) != null )
						{
							sendReplyWithHeader( myServerSocket, "302 Found", "Location: " + path + "/", close );
							if( close ) return;
							oldBytes = skipRequestBody( inputStream, contentLength, buffer, buffused );
							continue;
						}
					}
					if( localPath == null )
					{
						sendReply( myServerSocket, "403 Forbidden", close );
						if( close ) return;
						oldBytes = skipRequestBody( inputStream, contentLength, buffer, buffused );
						continue;
					}
					inputStream.close();
					myServerSocket.close();
					myServerSocket = null;
					more = false;
				}
			}
		}
		catch( Throwable e )
		{
			String msg = e.getMessage();
			Throwable e2 = e.getCause();
			for( int i = 0; i < 10; i++ )
			{
				if( e2 != null && e2.getMessage() != null )
				{
					msg = msg + ", cause: " + e2.getMessage();
					e2 = e2.getCause();
				}
			}
			sendErrorAndClose( myServerSocket, "500 Internal server error: " + msg );
		}

		/* Make sure the socket is closed. If the socket is completely dead this doesn't do any harm */
		if( myServerSocket != null )
		{
			try
			{
				if( myServerSocket.isConnected() )
				{
					myServerSocket.close();
				}
			}
			catch( Throwable t )
			{
			}
		}
	}
}
