// Stand-in for the store's web server at https://shop.example, which can't be had here. It serves,
// on a loopback port of this machine, the store-app.json that it is given (404 while it has none),
// and routes this JVM's https://shop.example URLs to that port; other https hosts find no route.
package example.shop;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

public final class StoreServer {
    private static HttpServer server;
    private static volatile String storeAppJson;

    private StoreServer() {}

    /** Serves json, or 404 when it is null, at /downloads/store-app.json from now on. */
    public static synchronized void serve(String json) throws IOException {
        storeAppJson = json;
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/downloads/store-app.json", exchange -> {
            final String body = storeAppJson;
            final byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // The JVM takes one factory, once: it stays for the rest of the run.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                if (!"shop.example".equals(url.getHost())) {
                    throw new UnknownHostException(url.getHost());
                }
                final InetSocketAddress address = server.getAddress();
                return new URL("http", address.getHostString(), address.getPort(), url.getFile()).openConnection();
            }
        });
    }
}
