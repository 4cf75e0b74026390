package HttpServer;

public class HttpServer_2 {
	
	public HttpServer_2() {
		super();
	}
	
	static Class guestBookProviderClass;

	static Class httpVirtProviderClass;
	
	/**
	 * Loads a class by name, turning a missing class into an error.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}
	
	public static void main(String[] args) {
		

        boolean shutdown    = false;// if true this program sends shutdown signal to running server
        boolean changeLogOn = false;// if true this program sends changeLog(true) signal to running server
        boolean changeLogOff= false;// if true this program sends changeLog(false) signal to running server
		int port = 80;
		String root = "c:\\projects\\HttpServer";
		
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

                setFileRoot(root);
				registerURL("/", rootProviderClass != null ? rootProviderClass
                        : (rootProviderClass = loadClass("HttpServer.RootProvider")));
                registerURL("chad", rootProviderClass != null ? rootProviderClass
                        : (rootProviderClass = loadClass("HttpServer.RootProvider")));
				registerURL("/guestbook", guestBookProviderClass != null ? guestBookProviderClass
                        : (guestBookProviderClass = loadClass("HttpServer.GuestBookProvider")));
				registerVirtURL("/file", httpVirtProviderClass != null ? httpVirtProviderClass
                        : (httpVirtProviderClass = loadClass("HttpServer.HttpVirtProvider")));

                listener.run();

            }

		} catch (Exception e) {
			System.err.println("Error: " + e);
		}

	}

    static Class rootProviderClass;

	public static void registerURL(String urlName, Class providerClass) throws Exception {
		HttpProcessThread.registerURL(urlName, providerClass);
	}

	public static void registerVirtURL(String virtURLname, Class providerDefaultConstructor) throws Exception {
		HttpProcessThread.registerVirtURL(virtURLname, providerDefaultConstructor);
	}

    public static void removeURL(String urlName) throws Exception {
        HttpProcessThread.removeURL(urlName);
    }

	public static void setFileRoot(String rootName) {
		HttpFileResponse.setFileRoot(rootName);
	}

}
