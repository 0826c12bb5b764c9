// Stands in for the app's backend, which cannot be had here: the API over https (443), stored pictures also over
// plain http (80), and the push websocket over TLS (9300), with its data kept in memory while the process lives.
package chatserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

public class ChatServer {

    private static boolean started;

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Chat server: API on https 443, pictures also on http 80, websocket (wss) on 9300");
        new CountDownLatch(1).await();
    }

    /** Starts the server once per JVM; later calls return at once. */
    public static synchronized void start() {
        if (started) return;
        try {
            Push push = new Push();
            Api api = new Api(push);
            push.api = api;
            char[] pw = "changeit".toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("chatserver.keystore", "target/chat-server.p12"))) {
                keys.load(in, pw);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, pw);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            for (HttpServer s : new HttpServer[]{HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0), https}) {
                s.createContext("/", ex -> handle(api, ex));
                s.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r);
                    t.setDaemon(true);
                    return t;
                }));
                s.start();
            }
            push.start();
            push.ready.await();
            if (push.failure != null) throw push.failure;
            tlsFront(tls, 9300, push.getPort());
            started = true;
        } catch (Exception e) {
            throw new IllegalStateException("Chat server did not start", e);
        }
    }

    /** API calls, over https only, are routed on what follows index.php, whatever the host and prefix; /files/ serves stored images. */
    private static void handle(Api api, HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        int i = ex instanceof HttpsExchange ? path.indexOf("index.php") : -1;
        Object out;
        try {
            Req r = new Req(ex);
            out = i >= 0 ? api.call(path.substring(i + 9), r) : path.startsWith("/files/") ? api.file(path.substring(7)) : null;
        } catch (Exception e) {
            out = i >= 0 ? Api.fail("Bad request") : null;
        }
        byte[] body = new byte[0];
        if (out instanceof Api.Media) {
            Api.Media m = (Api.Media) out;
            String type = URLConnection.guessContentTypeFromName(m.name());
            ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
            body = m.data();
        } else if (out != null) {
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            body = out.toString().getBytes(StandardCharsets.UTF_8);
        }
        ex.sendResponseHeaders(out == null ? 404 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    /** TLS on the push port: each connection is decrypted here and handed on to the websocket server's own port. */
    private static void tlsFront(SSLContext tls, int port, int plainPort) throws IOException {
        ServerSocket front = tls.getServerSocketFactory().createServerSocket();
        front.setReuseAddress(true);
        front.bind(new InetSocketAddress("127.0.0.1", port));
        daemon(() -> {
            while (true) {
                try {
                    Socket in = front.accept(), out = new Socket("127.0.0.1", plainPort);
                    daemon(() -> pipe(in, out));
                    daemon(() -> pipe(out, in));
                } catch (IOException e) {
                    // that connection is lost; the next one is taken
                }
            }
        });
    }

    /** Copies one way until either side ends, then closes both. */
    private static void pipe(Socket from, Socket to) {
        try (from; to) {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException ended) {
            // the other way closes too
        }
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    /** One request's parameters (query string, then urlencoded or multipart body, like PHP's $_REQUEST) and uploads. */
    static class Req {
        private static final Pattern NAME = Pattern.compile(";\\s*name=\"([^\"]*)\"");
        private static final Pattern FILE = Pattern.compile("filename=\"([^\"]*)\"");
        /**
         * Unlike PHP's $_REQUEST, a key such as a[] or a[x] is kept here as written rather than
         * built into an array, and dots or spaces in a key are not turned into underscores.
         */
        final Map<String, String> p = new HashMap<>();
        final Map<String, Api.Media> files = new HashMap<>();
        final String host;

        Req(HttpExchange ex) throws IOException {
            String h = ex.getRequestHeaders().getFirst("Host");
            host = h == null ? "chat.example" : h.replaceFirst(":\\d+$", "");
            form(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                multipart(body, type.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1"));
            } else {
                form(new String(body, StandardCharsets.ISO_8859_1));
            }
        }

        String get(String key) {
            return p.get(key);
        }

        private void form(String s) {
            if (s == null || s.isEmpty()) return;
            for (String pair : s.split("&")) {
                int eq = pair.indexOf('=');
                p.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }

        private void multipart(byte[] b, String boundary) {
            byte[] dash = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int at = indexOf(b, dash, 0);
            while (at >= 0 && at + dash.length + 1 < b.length && b[at + dash.length] != '-') {
                int head = at + dash.length;
                int start = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), head);
                int end = start < 0 ? -1 : indexOf(b, next, start + 4);
                if (end < 0) return;
                String headers = new String(b, head, start - head, StandardCharsets.UTF_8);
                byte[] data = Arrays.copyOfRange(b, start + 4, end);
                Matcher name = NAME.matcher(headers);
                Matcher file = FILE.matcher(headers);
                if (name.find()) {
                    if (file.find()) files.put(name.group(1), new Api.Media(data, file.group(1)));
                    else p.put(name.group(1), new String(data, StandardCharsets.UTF_8));
                }
                at = end + 2;
            }
        }

        private static int indexOf(byte[] b, byte[] x, int from) {
            outer:
            for (int i = from; i <= b.length - x.length; i++) {
                for (int j = 0; j < x.length; j++) if (b[i + j] != x[j]) continue outer;
                return i;
            }
            return -1;
        }
    }

    /** The push websocket: a connection belongs to a user after its login frame; pushes for an offline user wait for it. */
    static class Push extends WebSocketServer {
        final CountDownLatch ready = new CountDownLatch(1);
        Exception failure;
        Api api;
        private final Map<Integer, WebSocket> online = new HashMap<>();
        private final Map<Integer, List<String>> waiting = new HashMap<>();

        Push() {
            super(new InetSocketAddress("127.0.0.1", 0));
            setReuseAddr(true);
        }

        synchronized void send(int user, String name, JSONObject content) throws Exception {
            String frame = new JSONObject().put("message", name).put("content", content).toString();
            WebSocket c = online.get(user);
            if (c != null && c.isOpen()) {
                try {
                    c.send(frame);
                    return;
                } catch (RuntimeException closed) {
                    // kept below for the next login
                }
            }
            waiting.computeIfAbsent(user, k -> new ArrayList<>()).add(frame);
        }

        private synchronized void login(int user, WebSocket c) throws InterruptedException {
            online.put(user, c);
            List<String> queue = waiting.remove(user);
            while (queue != null && !queue.isEmpty()) {
                try {
                    c.send(queue.get(0));
                } catch (RuntimeException closed) {
                    waiting.put(user, queue);
                    return;
                }
                queue.remove(0);
                // The app keys stored messages on their receive time in ms: keep queued pushes apart.
                Thread.sleep(5);
            }
        }

        @Override
        public void onMessage(WebSocket c, String text) {
            try {
                JSONObject frame = new JSONObject(text);
                Integer user = api.userOf(frame.optString("message"));
                if ("login".equals(frame.optString("type")) && user != null) login(user, c);
            } catch (Exception ignored) {
                // Anything but a login frame is ignored.
            }
        }

        @Override
        public synchronized void onClose(WebSocket c, int code, String reason, boolean remote) {
            online.values().remove(c);
        }

        @Override
        public void onOpen(WebSocket c, ClientHandshake handshake) {
        }

        @Override
        public void onError(WebSocket c, Exception e) {
            if (c == null) {
                failure = e;
                ready.countDown();
            }
        }

        @Override
        public void onStart() {
            ready.countDown();
        }
    }
}
