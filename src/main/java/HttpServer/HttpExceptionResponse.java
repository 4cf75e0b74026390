/*
 * Builds an HTML error page. The constructor emits the title as page title and heading, a no-cache
 * header and the escaped exception text. writeContent then appends the escaped stack trace in a
 * pre block and closes the body and html tags.
 */
package HttpServer;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;

public class HttpExceptionResponse extends HttpResponse {

    Throwable m_e;
    protected boolean m_isGZable = false;

    public HttpExceptionResponse(String title) {
        this(title, null);
    }

    public HttpExceptionResponse(String title, Throwable e) {
        super();
        addLine("<HTML><HEAD><TITLE>" + title + "</TITLE></HEAD>");
        addLine("<BODY><H1>" + title + "</H1>");
        addHeaderDir("Cache-Control", "no-cache");
        if (e != null)
            addLine(NotFoundResponse.escapeHtml(e.toString()));
        m_e = e;
    }

    protected boolean isGZable() {
        return m_isGZable;
    }

    /**
     * The base content goes out first, so the trace follows the constructor's lines; the flush
     * pushes the PrintWriter's buffered text into out.
     */
    public void writeContent(OutputStream out) {
        super.writeContent(out);
        PrintWriter pw = new PrintWriter(new OutputStreamWriter(out));
        pw.println("<pre>");
        if (m_e != null) {
            StringWriter trace = new StringWriter();
            m_e.printStackTrace(new PrintWriter(trace));
            pw.print(NotFoundResponse.escapeHtml(trace.toString()));
        }
        pw.println("</pre>");
        pw.println("</body></html>");
        pw.flush();
    }
}
