/*
 * Integration tests that start the server once, on a background thread, on a free port, with a
 * temporary copy of www/ as its file root. Most tests then speak raw HTTP/1.0 or 1.1 over
 * localhost sockets. A few feed HttpListener or HttpProcessThread in-memory streams instead.
 * Requests are built by ask, get and post, and read splits each answer into header text and a body
 * of exactly Content-length bytes. Every test depends on the static port and root that start sets
 * first.
 */
package HttpServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the server through HttpServer_2.main on a free port, with a file root
 * made from www/, and speaks HTTP to it on localhost.
 */
public class HttpServerTest {

	/**
	 * Set once in start; every socket helper connects to it.
	 */
	static int port;
	/**
	 * The big-file test also writes into this directory while the server is serving it.
	 */
	static File root;

	/** A caller's provider: answers as its "answer" variable says. */
	public static class CallerProvider implements HttpProvider {
		/**
		 * setPostStream and clean do nothing; this provider uses only the vars passed to
		 * processHttp.
		 */
		public void setPostStream(BufferedReader in) {
		}

		public void clean() {
		}

		/**
		 * The caller must send an answer variable. redirect gives a 302 to /test.htm, throw fails
		 * with the n variable in its message, and any other value names a resource.
		 */
		public HttpResponse processHttp(Hashtable vars) throws Exception {
			String answer = (String) vars.get("answer");
			if (answer.equals("redirect"))
				return new HttpRedirectResponse("/test.htm");
			if (answer.equals("throw"))
				throw new IllegalStateException("provider failed on " + vars.get("n"));
			// The class name is the anchor, so answer=jar.txt loads a resource beside
			// HttpServerTest on the classpath.
			return new HttpJarResponse("HttpServer.HttpServerTest", answer);
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		// A temporary root keeps www/ untouched and gives fileThatShrinksWhileSentEndsItsAnswer a
		// place for big.bin.
		root = Files.createTempDirectory("www").toFile();
		// The file subdirectory must exist before file/test.htm is copied into it.
		new File(root, "file").mkdir();
		for (String name : new String[] { "mime.txt", "test.htm", "Cloud.gif", "file/test.htm" })
			Files.copy(Paths.get("www", new File(name).getName()), new File(root, name).toPath());
		port = freePort();
		final String[] args = { "-port", "" + port, "-root", root.getPath() };
		// main keeps serving and does not return, so it runs on its own thread.
		new Thread() {
			public void run() {
				HttpServer_2.main(args);
			}
		}.start();
		// Waits until the server accepts connections, because registerURL and the tests need it
		// running.
		awaitPort(port);
		HttpServer_2.registerURL("/caller", CallerProvider.class);
	}

	/**
	 * Binding port 0 lets the OS pick a free port, and closing the socket releases it for the
	 * server to bind.
	 */
	static int freePort() throws IOException {
		ServerSocket s = new ServerSocket(0);
		int p = s.getLocalPort();
		s.close();
		return p;
	}

	static void awaitPort(int p) throws Exception {
		// Retries every 50 ms. A failed attempt with i above 200 rethrows its error, so the wait
		// gives up after about 202 attempts, roughly 10 seconds.
		for (int i = 0;; i++, Thread.sleep(50)) {
			try {
				new Socket("localhost", p).close();
				return;
			} catch (IOException e) {
				if (i > 200)
					throw e;
			}
		}
	}

	static String www(String name) throws IOException {
		// ISO-8859-1 maps each byte to one char, so binary files such as Cloud.gif compare byte
		// for byte with answer bodies.
		return new String(Files.readAllBytes(Paths.get("www", name)), "ISO-8859-1");
	}

	static String readLine(InputStream in) throws IOException {
		StringBuffer line = new StringBuffer();
		// Reads one byte at a time, so it never consumes body bytes past the line. The '\n' is
		// dropped and every other byte, '\r' included, is kept.
		for (int c; (c = in.read()) != '\n'; line.append((char) c))
			if (c < 0)
				throw new EOFException("answer ended early");
		return line.toString();
	}

	/** Reads one answer, {header lines, body of Content-length bytes}. */
	static String[] read(InputStream in) throws IOException {
		StringBuffer head = new StringBuffer();
		String line;
		// Blank lines before the first header are skipped while head is still empty. The first
		// blank line after a header ends the head.
		while ((line = readLine(in)).length() > 0 || head.length() == 0)
			if (line.length() > 0)
				head.append(line).append('\n');
		// The match is case-sensitive. With no Content-length header the body is empty and nothing
		// more is read.
		Matcher m = Pattern.compile("Content-length: (\\d+)").matcher(head);
		byte[] body = new byte[m.find() ? Integer.parseInt(m.group(1)) : 0];
		// Blocks until all body bytes arrive, or throws EOFException if the stream ends first.
		new DataInputStream(in).readFully(body);
		return new String[] { head.toString(), new String(body, "ISO-8859-1") };
	}

