/*
 * A checked exception for HTTP timeouts, with an optional detail message.
 */
package HttpServer;

class HttpTimeoutException extends java.lang.Exception {
	public HttpTimeoutException() {
		super();
	}
	
	public HttpTimeoutException(String s) {
		super(s);
	}
}
