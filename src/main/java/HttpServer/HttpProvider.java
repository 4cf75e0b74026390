package HttpServer;

import java.io.BufferedReader;
import java.util.Hashtable;

/**
 * Interface class used for HttpProviders to inter-operate correctly with the
 * HttpProcessThread class.<BR><BR>
 * The HttpProvider interface requires that a module include three basic funcions.<BR>
 * <A HREF="HttpProvider.html#processHttp(Hashtable)">The general use function</A><BR>
 * <A HREF="HttpProvider.html#setPostStream(BufferedReader)">The postStream setter</A><BR>
 * and <A HREF="HttpProvider.html#clean()">logical cleaning and termination</A>
 * function<BR><BR>
 * Classes not implementing this interface can not be used as providers by HttpServer.
 */
public interface HttpProvider {

	/**
	 * The Function to set the post data stream.  Passes the stream that contains
	 * the post variables.  Functions from BufferedReader can then be used
	 * to process the data.
	 * @param in Stream to be parsed.
	 * @see #processHttp(Hashtable)
	 */
	public void setPostStream( BufferedReader in ) throws Exception;

	/**
	 * The Function to handle the processing of the module on an HTTP request.
	 * Uses a Hashtable to supply variables that might be needed to execute the 
	 * HTTP request.  The Hashtable contains the request headers and the form
	 * name=value pairs.
	 *
	 * @param vars Hashtable containing the HTTP headers and all of the name=value pairs
	 * @throws Exception if an error occurs during processing of the request
	 * @return Returns an HttpResponse object to be sent to the client.
	 */
	public HttpResponse processHttp( Hashtable vars ) throws Exception;

	/**
	 * Cleans up all data and closes the connections if any are not closed.
	 * @throws Exception if an error is encountered during the cleanup.
	 */
	public void clean() throws Exception;

}
