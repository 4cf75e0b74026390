package HttpServer;

/**
 * Class used to provide a response to an HTTP Redirect request.<BR>
 */
public class HttpRedirectResponse extends HttpResponse {

	protected boolean m_isGZable = false; //dont GZip this baby

	/**
	 * Constructs a new redirect object that, when written out, creates an HTTP
	 * redirect message to the passed url.
	 */
	public HttpRedirectResponse( String URL ) {
		addHeaderDir( "Location", URL );
		setStatus( "302 Moved Temporarily" );
		addLine( "<HTML><HEAD><TITLE>Redirected to " + URL + "</TITLE></HEAD>" );
		addLine( "<BODY>" );
		addLine( "Redirected to <a href=\"" + URL + "\">" + URL + "</a>" );
		addLine( "</BODY></HTML>" );
	}

	/**
	 * we dont need to gzip this one.
	 */
	protected boolean isGZable() {
		return m_isGZable;
	}
}
