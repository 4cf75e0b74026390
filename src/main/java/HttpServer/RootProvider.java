/*
 * Answers root requests with a fixed frameset page. clean and setPostStream do nothing, so no
 * per-request state is kept.
 */
package HttpServer;

import java.io.BufferedReader;
import java.util.Enumeration;
import java.util.Hashtable;

public class RootProvider implements HttpProvider {

public void clean() throws Exception {

	// no cleaning to do

}

    /**
     * Older page that lists each urlData key and value as an escaped table row. processHttp does
     * not call it.
     */
    public HttpResponse old_processHttp(Hashtable urlData) throws Exception {

        HttpResponse ret = new HttpResponse();
        Enumeration keys = urlData.keys();

        String key = null;

        ret.addLine("<HTML>");
        ret.addLine("<HEAD><TITLE>Root Page</TITLE></HEAD>");
        ret.addLine("<BODY>");
        ret.addLine("<H1>Root Page</H1>");
        ret.addLine("<TABLE>");

        // Rows follow Hashtable enumeration order, not insertion order.
        while (keys.hasMoreElements()) {

            key = (String) keys.nextElement();

            // Each value must be a String, or the cast throws ClassCastException.
            ret.addLine("<TR><TD>"+NotFoundResponse.escapeHtml(key)+"</TD><TD>"+NotFoundResponse.escapeHtml((String) urlData.get(key))+"</TD></TR>");

        }

        ret.addLine("</TABLE>");
        ret.addLine("</BODY></HTML>");

        return ret;

    }

    /**
     * Ignores urlData, so every request gets the same page: an image frame on top, with two frames
     * side by side below it.
     */
    public HttpResponse processHttp(Hashtable urlData) throws Exception {

        HttpResponse ret = new HttpResponse();

        ret.addLine("<HTML><HEAD><TITLE>CompaqAnalyze</TITLE></HEAD>");
        ret.addLine("<FRAMESET rows=\"10%,*\">");
        ret.addLine("<FRAME src=\"/Cloud.gif\">");
        ret.addLine("<FRAMESET cols=\"10%,*\">");
        ret.addLine("<FRAME src=\"/test.htm\">");
        ret.addLine("<FRAME src=\"/guestbook\">");
        ret.addLine("</FRAMESET></FRAMESET>");
        ret.addLine("</HTML>");


        return ret;

    }

public void setPostStream(BufferedReader in) throws Exception {

	// not used for this object

}

}
