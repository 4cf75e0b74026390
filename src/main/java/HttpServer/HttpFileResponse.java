/*
 * Answers a request with the contents of a file, or with a NotFoundResponse when the file is
 * missing or no root directory has been set. Once m_notFound is set, status, header, content type,
 * size and body all come from it. Otherwise the file is streamed line by line for text types or in
 * byte blocks for others. The content type is looked up by extension in a properties table loaded
 * once from s_mimeFile, whose path setFileRoot moves under the shared root.
 */
package HttpServer;

import com.compaq.svctools.desta.util.CheckJVMversion;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.Properties;

public class HttpFileResponse extends HttpResponse {

   protected boolean m_isGZable = false;
   protected File m_respFile = null;
   protected NotFoundResponse m_notFound = null;
   /**
    * Extension-to-type table shared by all instances, loaded lazily on the first
    * getContentType(File) call.
    */
   protected static Properties m_mimeTable = null;
   protected static String m_rootDir = null;

   public static String s_mimeFile = "mime.txt";

   public HttpFileResponse(File respFile) {
      super();
      setFile(respFile);
   }

   public HttpFileResponse(File respFile, String action) {
      super(action);
      setFile(respFile);
   }

    /**
     * The name is joined to the root with one separator, e.g. root /srv/www and a/b.html give
     * /srv/www/a/b.html; before setFileRoot has run, the response is a not-found page instead.
     */
    public HttpFileResponse(String fileName) {
        super();

        if (m_rootDir != null) {
            String fn = m_rootDir + File.separator + fileName;
            setFile(new File(fn));
        } else
            m_notFound = new NotFoundResponse(fileName);
    }

    /**
     * Starts from File.length, then replaces it with FileInputStream.available(); if opening or
     * reading fails, the length value is kept and logged through m_procThread.
     */
    public int getContentSize() {
	    int size = 0;

	    if (m_respFile == null || m_notFound != null)
		    size = m_notFound.getContentSize();
	    else {
		    size = (int) m_respFile.length();
		    try {
				FileInputStream strem = new FileInputStream(m_respFile);
				size = strem.available();
 		    	strem.close();
		    } catch (Exception e) {
		    	m_procThread.logOut("Error in calculating "+m_respFile+"'s size: "+size+System.getProperty("line.separator")+e);
		    }
	    }
 	    return (size);
    }

   public String getContentType() {
       String retval = null;

       if (m_notFound != null)
           retval = m_notFound.getContentType();
       else
           retval = getContentType(m_respFile);

       return (retval);
   }

   public String getStatus() {
       if (m_notFound != null)
           return (m_notFound.getStatus());
       return (super.getStatus());
   }

   /**
    * Synchronized so concurrent callers load the shared table once. The key is the text after the
    * last dot, e.g. index.html gives html; a name without a dot uses the whole name as key.
    * Unknown keys and any exception yield application/octet-stream. The table is assigned before
    * load runs, so after a failed load it stays set and is not loaded again.
    */
   public static synchronized String getContentType(File f) {
       String retval = null;
       try {
	       if (m_mimeTable == null) {
	           m_mimeTable = new Properties();
	           m_mimeTable.load(new FileInputStream(s_mimeFile));
	       }
	       String fileName = f.getName();
           int pos = fileName.lastIndexOf(".");
           fileName = fileName.substring(pos+1);
           retval = (String) m_mimeTable.get(fileName);
       } catch (Exception e) {
           retval = "application/octet-stream";
       }
 
       if (retval == null)
           retval = "application/octet-stream";

       return (retval);
   }


   public static String getContentType(String fileName) {
       return (getContentType(new File(fileName)));
   }

    public static String getFileRoot() {
        return (m_rootDir);
    }

    protected boolean isGZable() {
        return (m_isGZable);
    }


    /**
     * A missing file is only recorded as m_notFound; the name shown is made relative to the root
     * when it lies under it, e.g. /srv/www/a/b.html becomes a/b.html, skipping the separator.
     */
    protected void setFile(File f) {
        m_respFile = f;

        // see if resp file exists
        if (!m_respFile.exists()) {
            String name = m_respFile.getAbsolutePath();
            if (m_rootDir != null && name.startsWith(m_rootDir))
                name = name.substring(m_rootDir.length() + 1);
            System.err.println("Could not find file: " + name);
            m_notFound = new NotFoundResponse(name);
        }
       
    }

    /**
     * fileRoot must not be null. One trailing separator is dropped, e.g. /srv/www/ becomes
     * /srv/www, so joins elsewhere add exactly one. The mime file path moves under the root, but a
     * table that was already loaded is kept.
     */
    public static void setFileRoot(String fileRoot) {
        m_rootDir = fileRoot;

        if (m_rootDir.endsWith(File.separator))
            m_rootDir = m_rootDir.substring(0,m_rootDir.length() -1);

        s_mimeFile = m_rootDir + File.separator + "mime.txt";
    }

   /**
    * Uses writeVMSContent when CheckJVMversion.isOSvms() is true. A SocketException is dropped
    * silently; any other error appends an HttpExceptionResponse body to the same stream after
    * whatever bytes were already written.
    */
   public void writeContent(OutputStream out) {

      if (m_notFound != null)
         m_notFound.writeContent(out);
      else {
         try {
             	if (CheckJVMversion.isOSvms()) writeVMSContent(out);
			 	else writeNormalContent(out);
         } catch (SocketException se) {
             // ignore socket exceptions
         } catch (Exception e) {
            HttpExceptionResponse r =
               new HttpExceptionResponse("Error Occurred during send of "
                  + m_respFile.getAbsolutePath(), e);
  			System.err.println("Error Occurred during send of "+m_respFile.getAbsolutePath());
  			System.err.println("  "+e);System.err.flush();
            r.writeContent(out);
         }
      }
   }