	/** Sends a request on a new connection and reads the answer. */
	static String[] ask(String request) throws IOException {
		Socket s = new Socket("localhost", port);
		try {
			// A server that hangs makes the test fail after 10 seconds instead of blocking
			// forever.
			s.setSoTimeout(10000);
			s.getOutputStream().write(request.getBytes("ISO-8859-1"));
			return read(s.getInputStream());
		} finally {
			s.close();
		}
	}

	static String[] get(String path, String headers) throws IOException {
		// Each header in headers must end with '\n'; the added '\n' closes the header block.
		return ask("GET " + path + " HTTP/1.0\n" + headers + "\n");
	}

	static String[] post(String path, String form) throws IOException {
		// form.length() serves as the byte count because ISO-8859-1 writes one byte per char.
		return ask("POST " + path + " HTTP/1.0\nContent-type: application/x-www-form-urlencoded\n"
				+ "Content-length: " + form.length() + "\n\n" + form);
	}

	@Test
	public void rootAndChadServeTheFrameset() throws Exception {
		for (String path : new String[] { "/", "/chad" }) {
			String[] a = get(path, "");
			assertTrue(a[0].startsWith("HTTP/1.1 200"));
			assertTrue(a[1].contains("<FRAME src=\"/Cloud.gif\">\n<FRAMESET cols=\"10%,*\">\n"
					+ "<FRAME src=\"/test.htm\">\n<FRAME src=\"/guestbook\">"));
		}
	}

	@Test
	public void guestbookFormAndThanks() throws Exception {
		assertTrue(get("/guestbook", "")[1].contains("<FORM METHOD=\"POST\" ACTION=\"/guestbook\">"));
		assertTrue(post("/guestbook", "firstname=Ann&lastname=Lee+Smith")[1].contains("Thank you Ann Lee Smith"));
		assertTrue(post("/guestbook", "lastname=Lee")[1].contains("<FORM METHOD=\"POST\""));
		// The markup in firstname must come back escaped in the thanks heading.
		assertTrue(post("/guestbook", "firstname=%3Cb%3EAnn&lastname=Lee")[1].contains("Thank you &lt;b&gt;Ann Lee</H1>"));
	}

	@Test(timeout = 60000)
	public void shortPostBodyIsAnsweredNotAwaited() throws Exception {
		PipedInputStream answer = new PipedInputStream();
		// The body is 26 chars where 40 are declared, and the reader ends there; the thanks page
		// is still expected.
		new HttpListener(new BufferedReader(new StringReader("POST /guestbook HTTP/1.0\nContent-length: 40\n\nfirstname=Ann&lastname=Lee")),
				new PipedOutputStream(answer)).run();
		assertTrue(read(answer)[1].contains("Thank you Ann Lee"));
		Socket s = new Socket("localhost", port);
		s.setSoTimeout(40000);
		// Sends 13 of the 40 promised bytes. shutdownOutput then ends the stream, and the server
		// must answer 408 rather than wait.
		s.getOutputStream().write("POST /guestbook HTTP/1.0\nContent-length: 40\n\nfirstname=Ann".getBytes());
		s.shutdownOutput();
		assertTrue(read(s.getInputStream())[0].startsWith("HTTP/1.1 408"));
		s.close();
	}

	@Test
	public void filesUnderTheRootWithTheirTypeAndNotModified() throws Exception {
		String[][] files = { { "test.htm", "text/html" }, { "Cloud.gif", "image/gif" } };
		for (String[] f : files) {
			String[] a = get("/" + f[0], "");
			assertTrue(a[0].contains("Content-type: " + f[1] + "\n"));
			assertEquals(www(f[0]), a[1]);
		}
		// A date of now means the file has not changed since, giving 304. The 1970 date gets the
		// full body, and a missing file stays 404 whatever the header.
		assertTrue(get("/test.htm", "If-Modified-Since: " + new java.util.Date() + "\n")[0].startsWith("HTTP/1.1 304"));
		assertEquals(www("test.htm"), get("/test.htm", "If-Modified-Since: Thu Jan 01 00:00:00 GMT 1970\n")[1]);
		assertTrue(get("/nothere.htm", "If-Modified-Since: " + new java.util.Date() + "\n")[0].startsWith("HTTP/1.1 404"));
	}

