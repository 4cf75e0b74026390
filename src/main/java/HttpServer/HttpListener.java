/*
 * Accepts HTTP connections and hands each to a new HttpProcessThread. With a positive port, run
 * opens a ServerSocket and loops on accept while m_running holds. With the stream constructor the
 * port is 0, and run starts one HttpProcessThread on the given reader and writer. shutdown and
 * changeLogging steer a running listener by connecting to localhost on the same port and sending a
 * single request line.
 */
package HttpServer;

import java.io.BufferedReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

public class HttpListener implements Runnable 
{

    public final int DEFAULT_HTTP_PORT = 80;

    protected int m_port = 0;
    protected BufferedReader m_in = null;
    protected OutputStream m_out = null;
    protected ServerSocket m_serverSock = null;
    boolean m_running = true;

    public HttpListener() {
        m_port = DEFAULT_HTTP_PORT;
    }

    public HttpListener(int port) {
        m_port = port;
    }

    public HttpListener(BufferedReader in, OutputStream out) {
        m_in = in;
        m_out = out;
        m_port = 0;
    }

    public void changeLogging(boolean logging) {
   		try { 
			Socket sock = new Socket("localhost", m_port);
		   	PrintWriter shut = new PrintWriter(new OutputStreamWriter(sock.getOutputStream()));
			shut.println("LOGGING " + logging + " HTTP/1.1");
		   	shut.println("");
		   	shut.flush();
		   	sock.close();
		} catch(Exception e){
			System.err.println("Error during changeLogging: " + e);
			e.printStackTrace();
		}
    }



    public void run() 
    {
        Socket connSock = null;

        try {
            if (m_port > 0) 
			{
                synchronized (this) {
					m_running=true;
                    m_serverSock = new ServerSocket(m_port);
				}

                while (m_running) {
			try {

                    connSock = m_serverSock.accept();
                    new HttpProcessThread(connSock, this).start();
			} catch (SocketException se) {
				// Only a SocketException with exactly this message is logged and the accept loop
				// continues; any other is rethrown, ending the loop in the outer catch.
				if ("exceeded byte count quota".equals(se.getMessage())) {
					System.err.println("Recovered from "+se);
					continue;
				}
				throw se;
			}
                }
            } else
                new HttpProcessThread(m_in, m_out, this).start();
        } catch (Exception e) {
            System.err.println("Error Occured during HttpListener Run: \n"
                + e.getClass().getName() + " " + e);
        }
    }

    public void shutdown()  {
		try { 
			Socket sock = new Socket("localhost", m_port);
		   	PrintWriter shut = new PrintWriter(new OutputStreamWriter(sock.getOutputStream()));
		   	// The flag is cleared before the request is sent, so when accept returns this
		   	// connection and hands it off, the loop condition fails and run ends.
		   	synchronized (this) {
				m_running = false;
		   	}
			shut.println("SHUTDOWN / HTTP/1.1");
		   	shut.println("");
		   	shut.flush();
		   	sock.close();
		} catch(Exception e){
			System.err.println("Error during shutdown: " + e);
			e.printStackTrace();
		}
    }


    
}
