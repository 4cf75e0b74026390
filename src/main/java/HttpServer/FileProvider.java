/*
 * Answers every HTTP request with a file response for Cloud.gif, ignoring request attributes and
 * post input; cleanup does nothing.
 */
package HttpServer;

import java.io.BufferedReader;
import java.util.Hashtable;

public class FileProvider implements HttpProvider {

	public void clean() throws Exception {
	}

	public HttpResponse processHttp(Hashtable attrs) throws Exception {
	
		return new HttpFileResponse("Cloud.gif");
	}

	public void setPostStream(BufferedReader in) throws Exception {
	}

}
