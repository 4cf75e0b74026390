/*
 * A checked exception for HTTP syntax errors, with an optional detail message.
 */
package HttpServer;

class HttpSyntaxException extends java.lang.Exception {
	public HttpSyntaxException() {
		super();
	}
	
	public HttpSyntaxException(String s) {
		super(s);
	}
}
