/*
 * Stand-in for the app's content server (caption library and fonts): a small JDK HttpServer
 * that serves the files under stubs/server/data at the address of the app's server_url setting
 * (src/main/res/values/common.xml). Start it from the repository's root with
 *     java stubs/server/contentserver/ContentServer.java
 * Tests start it in-process with ContentServer.start(serverUrl, dataDir).
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContentServer {
    /**
     * The running server is kept in the system properties, so that the Robolectric sandboxes of
     * one test JVM, each loading this class on its own, share it.
     */
    private static final String RUNNING = "contentserver.running";

    /**
     * Serves dataDir at serverUrl's host and port, once per process: a later call returns the
     * server already running.
     */
    public static HttpServer start(String serverUrl, File dataDir) throws IOException {
        synchronized (System.getProperties()) {
            Object running = System.getProperties().get(RUNNING);
            return running != null ? (HttpServer) running : create(serverUrl, dataDir);
        }
    }

    private static HttpServer create(String serverUrl, File dataDir) throws IOException {
        URI uri = URI.create(serverUrl);
        HttpServer server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                File file = new File(dataDir, exchange.getRequestURI().getPath());
                if (!file.isFile()) {
                    exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
                    exchange.close();
                    return;
                }
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
        System.getProperties().put(RUNNING, server);
        return server;
    }

    /** Reads server_url from the app's settings and serves stubs/server/data there. */
    public static void main(String[] args) throws IOException {
        String values = new String(Files.readAllBytes(new File("src/main/res/values/common.xml").toPath()), "UTF-8");
        Matcher m = Pattern.compile("<string name=\"server_url\"[^>]*>([^<]+)</string>").matcher(values);
        if (!m.find()) {
            throw new IllegalStateException("no server_url in src/main/res/values/common.xml");
        }
        start(m.group(1).trim(), new File("stubs/server/data"));
        System.out.println("Serving stubs/server/data at " + m.group(1).trim());
    }
}
