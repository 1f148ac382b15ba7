/*
 * Stand-in for the health department's servers that the app calls (https://health-sync.example,
 * https://app-server.example and its STOMP websocket, https://screening-service.example, https://videos.example,
 * https://health-portal.example): one small HTTP server on the loopback interface. It keeps in
 * memory what the app sends, answers from that and from its seed data (data/seed.json beside this
 * file) and checks what those servers check. The app is pointed at it by the system property
 * ncd.server (App.serverUrl). Run alone: java -cp target/classes:GSON_JAR standin.server.LocalServer
 * [port]. Requests are matched on method and path only, never on the Host header. Each part is a
 * class whose constructor registers its routes with handle(method, pathRegex, handler) and that
 * the constructor below creates; parts read the seed through seed and what was pushed through
 * sync.rows(individualId, table).
 */
package standin.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LocalServer {

    /** Answers one request; throws Refused to answer with a refusal. */
    public interface Handler {
        Reply handle(Call call) throws Exception;
    }

    private static final class Route {
        final String method;
        final Pattern path;
        final Handler handler;

        Route(String method, Pattern path, Handler handler) {
            this.method = method;
            this.path = path;
            this.handler = handler;
        }
    }

    private final List<Route> routes = new ArrayList<>();
    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    public final Seed seed;
    public final Login login;
    public final LegacySync sync;
    public final Portal portal;
    public final SyncAgent syncAgent;

    private LocalServer(int port, Path dataDir) throws IOException {
        seed = new Seed(dataDir);
        login = new Login(this);
        sync = new LegacySync(this);
        portal = new Portal(this);
        syncAgent = new SyncAgent(this);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::dispatch);
        http.setExecutor(executor);
        http.start();
    }

    /** Starts on a free loopback port with the data folder of ncd.server.data or stubs/standin/server/data. */
    public static LocalServer start() throws IOException {
        return start(0);
    }

    public static LocalServer start(int port) throws IOException {
        return new LocalServer(port, Paths.get(System.getProperty("ncd.server.data", "stubs/standin/server/data")));
    }

    /** The base URL to put in the ncd.server property, e.g. http://127.0.0.1:41234 */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        syncAgent.stop();
        executor.shutdownNow();
    }

    /**
     * Adds a route. The path is a regular expression matched against the whole request path; its
     * groups are handed to the handler as Call.group(n). Handlers run one at a time.
     */
    public void handle(String method, String pathRegex, Handler handler) {
        routes.add(new Route(method, Pattern.compile(pathRegex), handler));
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Call call = new Call(exchange);
            reply = null;
            for (Route route : routes) {
                Matcher m = route.path.matcher(call.path);
                if (route.method.equals(call.method) && m.matches()) {
                    call.matcher = m;
                    synchronized (this) {
                        reply = route.handler.handle(call);
                    }
                    break;
                }
            }
            if (reply == null) {
                reply = Reply.text(404, "No such service: " + call.method + " " + call.path);
            }
        } catch (Refused r) {
            reply = r.reply;
        } catch (Exception e) {
            reply = Reply.text(500, "FAILED " + e);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        if (reply.location != null) {
            exchange.getResponseHeaders().set("Location", reply.location);
        }
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    /** One request: method, path, decoded query parameters, headers and body. */
    public static final class Call {
        public final String method;
        public final String path;
        public final Map<String, String> params = new LinkedHashMap<>();
        public final String body;
        private final HttpExchange exchange;
        Matcher matcher;

        Call(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getRawPath();
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    int eq = pair.indexOf('=');
                    String name = eq < 0 ? pair : pair.substring(0, eq);
                    String value = eq < 0 ? "" : pair.substring(eq + 1);
                    params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
                }
            }
            body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        }

        public String param(String name) {
            return params.getOrDefault(name, "");
        }

        /** The header's value, or "" when absent. */
        public String header(String name) {
            String value = exchange.getRequestHeaders().getFirst(name);
            return value == null ? "" : value;
        }

        public String group(int n) {
            return matcher.group(n);
        }

        public JsonElement json() throws Refused {
            try {
                return JsonParser.parseString(body);
            } catch (RuntimeException e) {
                throw new Refused(Reply.text(400, "FAILED: body is not JSON"));
            }
        }
    }

    public static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;
        String location;

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Reply text(int status, String text) {
            return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        public static Reply json(int status, Object value) {
            String text = value instanceof JsonElement ? value.toString() : new Gson().toJson(value);
            return new Reply(status, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        public static Reply bytes(String contentType, byte[] body) {
            return new Reply(200, contentType, body);
        }

        /** A temporary redirect (307) to the absolute URL. */
        public static Reply redirect(String location) {
            Reply reply = text(307, "Moved to " + location);
            reply.location = location;
            return reply;
        }
    }

    /** A refusal: the request is answered with this reply. */
    public static final class Refused extends Exception {
        final Reply reply;

        public Refused(Reply reply) {
            super(new String(reply.body, StandardCharsets.UTF_8));
            this.reply = reply;
        }
    }

    public static void main(String[] args) throws IOException {
        LocalServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Local server at " + server.url() + " (start the app with -Dncd.server=" + server.url() + ")");
    }
}
