/*
 * Serves a guestbook through the HttpProvider interface. A request without a firstname attribute
 * gets an HTML form that posts firstname and lastname fields back to /guestbook. A request
 * carrying them gets a page built by HttpExceptionResponse whose title thanks the visitor by the
 * HTML-escaped names.
 */
package HttpServer;

import java.io.BufferedReader;
import java.util.Hashtable;

public class GuestBookProvider implements HttpProvider {
    protected BufferedReader m_postIn = null;

    public GuestBookProvider() {
    }

    public void clean() throws Exception {
    }

        
    public HttpResponse processHttp(Hashtable attrs) throws Exception {
        HttpResponse resp = new HttpResponse();
        
        // The presence of the firstname key alone picks the branch; lastname is read without a
        // check.
        if (!attrs.containsKey("firstname")) {
            resp.addLine("<HTML><HEAD><TITLE>Guestbook</TITLE></HEAD>");
            resp.addLine("<BODY>");
            resp.addLine("<H1>Fill in my guestbook!</H1>");
            resp.addLine("<FORM METHOD=\"POST\" ACTION=\"/guestbook\">");
            resp.addLine("<PRE>");
            resp.addLine("First Name:\t<INPUT TYPE=\"TEXT\" NAME=\"firstname\">");
            resp.addLine("Last Name:\t<INPUT TYPE=\"TEXT\" NAME=\"lastname\">");
            resp.addLine("");
            resp.addLine("<INPUT TYPE=\"SUBMIT\"> <INPUT TYPE=\"RESET\">");
            resp.addLine("</FORM></BODY></HTML>");
        } else { 
            // Both names are escaped here because HttpExceptionResponse puts its title into the
            // markup as given.
            String first = NotFoundResponse.escapeHtml((String)attrs.get("firstname"));
            String last = NotFoundResponse.escapeHtml((String)attrs.get("lastname"));
            resp = new HttpExceptionResponse("Thank you "+ first + " " + last, new NullPointerException("Hi Robin."));
        }
        return (resp);
    }
        
        
    public void setPostStream(BufferedReader in) throws Exception {
        m_postIn = in;
    }

}