	@Test
	public void fileThatShrinksWhileSentEndsItsAnswer() throws Exception {
		File big = new File(root, "big.bin");
		// 50,000,000 zero bytes cannot all fit in socket buffers, so the server is still sending
		// when the file shrinks.
		Files.write(big.toPath(), new byte[50000000]);
		Socket s = new Socket();
		// Set before connect so the small window applies from the start.
		s.setReceiveBufferSize(4096);
		s.connect(new InetSocketAddress("localhost", port));
		s.setSoTimeout(10000);
		s.getOutputStream().write("GET /big.bin HTTP/1.0\n\n".getBytes());
		// Reading 100000 bytes proves sending has begun.
		new DataInputStream(s.getInputStream()).readFully(new byte[100000]);
		RandomAccessFile shrink = new RandomAccessFile(big, "rw");
		// The file is cut to 1,000,000 bytes while the announced length stays 50,000,000.
		// readAllBytes returns only if the server closes the connection.
		shrink.setLength(1000000);
		shrink.close();
		s.getInputStream().readAllBytes(); // times out unless the server ends the answer
		s.close();
		big.delete();
	}

	@Test
	public void virtualPathServesTheFileBelowIt() throws Exception {
		assertEquals(www("test.htm"), get("/file/test.htm", "")[1]);
	}

	@Test
	public void providerPageIsGzippedWhenAccepted() throws Exception {
		String[] a = get("/", "Accept-Encoding: gzip, deflate\n");
		assertTrue(a[0].contains("Content-Encoding: gzip\n"));
		// Turning the ISO-8859-1 body back into bytes restores the gzip bytes exactly.
		InputStream unzipped = new GZIPInputStream(new ByteArrayInputStream(a[1].getBytes("ISO-8859-1")));
		// The plain answer of a second request must equal the unzipped one, so the page must be
		// the same both times.
		assertEquals(get("/", "")[1], new String(unzipped.readAllBytes(), "ISO-8859-1"));
	}

	@Test
	public void twoRequestsOnOneConnection() throws Exception {
		Socket s = new Socket("localhost", port);
		s.setSoTimeout(10000);
		// An HTTP/1.1 request without Connection: close leaves the socket open. read stops at
		// Content-length, so the second answer can be read from the same socket.
		s.getOutputStream().write("GET /test.htm HTTP/1.1\n\n".getBytes());
		assertEquals(www("test.htm"), read(s.getInputStream())[1]);
		s.getOutputStream().write("GET /guestbook HTTP/1.1\nConnection: close\n\n".getBytes());
		assertTrue(read(s.getInputStream())[1].contains("<FORM"));
		s.close();
	}

	/** Asks for a page until its request line shows in the output, or not, as expected. */
	static boolean traced(ByteArrayOutputStream out, boolean expected) throws Exception {
		// Up to 50 tries, 100 ms apart, about 5 seconds, so a logging switch that takes effect
		// later still passes. reset drops output from earlier tries.
		for (int i = 0; i < 50; i++, Thread.sleep(100)) {
			out.reset();
			get("/test.htm", "");
			if (out.toString().contains("<-- GET /test.htm HTTP/1.0") == expected)
				return true;
		}
		return false;
	}

	@Test
	public void loggingOnAndOffTracesRequests() throws Exception {
		// Kept so the finally block can restore System.out for later tests.
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			// With -lon, main returns here, and from then on the running server on port prints
			// request lines into the captured out.
			HttpServer_2.main(new String[] { "-port", "" + port, "-lon" });
			assertTrue(traced(out, true));
			HttpServer_2.main(new String[] { "-port", "" + port, "-loff" });
			assertTrue(traced(out, false));
		} finally {
			System.setOut(stdout);
		}
	}

	@Test
	public void shutdownStopsTheListener() throws Exception {
		// A separate listener on its own port, so the shared server survives the shutdown.
		int p = freePort();
		HttpListener listener = new HttpListener(p);
		Thread running = new Thread(listener);
		running.start();
		awaitPort(p);
		HttpServer_2.main(new String[] { "-port", "" + p, "-s" });
		running.join(10000);
		assertFalse(running.isAlive());
		// The listener wakes itself with one more SHUTDOWN, which kills every active
		// connection of this JVM; take its last one so that no later test is hit.
		listener.m_serverSock.setSoTimeout(10000);
		listener.m_serverSock.accept().close();
	}

