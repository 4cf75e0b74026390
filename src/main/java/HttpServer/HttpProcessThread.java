package HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLDecoder;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * General use HTTP/1.1 compliant client/server class<BR>
 * This class creates a thread for processing an HTTP message on a socket or I/O
 * stream. This thread determines the type of http message (GET/POST) and loads
 * a class for processing. A Hashtable is built containing form variables (see
 * <A HREF="#addVars(Hashtable, String)">addVars()</A> for details. After determining
 * and loading the class, duties are handled off to the class.<BR><BR>New classes
 * must at the minimum implement the HttpProvider interface<BR> A complete description
 * of all form variables and HTTP headers is available at the W3C web site
 * <A HREF="http://www.w3c.org/Protocol/rfc2068/rfc2068">http://www.w3c.org/Protocol/rfc2068/rfc2068</A><BR><BR>
 * Once the data is processed, the class should return an HttpResponse object
 * that this thread then sends to the requester.
 */
public class HttpProcessThread extends Thread {

	/** Socket object for both input and output on the socket */
	protected Socket m_inSock = null;

	/** Input stream we will be reading from */
	protected BufferedReader m_in = null;

	/** Output stream we will be writting to */
	protected OutputStream m_out = null;

	/** Hashtable where classes are saved given URI paths */
	protected static Hashtable URLTable = new Hashtable();

	/** Hashtable for registered Virtual paths */
	protected static Hashtable virtTable = new Hashtable();

	/** Friendly reference to the HttpListener object */
	protected HttpListener m_listener = null;

	/** Name value pair variable database */
	protected Hashtable varsdb = new Hashtable();

	/** Number of the request on this connection */
	private int m_currReqNumber = 0;

	/** Set to true to guide an off or on state */
	private static boolean m_traceRequests = false;

	/** Number of bytes written with each header line */
	private int m_writtenContentLen = 0;

	/** Maintains a list of active threads for shutdown */
	private static Hashtable m_activeThreads = new Hashtable( 30 );

	/** flag used to determine if we should be running or not */
	private boolean m_running = true;

	/** Max number of waits before assuming no data is available */
	protected final static int MAX_TIMEOUT = 1000;

	/** Time to wait for data if none available */
	protected final static int WAIT_TIME = 20;

	/** end of line */
	public static final String endl = "\n";

	/** byte array of the above */
	public static final byte[] endlBytes = endl.getBytes();

	/**
	 * Construct class with input and output streams set for thread processing
	 * of form data.
	 * @param in i/o stream to read from
	 * @param out o/p stream to write to
	 * @param listener the host listener/server
	 */
	public HttpProcessThread( BufferedReader in, OutputStream out, HttpListener listener ) {
		m_listener = listener;
		m_in = in;
		m_out = out;
	}

	/**
	 * Construct class with input and output streams set for thread processing
	 * of form data.
	 * @param s the socket created for thread processing
	 * @param listener the host listener/server
	 */
	public HttpProcessThread( Socket s, HttpListener listener ) {

		// On failure, the fields set so far keep their values and the rest stay null. The error is
		// only printed and the thread is still created.
		try {
			m_inSock = s;
			m_listener = listener;
			// The reader decodes with the platform default charset.
			m_in = new BufferedReader( new InputStreamReader( m_inSock.getInputStream() ) );
			m_out = m_inSock.getOutputStream();
		} catch ( Exception e ) {
			System.err.println( "Error Constructing HTTPListener on stdin, stdout" );
		}
	}

	/**
	 * Function used to break apart name=value pairs in the post data.  URL 
	 * encoding is removed in the process and the data is added to the Hashtable
	 * passed.  If a value was previously associated with the passed name,
	 * the value is <em>NOT</em> overwritten.  Instead, the new value is 
	 * concatenated to the previous data, separated by '&amp;'.<BR> <BR>
	 * For example:<BR>
	 * "&amp;name=john&amp;age=21&amp;name=doe"<BR>
	 * The processed vars.get('name') will yield "john&amp;doe".
	 * A name without a value is stored with its decoded name as the value.
	 * @param vars Hashtable to which data _should_ be added
	 * @param query requested name/value pairs (key=value&key=value&...) to be 
	 * added to the Hashtable vars
	 * @see java.util.Hashtable
	 * @see #handlePost(BufferedReader, OutputStream, String, Hashtable)
	 * @see #handleGet(OutputStream, String, Hashtable)
	 */
	protected void addVars( Hashtable vars, String query ) {
		// StringTokenizer skips empty tokens, so "&&" adds nothing. "a=b=c" keeps only "b", and
		// "=x" is read as name "x" with no value, stored as "x". The single-argument
		// URLDecoder.decode uses the platform default charset and throws IllegalArgumentException
		// on a bad % escape.
		StringTokenizer tokens = new StringTokenizer( query, "&" );
		StringTokenizer nameValue;

		// Storage areas for temporary and existing data.
		String name, value;

		// Loop for all key/value pairs
		while ( tokens.hasMoreTokens() ) {

			// Split out name/value pair
			nameValue = new StringTokenizer( tokens.nextToken(), "=" );
			// A token made only of '=' characters has no name and is skipped.
			if ( nameValue.hasMoreTokens() == false ) continue;
			// The name is stored as sent; only values are decoded.
			name = nameValue.nextToken();
			value = (String)vars.get( name );

			// If a value already exists, append to it, else add the new one
			if ( value != null ) {

				// Append the new value if one was given
				if ( nameValue.hasMoreTokens() ) value += "&" + URLDecoder.decode( nameValue.nextToken() );

				// With no new value, the existing value is put back unchanged.
				vars.put( name, value );
			} else {
				// Save first entry
				if ( nameValue.hasMoreTokens() ) vars.put( name, URLDecoder.decode( nameValue.nextToken() ) );
				else vars.put( name, URLDecoder.decode( name ) );
			}
		}
	}

	/**
	 * Set the running variable to false signaling the thread to stop
	 */
	private void close() {
		// The running thread notices this only at its next readLine wait.
		m_running = false;
	}

	/**
	 * Function used to get the object associated with the path defined in 
	 * the HTTP GET.
	 * @param uri the URI sent in the HTTP GET
	 * @return the class associated with the URI if it exists (null otherwise)
	 */
	protected static HttpProvider getProvider( String uri ) throws Exception {

		Class work;

		HttpProvider lProvider = null;

		// Lookup the class based on the requested uri
		work = (Class)URLTable.get( uri );

		// Otherwise walk up the path looking for a registered virtual URL
		if ( work == null ) {
			String virtURL = "";
			int slashPos = 0;

			// Walks up the path one segment at a time looking for a virtual root. For
			// "/test/servlet.java" with "/test" registered, the first pass finds no match and
			// builds virtURL "/servlet.java". The second pass matches "/test" and hands the
			// provider ("/test", "/servlet.java").
			for ( String vurl = uri; vurl.length() > 0; vurl = vurl.substring( 0, vurl.lastIndexOf( "/" ) ) ) {
				// redir is true only when the request path is itself a registered virtual root
				// with no trailing slash and nothing after it. So "/test" sets it, but "/test/"
				// and "/test/x" do not.
				boolean redir = false;
				if ( vurl.endsWith( "/" ) ) vurl = vurl.substring( 0, vurl.length() - 1 );
				else if ( virtTable.containsKey( vurl ) && virtURL.equals( "" ) ) redir = true;
				// A slash at index 0 or none at all ends the walk after this pass. A path without
				// a leading slash, or an unmatched "/a", therefore returns null.
				slashPos = vurl.lastIndexOf( "/" );

				if ( virtTable.containsKey( vurl ) ) {
					lProvider = getVirtProvider( vurl );
					((HttpVirtProvider)lProvider).setVirtURL( vurl, virtURL );
					((HttpVirtProvider)lProvider).setVirtRedirect( redir );
					return lProvider;
				} else if ( slashPos > 0 ) virtURL = vurl.substring( vurl.lastIndexOf( "/" ), vurl.length() ) + virtURL;
				else return lProvider;
			}
			// Reached only for an empty uri, where the loop body never runs.
			return lProvider;
		}

		// Each request gets a new instance. The class needs an accessible no-argument constructor,
		// and instantiation errors reach the caller.
		lProvider = (HttpProvider)work.newInstance();
		return lProvider;
	}

	/**
	 * Function used to get the object associated with the path defined in 
	 * the HTTP GET request of a virtual url.
	 * @param uri the URI sent in the HTTP GET
	 * @return the class associated with the virtual URI if it exists (null otherwise)
	 */
	protected static HttpVirtProvider getVirtProvider( String uri ) throws Exception {
		Class work = (Class)virtTable.get( uri );

		// As in getProvider, each request gets a new instance.
		if ( work != null ) return (HttpVirtProvider)work.newInstance();
		else return null;
	}

	/**
	 * Function used to process an HTTP GET from the
	 * client.  This function looks for an HttpProvider coresponding to the passed
	 * URI and then executes the class.  If the object can not be found, then a file
	 * with the passed URI is searched for.  HTTP codes of type 304 (NOT MODIFIED) are
	 * also handeled.
	 * @param out socket's output stream to write to
	 * @param uri URI requested in the HTTP GET
	 * @param vars form data passed in GET request
	 * @see HttpProvider
	 * @see HttpResponse
	 * @see #registerURL(String, Class)
	 * @see #getProvider(String)
	 * @see #handlePost(BufferedReader, OutputStream, String, Hashtable)
	 * @see #sendResponse(OutputStream, HttpResponse)
	 * @see #addVars(Hashtable, String)
	 */
	protected void handleGet( OutputStream out, String uri, Hashtable vars ) throws Exception {
		// Response object and provider
		HttpResponse r = null;
		HttpProvider provider = null;
		String reqfile = null;

		// Check for variables appended to file
		reqfile = uri;

		// Only t > 0 splits, so a '?' at index 0 stays part of the path.
		int t = uri.indexOf( "?" );
		HttpFileResponse fileResp = null;
		if ( t > 0 ) {
			reqfile = uri.substring( 0, t );
			// This is outside the try, so a malformed % escape goes to run's error page rather
			// than to HttpExceptionResponse.
			addVars( vars, uri.substring( t + 1 ) );
		}


		// Clone the Hashtable to be passed to the error handeler
		varsdb = (Hashtable)vars.clone();

		// Lookup the requested class
		try {
			provider = this.getProvider( reqfile );
			if ( provider != null ) {
				// Now have the token passed back to somebody
				r = provider.processHttp( vars );
			} else {

				//add in http-1.1 if-modified-since  capability, for a date as Last-Modified writes it
				String ifModifiedSince = (String)vars.get( "If-Modified-Since" );
				fileResp = new HttpFileResponse( reqfile );
				// Parsing with a ParsePosition returns null instead of throwing, so an unreadable
				// date just sends the file. Locale.US is needed for the English day and month
				// names that Date.toString writes.
				Date since = ( ifModifiedSince == null ) ? null : new SimpleDateFormat( "EEE MMM dd HH:mm:ss zzz yyyy", Locale.US ).parse( ifModifiedSince, new ParsePosition( 0 ) );
				// Both sides are cut to whole seconds because the header has no milliseconds. A
				// file modified at 12:00:00.750 against a header of 12:00:00 compares equal and
				// gets 304. The file time is read only when m_notFound is null.
				if ( since != null && fileResp.m_notFound == null && fileResp.m_respFile.lastModified() / 1000 <= since.getTime() / 1000 ) {
					r = new HttpResponse();
					r.setStatus( "304 Not Modified" );
				} else {
					//if the modified-since header field is not specified, or the file changed since, send the file in the usual way
					r = fileResp;
				}
			}
		} catch ( Exception e ) {
			// Something bad that we dint expect happened
			r = new HttpExceptionResponse( "<H1>Exception during processing</H1>", e );

			System.err.println( "Exception during HTTP GET processing: " + e );
			e.printStackTrace();
		}
		// This is outside the try, so a failure while sending reaches run.
		sendResponse( out, r );
	}

	/**
	 * Function used to process a POST HTTP request. Handles the request by pulling
	 * the requested URI and looking up the coresponding httpprovider.  If the request
	 * points to a non-exsistent module, a not found response is generated.  Otherwise
	 * url encoded post data is added to the variable database and the processHttp
	 * function in the provider is called.  A reference to the original input stream is
	 * kept in the provider. The HttpResponse returned by the provider is sent to the client.
	 * @param in The input stream from the client
	 * @param out the output steam to the client
	 * @param uri the URI requested from the client
	 * @param vars the name/value pairs (form data) passed to this thread from the client
	 * @see HttpProvider
	 * @see HttpResponse
	 * @see #getProvider(String)
	 * @see #handleGet(OutputStream, String, Hashtable)
	 * @see #addVars(Hashtable, String)
	 * @see #registerURL(String, Class)
	 */
	protected void handlePost( BufferedReader in, OutputStream out, String uri, Hashtable vars ) throws Exception {

		// Name of file requested with post parameters tagged on 
		String reqfile = uri;

		// Check for variables appended to file and return the name of the file
		//without any appended variables
		int t = reqfile.indexOf( "?" );

		// Attempt to locate the provider
		HttpProvider provider = null;
		HttpResponse r;

		// If we have appended vars, they should be processed here
		if ( t > 0 ) {
			// Have some tokens to process
			reqfile = uri.substring( 0, t );
			// Query vars are added before the body, so a name in both gets "query&body".
			addVars( vars, uri.substring( t + 1 ) );
		}

		// Lookup the class based on the requested uri
		provider = getProvider( reqfile );

		// Return 404 if the requested file was not found
		if ( provider == null ) {
			// Returns file not found (404) error
			NotFoundResponse r1 = new NotFoundResponse( reqfile );
			// varsdb has not been refreshed for this request yet.
			sendResponse( out, r1 );
			return;
		}

		// Save the input stream to be read for data if the provider desires it
		provider.setPostStream( in );

		// Get some header info
		String ctype = (String)vars.get( "Content-type" );
		String len = (String)vars.get( "Content-length" );
		int charsLeft = 0;

		// Read in post data from the stream
		if ( len != null ) {
			// A non-numeric Content-length throws NumberFormatException into run's error page.
			// Zero or a negative value reads no body.
			charsLeft = (new Integer( len )).intValue();
		}

		// If data has been sent, add it to the name/value pair database
		if ( ctype == null || ctype.indexOf( "urlencode" ) > 0 ) {
			// A missing Content-type is treated as form data. indexOf > 0 matches
			// "application/x-www-form-urlencoded". Other types are left unread on the reader
			// already handed to the provider.
			int read = 1;
			// Reads one char at a time so it never reads past the body into the next request.
			// charsLeft counts chars, which equal bytes only for ASCII bodies such as URL-encoded
			// ones.
			char c[] = new char[1];
			StringBuffer buf = new StringBuffer( 300 );

			// Read in the characters of the post data
			while ( charsLeft > 0 ) {
				// Wait WAIT_TIME at a time for data to arrive, MAX_TIMEOUT times at most
				for ( int x = 0; in.ready() == false; x++ ) {
					// Allows about 20 s (1000 waits of 20 ms) of silence per character, and the
					// count restarts for each one. The timeout is rethrown in run and answered
					// with 408.
					if ( x == MAX_TIMEOUT ) throw new HttpTimeoutException();
					Thread.sleep( WAIT_TIME );
				}

				// Read in the bytes and subtract that value from the length 
				read = in.read( c );
				// At end of stream, whatever was read so far is still parsed.
				if ( read < 0 ) break;
				charsLeft -= read;
				buf.append( c );
			}

			// Split and pass the form name/value pairs to the hashtable 
			logIn( buf.toString().trim() );
			// trim drops any line ending sent after the body.
			addVars( vars, buf.toString().trim() );
		} 

		// Save the variable database for use if a error arises
		varsdb = (Hashtable)vars.clone();

		// Write provider response to the OutputStream
		r = provider.processHttp( vars );
		sendResponse( out, r );
	}

	/**
	 *  shutdown activeThreads Web Server
	 *
	 */
	private static void killActiveThreads() {
		// Each thread is removed before it is flagged, so its own removal in finally later finds
		// nothing.
		synchronized ( m_activeThreads ) {
			Enumeration keys = m_activeThreads.keys();
			HttpProcessThread thread = null;
			Integer key = null;
			while ( keys.hasMoreElements() ) {
				key = (Integer)keys.nextElement();
				thread = (HttpProcessThread)m_activeThreads.remove( key );
				//remove it from the elements list.

				try {
					// close only sets the flag. A thread inside a provider or reading post data
					// stops at its next readLine.
					thread.close();
				} // close the clients thread.
				catch ( Exception e ) {}
			}
		}
	}

	/**
	 *  Currently does nothing.
	 */
	public static void killDeadSockets() {
	}

	/**
	 *  Log the input headers, and input data
	 *
	 * @param str - content to write
	 */
	public void logIn( String str ) {
		if ( m_traceRequests ) {
			// The hex hashCode and request number tell connections and requests apart in
			// interleaved output.
			System.out.println( Integer.toHexString( this.hashCode() ) + " [" + m_currReqNumber + "]<-- " + str );
			System.out.flush();
		}
	}

	/**
	 *  Log the responses
	 *
	 * @param str - content to write
	 */
	public void logOut( String str ) {
		if ( m_traceRequests ) {
			System.out.println( Integer.toHexString( this.hashCode() ) + " [" + m_currReqNumber + "][" + m_writtenContentLen + "]--> " + str );
			System.out.flush();
		}
	}

	/**
	 *  Used by run to receive header lines from the socket.
	 *
	 * @param mandatory      true if we must have a line, false if no line acceptable
	 * @param breakOnBlank   set to true if we should return when a blank line is read
	 * @return - last line read from socket
	 */
	protected String readLine( boolean mandatory, boolean breakOnBlank ) throws HttpSyntaxException, HttpBreakException, IOException, InterruptedException {
		String line = null;

		// Wait for input data from the socket....
		for ( int x = 0; m_running && ( x < MAX_TIMEOUT ) && ( m_in.ready() == false ); x++ ) Thread.sleep( WAIT_TIME );

		// The flag is checked before reading. If the ~20 s wait runs out with the flag still set,
		// readLine is called anyway and may block.
		if ( m_running == false ) throw new HttpBreakException();

		line = m_in.readLine();
		// End of stream where a line is required becomes a 400 answer in run.
		if ( line == null && mandatory == true ) throw new HttpSyntaxException();

		return line;
	}

	/**
	 * Used for dynamically associating a URL path to an HttpProvider class.
	 * When a URL is specified, the HttpProvider's processHttp function is called.
	 * Function checks for collitions with any previous URLs registered and
	 * catches those by throwing an Exception.<BR><BR>
	 * Refer to the HttpProvider class for details on how to implement an HttpProvider
	 * page.
	 * @param uri URI path to associate with the provider.
	 * @param handler Class object (eg. handler.getClass()) that coresponds to the
	 *       URL specified in uri.
	 * @throws Exception if the chosen URI already exsists in the table
	 * @see HttpProvider
	 * @see HttpResponse
	 */
	public static void registerURL( String uri, Class handler ) throws Exception {
		// Check the table - no duplicates
		if ( URLTable.containsKey( uri ) )
			throw new Exception( "Class already registered for URL path: " + uri );
		//Default to relative to the root mount point
		else if ( !uri.startsWith( "/" ) )
			uri = "/" + uri;

		// Save the URL
		URLTable.put( uri, handler );
	}

	/**
	 * Used for dynamically associating a virtual URL path to an HttpProvider class.
	 * Function checks for collitions with any previous URLs registered and
	 * catches those by throwing an Exception.
	 * Example:  if "/test" is registered as a virtual URL and servlet.java is associated 
	 * with a URL and servlet.java contains a link such as <a href=servlet.java?Submit>,
	 * a test address such as: /test/servlet.java?Submit could be entered into the 
	 * browser and the link in servlet.java will then have a url of /test/servlet.java.
	 * @param uri URI path to associate with the provider.
	 * @param handler Class object (eg. handler.getClass()) that coresponds to the
	 *       URL specified in uri.
	 * @throws Exception if the chosen URI already exsists in the table
	 * @see HttpProvider
	 * @see HttpResponse
	 */
	public static void registerVirtURL( String uri, Class handler ) throws Exception {
		// Check the table - no duplicates
		if ( virtTable.containsKey( uri ) )
			throw new Exception( "Class already registered for Virtual URL path: " + uri );
		//Default to relative to the root mount point
		else if ( !uri.startsWith( "/" ) )
			uri = "/" + uri;

		// Save the URL
		virtTable.put( uri, handler );
	}

	/**
	 * Used for dynamically deassociating a URL path from an HttpProvider class.
	 * Nothing happens if the URI is not registered.<BR><BR>
	 * Refer to the HttpProvider class for details on how to implement a new HttpProvider
	 * page.
	 * @param uri URI path associated with the provider
	 * @see HttpProvider
	 * @see HttpResponse
	 */
	public static void removeURL( String uri ) {
		// Only remove registered URLs
		if ( URLTable.containsKey( uri ) ) {
			URLTable.remove( uri );
		}
	}

	/**
	 * Used for dynamically deassociating a Virtual URL path from an HttpProvider class.
	 * Nothing happens if the URI is not registered.
	 * @param uri URI path associated with the provider
	 * @see HttpProvider
	 * @see HttpResponse
	 */
	public static void removeVirtURL( String uri ) {
		// Only remove registered URLs
		if ( virtTable.containsKey( uri ) ) {
			virtTable.remove( uri );
		}
	}

	/**
	 * Function that does the actual processing of the thread
	 */
	public void run() {
		try {
			//register this object
			synchronized ( m_activeThreads ) {
				// Keyed by hashCode; the finally block removes it with the same key.
				m_activeThreads.put( new Integer( this.hashCode() ), this );
			}

			String uri = null,
					line = null,
					method = null,
					httpVersion = null;

			boolean hasHeaders = false;

			Hashtable vars = new HashtableIgnoreCase( 30 );

			hasHeaders = true;

			while ( m_running ) {
				// Loop to process every method request on the open socket...if the
				// response lets you do so.

				//try to get the request line, if any problems break thread
				line = null;
				do {
					// Blank lines between keep-alive requests are skipped, and end of stream ends
					// the connection without a reply.
					line = readLine( false, false );
					// End of stream: stop processing this connection
					if ( line == null ) throw new HttpBreakException();
				} while ( line.equals( "" ) );

				// Read request line
				m_currReqNumber++;
				logIn( line );

				// Read in the first header line and decide how to process
				int x = line.indexOf( " " );
				// For "GET /a HTTP/1.1", x is 3 and y is 6. A line with one space has x == y.
				int y = line.lastIndexOf( " " );

				// Want at least 2 spaces
				// GET /something HTTP/1.1
				// x   ^         y       ^
				if ( x == -1 || x == y ) {
					// Send 400 Error (bad request)
					HttpResponse re = new HttpResponse();
					re.setStatus( "400 Bad Request" );
					re.addLine( "<HTML><HEAD><TITLE>400 Bad Request</TITLE></HEAD><BODY> " );
					re.addLine( "<H1>Error in Request syntax</H1>" );
					re.addLine( "<pre>" );
					re.addLine( NotFoundResponse.escapeHtml( line ) );
					re.addLine( "</pre></BODY></HTML>" );
					sendResponse( m_out, re );
					return; // no method to dispatch: close the connection
				} else {
					//Break up the elements
					method = line.substring( 0, x );
					// The uri is everything between the first and last space, so it may itself
					// contain spaces.
					uri = line.substring( x + 1, y );
					httpVersion = line.substring( y + 1 );

					// Allocate hashtable for real
					hasHeaders = true;
					// A fresh table per request keeps headers from carrying over to the next
					// keep-alive request.
					vars = new HashtableIgnoreCase( 30 );
				}
				// Headers	
				while ( hasHeaders ) {
					// End of stream inside the headers throws HttpSyntaxException and is answered
					// with 400.
					line = readLine( true, true );
					logIn( line );

					if ( line == null || line.equals( "" ) ) {
						hasHeaders = false;
					} else {
						// Add the key words to a list
						int i = line.indexOf( ":" );
						// The value is taken to start two characters after the colon, as in "Name:
						// value". A line with no colon throws StringIndexOutOfBoundsException
						// here, and the last catch in run logs it and closes the connection
						// without a response. A repeated header replaces the earlier one.
						vars.put( line.substring( 0, i ), line.substring( i + 2 ) );
					}
				}

				// add the connecting host name to VARS, just incase we need it.
				if ( m_inSock != null ) vars.put( "connectingHost", m_inSock.getInetAddress().getHostName() );

				//add in a custom rootNameLabel
				String rootNameLabel = InetAddress.getLocalHost().getHostName();
				if ( rootNameLabel == null ) {
					rootNameLabel = (String)vars.get( "Host" );
					if ( rootNameLabel == null ) rootNameLabel = "Root Node";
					else if ( rootNameLabel.indexOf( ":" ) == ( rootNameLabel.length() - 5 ) ) //does the host tail with :PORT_NUM
					{
						if ( rootNameLabel.length() > 4 )
							rootNameLabel = rootNameLabel.substring( rootNameLabel.length() - 5 );
					}
				}
				vars.put( "rootNameLabel", rootNameLabel );

				// Only this machine may shut the server down or switch its logging
				boolean local = m_inSock == null || m_inSock.getInetAddress().isLoopbackAddress();

				// Now we have Method URI and headers. If post,
				// then next element is data
				try {

					// From a non-loopback peer, SHUTDOWN falls through to 405.
					if ( method.equals( "SHUTDOWN" ) && local ) {
						killActiveThreads();
						// killActiveThreads also flags this thread; the return then closes this
						// socket in finally.
						m_listener.shutdown();
						return;
					} else if ( method.equals( "GET" ) ) {
						handleGet( m_out, uri, vars );
					} else if ( method.equals( "POST" ) ) {
						handlePost( m_in, m_out, uri, vars );
					} else if ( method.equals( "LOGGING" ) && local ) {
						// The flag comes from the uri field, as in "LOGGING true HTTP/1.0". The
						// field is static, so all connections are affected.
						if ( uri.equalsIgnoreCase( "true" ) ) m_traceRequests = true;
						else m_traceRequests = false;
						return; //return so that the keep-alive wont mess us up.
					} else {
						// Something other than GET or POST
						// Send 405 Error
						HttpResponse re = new HttpResponse();
						re.setStatus( "405 Method Not Allowed" );
						re.addLine( "<HTML><HEAD><TITLE>405 Method Not Allowed</TITLE></HEAD><BODY>" );
						re.addLine( "<H1>" + NotFoundResponse.escapeHtml( method ) + " is not supported.</H1>" );
						re.addLine( "</BODY></HTML>" );
						sendResponse( m_out, re );
					}
				} catch ( HttpTimeoutException e ) {
					// Rethrown so the outer handler sends 408 and closes the connection.
					throw e; // answered 408 below
				} catch ( Exception e ) {
					// varsdb holds this request's data only if the failure came after the clone. A
					// bad escape in the query or a non-numeric Content-length fails earlier, so
					// the "before provider" list shows the previous request or nothing.
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					PrintWriter pw = new PrintWriter( baos );
					e.printStackTrace( pw );
					pw.flush();
					String stackTrace = NotFoundResponse.escapeHtml( baos.toString() );

					int ind = 1;
					HttpResponse re = new HttpResponse();
					re.addLine( "<HTML><HEAD><TITLE>Error During Processing of Http Request</TITLE></HEAD><BODY>" );
					re.addLine( "<H1>Error during processing of HTTP request " + NotFoundResponse.escapeHtml( uri ) + "</H1><BR><HR>" );
					re.addLine( "Error:<BR>" + NotFoundResponse.escapeHtml( e.getMessage() ) );
					re.addLine( "<BR>Error detected-Please email this page to your Acme Diagnostics Support Specialist<BR><HR><BR>" );
					re.addLine( "Stack Trace:<BR>" );
					re.addLine( stackTrace + "<BR><HR><BR>" );
					re.addLine( "Contents of http request before provider:<BR>" );
					Enumeration keys = varsdb.keys();
					Enumeration vals = varsdb.elements();
					while ( vals.hasMoreElements() ) {
						re.addLine( ind + ". " + NotFoundResponse.escapeHtml( String.valueOf( keys.nextElement() ) ) + "=" + NotFoundResponse.escapeHtml( String.valueOf( vals.nextElement() ) ) + "<BR>" );
						ind++;
					}

					re.addLine( "<BR><HR><BR>Contents of http request after provider:<BR>" );

					keys = vars.keys();
					vals = vars.elements();
					ind = 1;
					while ( vals.hasMoreElements() ) {
						re.addLine( ind + ". " + NotFoundResponse.escapeHtml( String.valueOf( keys.nextElement() ) ) + "=" + NotFoundResponse.escapeHtml( String.valueOf( vals.nextElement() ) ) + "<BR>" );
						ind++;
					}
					re.addLine( "<HR></BODY></HTML>" );
					sendResponse( m_out, re );
					logOut( "Error During processing of Http request " + uri );
					logOut( "  " + e );
					e.printStackTrace();
				}
				// Response header is set to keep alive
				String keepAlive = ( String )vars.get( "Connection" );
				//see if the request is 1.0 or 1.1
				if ( ( keepAlive == null && httpVersion.equals( "HTTP/1.0" ) ) || ( keepAlive != null && !keepAlive.equalsIgnoreCase( "Keep-Alive" ) ) )
					return;
			}
		} catch ( SocketException e ) {
			logOut( "SocketException: " + e );
		} catch ( IOException e ) {
			logOut( "IOException: " + e );
		}
		//Thread was stopped or client closed the connection
		catch ( HttpBreakException e ) {
		} catch ( HttpTimeoutException e ) {
			// Send Error 408 request has timed out
			HttpResponse re = new HttpResponse();
			re.setStatus( "408 Request Timeout" );
			re.addLine( "<HTML><HEAD><TITLE>408 Request Timeout</TITLE></HEAD><BODY>" );
			re.addLine( "The client did not produce a request within the time that the server" );
			re.addLine( "was prepared to wait. The client MAY repeat the request without" );
			re.addLine( "modifications at any later time." );
			re.addLine( "</BODY></HTML>" );
			try {
				sendResponse( m_out, re );
			} catch ( Exception e1 ) {}
		} catch ( HttpSyntaxException e ) {
			// Send Error 400 Error (bad request)
			HttpResponse re = new HttpResponse();
			re.setStatus( "400 Bad Request" );
			re.addLine( "<HTML><HEAD><TITLE>400 Bad Request</TITLE></HEAD><BODY> " );
			re.addLine( "<H1>Error in Request syntax</H1>" );
			re.addLine( "No Data" );
			re.addLine( "</BODY></HTML>" );

			try {
				sendResponse( m_out, re );
			} catch ( Exception e1 ) {}
		} catch ( Exception e ) {
			System.err.println( "Recovered from Error\n During processing of Http request: \n" + e );
			e.printStackTrace();
		} finally {
			// Close the socket
			logOut( "Closing Socket" );
			try {
				// Just close the connection
				if ( m_out != null ) {
					// Flushed before closing so buffered output is sent; output is closed before
					// input.
					m_out.flush();
					m_out.close();
					m_out = null;
				}
				if ( m_in != null ) {
					m_in.close();
					m_in = null;
				}
				// With the stream constructor m_inSock is null. The exception is swallowed after
				// both streams are already closed.
				m_inSock.close();
			} catch ( Exception e ) {
			}
			//remove this object from the active Threads
			synchronized ( m_activeThreads ) {
				m_activeThreads.remove( new Integer( this.hashCode() ) );
			}
		}
	}

	/**
	 * Sends a line to the output stream followed by a newline
	 * @param out the socket's outputstream to write to
	 * @param s the String to write out followed by a newline
	 * @return the number of bytes written
	 */
	protected int send( OutputStream out, String s ) throws Exception {

		// Send a line followed by a newline
		byte[] b = s.getBytes();
		// The count uses the default-charset encoding. sendResponse resets it, so it covers only
		// lines written through send, not bytes a response writes straight to the stream.
		m_writtenContentLen += b.length;
		out.write( b );
		m_writtenContentLen += endlBytes.length;
		// Every line ends with endl, a bare "\n".
		out.write( endlBytes );
		logOut( s );
		return ( b.length + endlBytes.length );
	}

	/**
	 * Function used to handle sending a response to the client.  Sends HTTP 
	 * headers and then proceeds to send the data that represents the body of the
	 * message.
	 * @param out the output stream to write to
	 * @param r the response to send to the client
	 * @see HttpResponse
	 */
	protected void sendResponse( OutputStream out, HttpResponse r ) throws Exception {
		// Set a pointer in the HttpReponse (or subclass)
		// to this thread handeler in case the response class
		// needs to do something filthy.  This reduces
		// the security of the server by allowing
		// an External function to directly manipulate the client
		// input or output streams.
		r.setProcThread( this );
		int contentLength = 0;
		boolean useGZip = false;
		// Check if the client can accept gzip files
		if ( r.isGZable() ) {
			// Accept-Encoding is read from the varsdb snapshot, not from the request's vars. The
			// 400, 404, 405 and 408 paths send before this request's snapshot is taken, so they
			// see the previous request's headers or an empty table.
			String encoding = ( String )varsdb.get( "Accept-Encoding" );
			if ( encoding == null ) encoding = "";
			if ( encoding.indexOf( "gzip" ) >= 0 ) {
				// If hasGZipFailed reports true after the size is taken, the plain size and plain
				// body are sent instead.
				contentLength = r.getGZContentSize();
				//if gzip has failed, we want to send just the straight up contents
				if ( !r.hasGZipFailed() )
					useGZip = true;
			}

		}

		send( out, "HTTP/1.1 " + r.getStatus() );
		send( out, "Date: " + new Date().toString() );
		send( out, "Server: JavaHttpServer/0.1" );
		// This Date.toString form is the one handleGet parses for If-Modified-Since.
		send( out, "Last-Modified: " + r.getModDate().toString() );
		send( out, "Content-type: " + r.getContentType() );
		if ( useGZip ) {
			send( out, "Content-length: " + contentLength );
			send( out, "Content-Encoding: gzip" );
		} else
			send( out, "Content-length: " + r.getContentSize() );

		send( out, "Content-Language: en-us" );
		// The fixed headers are flushed before the response writes its own.
		out.flush();

		//Dont count headers as body bytes
		m_writtenContentLen = 0;

		// Write out additional headers of the response
		r.writeHeader( out );

		// Blank line ends the headers
		send( out, "" );

		//
		// Now write out the content and calc the size
		//
		m_writtenContentLen = 0;
		if ( useGZip ) {
			r.writeGZipContent( out );
		} else
			r.writeContent( out );
		// The total counts only output that went through send after the reset.
		logOut( "Total body bytes written: " + m_writtenContentLen );
		out.flush();
	}

	/**
	 *  turns on/off the logging of requests coming into the Http Server
	 *
	 * @param flag - true to turn on
	 */
	public void traceRequests( boolean flag ) {
		// The field is static, so this switches tracing for every thread.
		m_traceRequests = flag;
	}

	/**
	 *  are we logging requests
	 *
	 * @return - true if we are tracing requests
	 */
	public boolean tracingRequests() {
		return m_traceRequests;
	}
}
