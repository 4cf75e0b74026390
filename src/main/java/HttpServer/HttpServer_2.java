package HttpServer;

public class HttpServer_2 {
	
	public HttpServer_2() {
		super();
	}
	
	public static void main(String[] args) {
		

        boolean shutdown    = false;// if true this program sends shutdown signal to running server
        boolean changeLogOn = false;// if true this program sends changeLog(true) signal to running server
        boolean changeLogOff= false;// if true this program sends changeLog(false) signal to running server
		int port = 80;
		String root = "c:\\projects\\HttpServer";
		
		// Unknown arguments are ignored, and -port or -root given last keeps its default. A
		// non-numeric port makes parseInt throw before the try block, ending main.
		for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-port")) {
				i++;
				if (i < args.length) {
                    port = Integer.parseInt(args[i]);
                }
            } else if (args[i].equals("-root")) {
				i++;
				if (i < args.length) {
                    root = args[i];
                }
            } else if (args[i].equals("-s")) {
                    shutdown = true;
            } else if (args[i].equals("-lon")) {
                    changeLogOn = true;
            } else if (args[i].equals("-loff")) {
                    changeLogOff = true;
            }
        }
		
		// The same port is used both to signal a running server and to serve.
		HttpListener listener = new HttpListener(port);

		try {
			
            // if want to send shutdown signal to running server
            if (shutdown) {
				listener.shutdown();
			
            // if want to set local logging ON
            } else if (changeLogOn) {
                listener.changeLogging(true);

            // if want to set local logging OFF
            } else if (changeLogOff) {
                listener.changeLogging(false);

            // otherwise start up a new server
			} else {

                // The file root and URL providers are set before run() is called.
                setFileRoot(root);
				registerURL("/", RootProvider.class);
                registerURL("chad", RootProvider.class);
				registerURL("/guestbook", GuestBookProvider.class);
				registerVirtURL("/file", HttpVirtProvider.class);

                listener.run();

            }

		} catch (Exception e) {
			// Failures are printed, not rethrown, so main still returns normally.
			System.err.println("Error: " + e);
		}

	}

	public static void registerURL(String urlName, Class providerClass) throws Exception {
		HttpProcessThread.registerURL(urlName, providerClass);
	}

	public static void registerVirtURL(String virtURLname, Class providerClass) throws Exception {
		HttpProcessThread.registerVirtURL(virtURLname, providerClass);
	}

    public static void removeURL(String urlName) throws Exception {
        HttpProcessThread.removeURL(urlName);
    }

	public static void setFileRoot(String rootName) {
		HttpFileResponse.setFileRoot(rootName);
	}

}