   public void writeHeader(OutputStream out) {
 
      if (m_notFound == null)
         super.writeHeader(out);
      else
         m_notFound.writeHeader(out);
   }

   public void writeNormalContent(OutputStream out) throws Exception 
   {

   	  FileInputStream strem = new FileInputStream(m_respFile);
	   // The transfer length is what available() reports when the stream opens, not File.length.
	   long fileSize = strem.available(),bytesSent = 0;
	   HttpProcessThread pt = getProcThread();

	   if (getContentType().startsWith("text")) {
			String lineSep = System.getProperty("line.separator");
	  		BufferedReader reader = new BufferedReader(new InputStreamReader(strem));
	  		String line = null;

			pt.logOut("Sending Text File: "+m_respFile.getPath()+", "+fileSize+" bytes available");

	  		// After readLine returns null the line separator is sent instead, so the loop keeps
	  		// going until the byte counts returned by send reach fileSize.
	  		while (bytesSent < fileSize) {
				line = reader.readLine();
				if (line == null) {
			    	line = lineSep;
				}
				bytesSent += pt.send(out,line); 
	  		}
	  		reader.close();
	  	} else {

        // buffer data with circular buffer
        final int BUFFERSIZE = 256;
        final int NUMBUFFERS = 4;
        byte [] [] buffers = new byte[NUMBUFFERS][];
        int c = 0;
        int i = 0;
        int j = 0;
 
        BufferedInputStream is = new BufferedInputStream(strem);

	    pt.logOut("Sending Bin File: "+m_respFile.getPath()+", "+fileSize+" bytes available");

        for (int k = 0;k < buffers.length;k++)
           buffers[k] = new byte[BUFFERSIZE];

        // handle last remaining buffer
        while (bytesSent < fileSize) {
           // When fewer than buffers.length bytes (four) remain, the current slot is replaced by
           // an array of exactly that size, so the read asks for no more than remains.
           if ((fileSize - bytesSent) < buffers.length)
              buffers[i] = new byte[(int) (fileSize - bytesSent) ];
           c = is.read(buffers[i]);
           if (c < 0)
              break; // the file ended early

           bytesSent += c;
           out.write(buffers[i], 0, c);
           j++;
           // The slot index cycles 0, 1, 2, 3, 0 as j counts blocks.
           i = j % NUMBUFFERS;
        }
        is.close();
	  }
	   out.flush();
   	   pt.logOut("Finished Sending File: "+m_respFile.getPath()+" sent "+bytesSent+" bytes");
     }


	/**
	 * Sends the file line by line through send while the reader reports ready, then flushes out.
	 */
	public void writeTextContent(OutputStream out) throws Exception
	{
		BufferedReader reader = new BufferedReader(new FileReader(m_respFile));
		HttpProcessThread pt = getProcThread();

		while (reader.ready())
			pt.send(out, reader.readLine());
		reader.close();
		out.flush();

	}

   /**
    * Same steps as writeNormalContent, reached from writeContent when CheckJVMversion.isOSvms() is
    * true.
    */
   public void writeVMSContent(OutputStream out) throws Exception 
   {

   	  FileInputStream strem = new FileInputStream(m_respFile);
	   long fileSize = strem.available(),bytesSent = 0;
	   HttpProcessThread pt = getProcThread();

	   if (getContentType().startsWith("text")) {
			String lineSep = System.getProperty("line.separator");
	  		BufferedReader reader = new BufferedReader(new InputStreamReader(strem));
	  		String line = null;

			pt.logOut("Sending Text File: "+m_respFile.getPath()+", "+fileSize+" bytes available");

	  		while (bytesSent < fileSize) {
				line = reader.readLine();
				if (line == null) {
			    	line = lineSep;
				}
				bytesSent += pt.send(out,line); 
	  		}
	  		reader.close();
	  	} else {

        // buffer data with circular buffer
        final int BUFFERSIZE = 256;
        final int NUMBUFFERS = 4;
        byte [] [] buffers = new byte[NUMBUFFERS][];
        int c = 0;
        int i = 0;
        int j = 0;
 
        BufferedInputStream is = new BufferedInputStream(strem);

	    pt.logOut("Sending Bin File: "+m_respFile.getPath()+", "+fileSize+" bytes available");

        for (int k = 0;k < buffers.length;k++)
           buffers[k] = new byte[BUFFERSIZE];

        // handle last remaining buffer
        while (bytesSent < fileSize) {
           if ((fileSize - bytesSent) < buffers.length)
              buffers[i] = new byte[(int) (fileSize - bytesSent) ];
           c = is.read(buffers[i]);
           if (c < 0)
              break; // the file ended early

           bytesSent += c;
           out.write(buffers[i], 0, c);
           j++;
           i = j % NUMBUFFERS;
        }
        is.close();
	  }
	   out.flush();
   	   pt.logOut("Finished Sending File: "+m_respFile.getPath()+" sent "+bytesSent+" bytes");
     }

}
