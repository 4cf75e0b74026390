/*
 * Package-private checked exception carrying no message or data.
 */
package HttpServer;

class HttpBreakException extends Exception {

    public HttpBreakException() {
        super();
    }
}
