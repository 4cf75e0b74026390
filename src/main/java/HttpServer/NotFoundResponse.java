/*
 * Builds a no-cache 404 page that names the requested path, escaped. escapeHtml is also reused by
 * other providers to render request data.
 */
package HttpServer;

public class NotFoundResponse extends HttpResponse {

    /**
     * Hides the inherited flag, so isGZable here reports false even after setGZable, which writes
     * the parent's field.
     */
    protected boolean m_isGZable = false;

public NotFoundResponse(String path) {

	 StringBuffer buffer = new StringBuffer(200);

	 addHeaderDir("Cache-Control", "no-cache");

	 setStatus("404 Not Found");

	 buffer.append("<B>404 Not Found</B><P>Could not find the path '");
	 // A path such as a<b> is shown as text, becoming a&lt;b&gt;.
	 buffer.append(escapeHtml(path));
	 buffer.append("'.");

	 addLine(buffer.toString());

}

    protected boolean isGZable() {
        return m_isGZable;
    }

    // Escapes HTML special characters so the text is shown as-is in the page.
    static String escapeHtml(String s) {
        // Null passes through instead of failing.
        if (s == null) {
            return null;
        }
        StringBuffer escaped = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '&': escaped.append("&amp;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\'': escaped.append("&#39;"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }
}