	@Test
	public void shutdownAndLoggingFromAnotherMachineAre405() throws Exception {
		final boolean[] shut = { false };
		// shutdown only records the call, so no real listener is stopped.
		HttpListener listener = new HttpListener() {
			public void shutdown() {
				shut[0] = true;
			}
		};
		// The name "far" is only a label; no lookup is made. The address is not the local machine.
		final InetAddress far = InetAddress.getByAddress("far", new byte[] { 10, 0, 0, 9 });
		for (final String request : new String[] { "SHUTDOWN / HTTP/1.0\n\n", "LOGGING true HTTP/1.0\n\n" }) {
			final ByteArrayOutputStream answer = new ByteArrayOutputStream();
			// An unconnected Socket whose streams are in memory. run is called directly, so the
			// answer is complete when it returns.
			new HttpProcessThread(new Socket() {
				public InputStream getInputStream() {
					return new ByteArrayInputStream(request.getBytes());
				}

				public OutputStream getOutputStream() {
					return answer;
				}

				public InetAddress getInetAddress() {
					return far;
				}
			}, listener).run();
			assertTrue(answer.toString().startsWith("HTTP/1.1 405"));
		}
		// Neither request may reach shutdown.
		assertFalse(shut[0]);
	}

	@Test
	public void callerProviderAnswers() throws Exception {
		String[] a = get("/caller?answer=redirect", "");
		assertTrue(a[0].startsWith("HTTP/1.1 302"));
		assertTrue(a[0].contains("\nLocation: /test.htm\n"));
		a = get("/caller?answer=jar.txt", "");
		assertTrue(a[0].contains("Content-type: text/plain\n"));
		assertEquals("A resource beside its anchor class.\n", a[1]);
		// n=<i> goes raw into the request line, and the error page must show it escaped.
		a = get("/caller?answer=throw&n=<i>", "");
		assertTrue(a[1].contains("<H1>Exception during processing</H1>"));
		assertTrue(a[1].contains("provider failed on &lt;i&gt;") && !a[1].contains("<i>"));
		a = post("/caller?n=<i>", "answer=throw");
		// answer comes from the POST body and n from the query. Both reach the provider, and the
		// error page lists n escaped among the variables.
		assertTrue(a[1].contains("provider failed on &lt;i&gt;") && a[1].contains("n=&lt;i&gt;<BR>") && !a[1].contains("<i>"));
	}

	@Test
	public void fileProviderAndRemoveURL() throws Exception {
		HttpServer_2.registerURL("/cloud", FileProvider.class);
		// The page at /cloud is expected to be Cloud.gif.
		assertEquals(www("Cloud.gif"), get("/cloud", "")[1]);
		HttpServer_2.removeURL("/cloud");
		// Once removed, /cloud gets the 404 page.
		assertTrue(get("/cloud", "")[1].contains("404 Not Found"));
	}

	@Test
	public void badRequestLineIsAnsweredOnceThenClosed() throws Exception {
		Socket s = new Socket("localhost", port);
		s.setSoTimeout(10000);
		// An unknown method with no HTTP version.
		s.getOutputStream().write("HELLO /<i>\n".getBytes());
		// readAllBytes returns only when the server closes, so the whole output, one status line
		// only, is compared.
		String all = new String(s.getInputStream().readAllBytes());
		s.close();
		assertTrue(all.startsWith("HTTP/1.1 400 Bad Request"));
		assertEquals(all.indexOf("HTTP/1.1"), all.lastIndexOf("HTTP/1.1"));
		assertTrue(all.contains("HELLO /&lt;i&gt;"));
	}

	@Test
	public void unsupportedMethodsAre405() throws Exception {
		// HEAD is not handled, so 405 is expected.
		assertTrue(ask("HEAD /test.htm HTTP/1.1\n\n")[0].startsWith("HTTP/1.1 405"));
	}

	@Test
	public void listenerOnStreamsAnswers() throws Exception {
		PipedInputStream answer = new PipedInputStream();
		new HttpListener(new BufferedReader(new StringReader("GET /test.htm HTTP/1.0\n\n")),
				new PipedOutputStream(answer)).run();
		// run has already written the whole answer into the pipe before it is read.
		assertEquals(www("test.htm"), read(answer)[1]);
	}

	@Test
	public void missingFileIs404() throws Exception {
		assertTrue(get("/nothere.htm", "")[0].startsWith("HTTP/1.1 404 Not Found"));
	}

	@Test
	public void missingJarResourceShowsItsMessage() throws Exception {
		// A missing resource yields a page carrying the response's message, not a 404 status.
		assertTrue(get("/caller?answer=nothere.txt", "")[1].contains("Problem encountered in HttpJarResponse"));
	}
}
