// Stand-in for the more-apps server: on 127.0.0.1 it answers GET main_2/<mainPath> with the app list in
// moreapps.json, counting those requests, and takes the install report POSTed to gm/<mainPath>, keeping
// each report's body.
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class MoreAppsServer {
    /** Bodies of the install reports received, URL-decoded, e.g. "app_name=Music Player". */
    public final List<String> installReports = Collections.synchronizedList(new ArrayList<String>());
    /** How many times the app list was asked for (GET main_2/<mainPath>). */
    public final AtomicInteger appListRequests = new AtomicInteger();
    private final HttpServer server;
    /** The app list the server answers with; moreapps.json unless a test sets another. */
    public volatile byte[] appList;

    public MoreAppsServer(final String mainPath) throws IOException {
        appList = readAll(MoreAppsServer.class.getResourceAsStream("/moreapps.json"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                String method = exchange.getRequestMethod();
                byte[] body = readAll(exchange.getRequestBody());
                if (path.equals("/main_2/" + mainPath) && method.equals("GET")) {
                    appListRequests.incrementAndGet();
                    exchange.getResponseHeaders().set("Content-Type", "application/json");
                    send(exchange, HttpURLConnection.HTTP_OK, appList);
                } else if (path.equals("/gm/" + mainPath) && method.equals("POST")) {
                    installReports.add(URLDecoder.decode(new String(body, "UTF-8"), "UTF-8"));
                    send(exchange, HttpURLConnection.HTTP_OK, new byte[0]);
                } else {
                    send(exchange, HttpURLConnection.HTTP_NOT_FOUND, new byte[0]);
                }
            }
        });
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toByteArray();
    }
}
