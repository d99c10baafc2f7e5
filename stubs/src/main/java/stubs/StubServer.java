/*
 * Stand-in for every server the SDK talks to: the analytics register and log server, and, from
 * files under a root folder, the config, ad and resource servers. Points the code at itself
 * through http.proxyHost/http.proxyPort.
 */
package stubs;

import com.beldedor.analysis.upload.UploadUrls;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

public class StubServer {

    /** One request as the server saw it. */
    public static class Exchange {
        public final String method;
        public final String url;
        public final String body;

        Exchange(String method, String url, String body) {
            this.method = method;
            this.url = url;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + url + (body.isEmpty() ? "" : " " + body);
        }
    }

    private final File root;
    private final HttpServer server;
    private final List<Exchange> requests = Collections.synchronizedList(new ArrayList<>());

    private StubServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Serves the files under root, and sends every http:// request of this JVM here. */
    public static StubServer start(File root) throws IOException {
        StubServer stub = new StubServer(root);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(stub.server.getAddress().getPort()));
        return stub;
    }

    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    /** Every request so far, in order. */
    public List<Exchange> getRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** The bodies posted to the analytics log URL, each a batch of events. */
    public List<String> getLogBodies() {
        List<String> bodies = new ArrayList<>();
        for (Exchange e : getRequests()) {
            if (e.url.startsWith(UploadUrls.getLogUrl() + "?")) bodies.add(e.body);
        }
        return bodies;
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        InputStream in = exchange.getRequestBody();
        String body;
        try {
            // A body whose Content-Encoding is gzip is unzipped; one that is no gzip is refused.
            if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            answer(exchange, 400, new byte[0]);
            return;
        }
        requests.add(new Exchange(exchange.getRequestMethod(), uri.toString(), body));
        String url = uri.getScheme() + "://" + uri.getRawAuthority() + uri.getRawPath();

        File file = new File(new File(root, String.valueOf(uri.getHost())), uri.getPath());
        if (file.isDirectory() && uri.getQuery() != null) {
            for (String pair : uri.getQuery().split("&")) {
                File named = new File(file, pair.substring(pair.indexOf('=') + 1));
                if (named.isFile()) {
                    file = named;
                    break;
                }
            }
        }
        if (file.isFile()) {
            answer(exchange, 200, Files.readAllBytes(file.toPath()));
        } else if (url.equals(UploadUrls.getRegisterUrl())) {
            String deviceId = body.substring(body.indexOf('=') + 1);
            String userId = UUID.nameUUIDFromBytes(deviceId.getBytes(StandardCharsets.UTF_8)).toString();
            answer(exchange, 200, ("{\"userId\":\"" + userId + "\"}").getBytes(StandardCharsets.UTF_8));
        } else if (url.equals(UploadUrls.getLogUrl())) {
            answer(exchange, 200, "{\"content\":\"ok\"}".getBytes(StandardCharsets.UTF_8));
        } else {
            answer(exchange, 404, new byte[0]);
        }
    }

    private static void answer(HttpExchange exchange, int code, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
