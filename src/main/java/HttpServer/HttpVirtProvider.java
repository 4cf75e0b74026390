/*
 * Answers each request with one fixed file whose path joins the two strings from the constructor
 * or setVirtURL, ignoring the request data; the POST stream and redirect flag are stored here.
 */
package HttpServer;

import java.io.BufferedReader;
import java.util.Hashtable;

public class HttpVirtProvider implements HttpProvider {

    protected String m_virtRootURL = null;
    protected String m_virtSourceURL = null;

    protected BufferedReader m_postIn = null;

    protected boolean m_redirectPage = false;

    /**
     * Leaves both URL parts null, so setVirtURL must run before processHttp.
     */
    public HttpVirtProvider () {
    }

    public HttpVirtProvider(String url, String source) {
        setVirtURL(url, source);
    }

    public void clean() throws Exception {
        // No cleaning to be done yet.
    }

    public HttpResponse processHttp(Hashtable urlData) throws Exception {

        // Joined with no separator: "/www" and "index.html" give "/wwwindex.html".
        return new HttpFileResponse(m_virtRootURL + m_virtSourceURL);

    }

    public void setPostStream(BufferedReader in) throws Exception {

        m_postIn = in;

    }

    public void setVirtRedirect(boolean redirectPage) {

        m_redirectPage = redirectPage;

    }

    public void setVirtURL(String vURL, String sURL) {

        m_virtRootURL = vURL;
        m_virtSourceURL = sURL;

    }

}
