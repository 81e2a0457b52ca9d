/*
 * Runs a small embedded HTTP server bound to localhost on port 7766 that answers every request
 * with the same fixed HTML page. One instance is kept in a static field. startServer replaces it
 * only when none exists or the previous one has stopped, and stopServer acts only on a live
 * instance, so repeated calls just log. The context given at construction is kept so a TLS socket
 * factory can be built from a keystore in the app's assets.
 */
package ralvivex.android.httpserver;

import android.content.Context;
import android.util.Log;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLServerSocketFactory;

public class HttpBlockingpageServer extends NanoHTTPD {

    public static final String TAG = "JusProg.HttpServer";
    /**
     * Passed to the NanoHTTPD constructor together with hostname, so the listener accepts
     * connections on the loopback name only.
     */
    private static int port = 7766;
    private static String hostname = "localhost";

    public static HttpBlockingpageServer serverInstance;
    private Context appContext;

    public HttpBlockingpageServer(Context context) {
        super(hostname, port);
        appContext = context;
    }

    public static void startServer(Context context) {
        if (serverInstance == null || !serverInstance.isAlive()) {
            try {
                serverInstance = new HttpBlockingpageServer(context);
                // The second argument makes NanoHTTPD run its listener as a daemon thread; the
                // timeout bounds how long a socket read may block.
                serverInstance.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
                Log.e(TAG, "Webserver running on http://localhost:" + port +"/");
            } catch (IOException e) {
                Log.e(TAG, "Couldn't start webserver: " + e);
            }
        } else {
            Log.e(TAG, "Webserver is already running");
        }
    }

    public static void stopServer() {
        if (serverInstance != null && serverInstance.isAlive()) {
            serverInstance.stop();
        } else {
            Log.e(TAG, "Webserver is already stopped");
        }
    }

    @Override
    public Response serve(IHTTPSession session) {
         // The session is ignored, so every path and method gets the same page.
         return newFixedLengthResponse(
                 "<html><body><h1>Hello server</h1>\n" +
                 "</body></html>\n");
    }

    /**
     * Loads the bundled keystore and initialises a key manager with the same password before
     * building the SSL factory; any failure along the way is rethrown as an IOException that
     * carries only the original message.
     */
    private SSLServerSocketFactory initSSLSocketFactory() throws IOException {
        final String defaultPassword = "KEYSTORE_PASSWORD";

        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            InputStream keyfile = appContext.getAssets().open("webserver.bks");
            if (keyfile == null) throw new IOException("Unable to load keystore from assets");
            keyStore.load(keyfile, defaultPassword.toCharArray());
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(keyStore, defaultPassword.toCharArray());
            return makeSSLSocketFactory(keyStore, keyManagerFactory);
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
    }

}
