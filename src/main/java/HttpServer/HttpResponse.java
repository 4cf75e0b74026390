package HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.Date;
import java.util.Vector;

public class HttpResponse{

    protected HttpProcessThread m_procThread = null; // Thread that is at this moment processing the request for this response.
    protected String m_ContentType = "text/html"; // Default content type is text html
    protected Vector m_lines = new Vector(200,200); // Create new vector with an estimated initial size of 200 and 200 increment size (see Vector doc)
    protected Vector m_headerLines = new Vector(10,10); // create him with 10 initially and 10 incrementally
    protected int m_size = 0; // size of content in bytes when cr/lfs are included
    protected Date m_mod = new Date(); // Dont see any use for this yet
    protected String m_status = "200 Document Follows"; // Default status is '200 Document follows'
    protected byte[] m_linesGZipped = null; // GZipped version of lines.
    protected boolean m_isGZable = true; // default = true
    protected boolean m_isGZipped = false; // whether the lines are already compressed
    protected boolean m_GZipFailed = false; // did compression fail
    protected int m_GZfailures = 0; // how many times failed

    // Size of the platform line separator in bytes.
    // TERMSIZE is used to calculate size of content.
    private static final int TERMSIZE = System.getProperty("line.separator").getBytes().length;

public HttpResponse() {
}

    public HttpResponse(String content_type) {

        m_ContentType = content_type;

    }

public void addHeaderDir(String key, String value) {

	m_headerLines.addElement(key + ": " + value);

}

    public void addLine(String l) {

        // Use termsize in case we are running on another platform other than Windows.
		m_size += l.getBytes().length + TERMSIZE;
        m_lines.addElement(l);

    }

    /**
     * Returns the size in bytes of the body portion of this response.
     */
    public int getContentSize() {

        return m_size;

    }

    public String getContentType() {

        return m_ContentType;

    }

    /**
     * GZIP SPECIFIC METHOD
     * Returns the size of the gzipped content, gzipping it first if needed.
    */
    public int getGZContentSize() {

        int bytesWritten = 0;

        if (m_isGZipped) {
            bytesWritten = m_linesGZipped.length;
        } else {
            gzipLines();
            bytesWritten = m_linesGZipped.length;
        }

        return bytesWritten;
    }

public Date getModDate() {

	return m_mod;

}

public HttpProcessThread getProcThread() {

	return m_procThread;

}

public String getStatus() {

	return m_status;

}

    /***********************************
    * GZ Specific methods specifically added for GZip compression.
    ***********************************/
    protected void gzipLines() {

        byte[] crlf = null;
        java.io.ByteArrayOutputStream byteArrOut = null;
        java.util.zip.GZIPOutputStream gzout = null;
        HttpProcessThread procThread = getProcThread();

        // Try to compress 3 times.
        for (int i = 0; i < 3; i++) {

            // The lines are compressed into an in-memory buffer so the gzipped
            // data can be written to the destination stream later.
            try {
                // Start compressing the data
                byteArrOut = new java.io.ByteArrayOutputStream();
                gzout = new java.util.zip.GZIPOutputStream(byteArrOut);
                // Compress each line and output as bytes
                for (int j = 0; j < m_lines.size(); j++) {
                    byte[] out = ((String) m_lines.elementAt(j)).getBytes();
                    gzout.write(out, 0, out.length);
                    crlf = System.getProperty("line.separator").getBytes();
                    gzout.write(crlf, 0, crlf.length);
                }
                gzout.finish();

                // Put the gzipped data into the byte[]
                m_linesGZipped = byteArrOut.toByteArray();

                // Cleanup
                gzout.close();

                m_isGZipped = true;

                procThread.logOut("GZCompression complete.");
                break;
            } catch (Exception e) {
                m_GZfailures++;
                if (m_GZfailures >= 3) {
                    m_GZipFailed = true;
                }
                procThread.logOut("GZFailure logged [" + m_GZfailures + "]: " + e);
             }
         }
     }

    protected boolean hasGZipFailed() {
        return m_GZipFailed;
    }

    protected boolean isGZable() {
        return m_isGZable;
    }

public void setGZable(boolean yesNo) {
	m_isGZable = yesNo;
}

public void setModDate(Date d) {

	m_mod = d;

}

public void setProcThread(HttpProcessThread procThread) {
	m_procThread = procThread;
}

public void setStatus(String s) {

	m_status = s;

}

/**
 * Response is sent out to a stream
 */
public void writeContent(OutputStream out) {

	try {

        // send response body back to client
        for (int i = 0; i < m_lines.size(); i++) {
            if (m_procThread != null) {
                m_procThread.logOut((String) m_lines.elementAt(i));
            }
            out.write(((String) m_lines.elementAt(i)).getBytes());
            out.write((System.getProperty("line.separator")).getBytes());
        }
        out.write((System.getProperty("line.separator")).getBytes());
        out.flush();


	} catch (SocketException se) {
	} catch (IOException e) {
		System.err.println("Error during writeContent of HTTPResponse: " + e);
		e.printStackTrace();
	}

}

public void writeGZipContent(OutputStream out) {

    HttpProcessThread procThread = getProcThread();

    // if gzip failed before, then don't bother trying it all over again.
    if (m_GZipFailed == true) {
        procThread.logOut("GZip Compression failed for this page.  Sending as normal output.");
        writeContent(out);
        return;
    }

    try {

        // Let's check to see if the page has already been gzipped
        if (m_isGZipped) {
            out.write(m_linesGZipped);
            out.flush();
            procThread.logOut("Sent GZipped page. Size: " + m_linesGZipped.length);
        } else {
            gzipLines();
            writeGZipContent(out);
        }

    } catch (SocketException se) {
    } catch (IOException e) {
        System.err.println("Error during writeGZipContent of HTTPResponse: " + e);
        e.printStackTrace();
    }

}

/**
 * Header lines are sent out to a stream
 */
public void writeHeader(OutputStream out) {

    try {

        for (int i = 0; i < m_headerLines.size(); i++) {
            if (m_procThread != null) {
                m_procThread.logOut((String) m_headerLines.elementAt(i));
            }
            out.write(((String) m_headerLines.elementAt(i)).getBytes());
            out.write((System.getProperty("line.separator")).getBytes());
        }
        out.flush();

    } catch (IOException e) {
        System.err.println("Error during writeHeader of HTTPResponse: " + e);
        e.printStackTrace();
    }

}

}
