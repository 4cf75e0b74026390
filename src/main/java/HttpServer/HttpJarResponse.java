/*
 * Sends a resource found through a named class's class loader as an HTTP response. The constructor
 * opens the stream and records its size; any failure is kept as an error response in m_notFound,
 * which then supplies size, type and body. Content is copied byte by byte on VMS and in 1024-byte
 * blocks elsewhere.
 */
package HttpServer;

import com.compaq.svctools.desta.util.CheckJVMversion;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class HttpJarResponse extends HttpResponse {

	HttpFileResponse m_jarFileResponce = null;
	Class m_anchorClass = null;
	String m_resourceName = null;
	InputStream m_jarInStream = null;

	protected boolean m_isGZable = false;
	protected HttpExceptionResponse m_notFound = null;
	protected static Properties m_mimeTable = null;

	public static String s_mimeFile = "mime.txt";

	public HttpJarResponse(String anchorClass, String resourceName) throws Exception
	{
		super();

		try
		{	
			m_anchorClass = Class.forName(anchorClass);
			m_resourceName = resourceName;
			// The leading slash is dropped so getResourceAsStream resolves the name relative to
			// the anchor class's package rather than the classpath root.
			if (m_resourceName.startsWith("/")) m_resourceName = m_resourceName.substring(1);
			m_jarInStream = m_anchorClass.getResourceAsStream(m_resourceName);
			// available() is taken as the content length; a missing resource yields a null stream,
			// whose NullPointerException lands in the catch below.
			m_size = m_jarInStream.available();
			addHeaderDir("Cache-Control", "no-cache");
			if (m_anchorClass==null) m_notFound = 
				new HttpExceptionResponse("Could not find anchor class: "+anchorClass);
		} catch (Exception e) {
	      	m_notFound = 
		   		new HttpExceptionResponse("Problem encountered in HttpJarResponse class: "+anchorClass+"\n"+e);
		} 
	}

	public int getContentSize() {
       if (m_notFound != null) return (m_notFound.getContentSize());
       return (super.getContentSize());
	}

	public String getContentType() {
       String ret = null;
       if (m_notFound != null) ret = m_notFound.getContentType();
       else ret = getContentType(m_resourceName);
       return (ret);
   }

	public static String getContentType(String resourceName)
	{
		return HttpFileResponse.getContentType(resourceName);
	}

    protected boolean isGZable() {
        return (m_isGZable);
    }
	
	public void writeContent(OutputStream out) {


     if (m_notFound != null)
        m_notFound.writeContent(out);
     else 
     {
         try {
		 	if (CheckJVMversion.isOSvms()) writeVMSContent(out);
		 	else writeNormalContent(out);
         } catch (Exception e) {
            // A failure mid-stream appends an error body after whatever bytes were already
            // written.
            HttpExceptionResponse r =
                    new HttpExceptionResponse("Error Occurred during JarResponse send of "
                    + m_resourceName, e);
            r.writeContent(out);
        }
    }
 	} 

	public void writeNormalContent(OutputStream out) throws Exception 
	{

		final int BUFFERSIZE = 1024;
 
  		BufferedInputStream is = new BufferedInputStream(m_jarInStream);
		int i = 0;
		byte[] buffer=new byte[BUFFERSIZE];

  		while (i != -1)
		{
    	    i = is.read(buffer);
			// A full read writes the whole buffer; a short read copies only the bytes read, so a
			// final 300-byte read sends a 300-byte array.
			if (i == BUFFERSIZE) {
				out.write(buffer);
				out.flush();
				continue;
			}
			if (i < 0) {
				break;
			}
			byte[] buffer2 = new byte[i];
			System.arraycopy(buffer, 0, buffer2, 0, i);
			out.write(buffer2);
			out.flush();
  		}
		// The stream is closed here, so the body can be written only once per response.
		is.close();
		out.flush();
	}

 	public void writeVMSContent(OutputStream out) throws Exception 
	{
  		BufferedInputStream is = new BufferedInputStream(m_jarInStream);

		int i = 0;
  		while ((i = is.read()) != -1) {

    	    out.write(i);
  		}
		is.close();
		out.flush();
	}

}
