// Stand-in for the remote ban-list server that the plug-in reports to: takes ban uploads and server
// registrations from granted tokens, answers ban checks and records player counts, all in memory.
// Usage: BanListServer <port> [granted token ...]; it listens on 127.0.0.1.
package banlist;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.yaml.snakeyaml.Yaml;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public final class BanListServer {
    private final Set<String> grantedTokens;
    private final List<Map<?, ?>> bans = new CopyOnWriteArrayList<>();
    private final HttpServer http;

    public BanListServer(int port, Collection<String> grantedTokens) throws IOException {
        this.grantedTokens = Set.copyOf(grantedTokens);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        BanListServer server = new BanListServer(Integer.parseInt(args[0]), Arrays.asList(args).subList(1, args.length));
        System.out.println("ban-list server on http://127.0.0.1:" + server.getPort() + "/");
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().toString();
        Object parsed;
        try {
            parsed = new Yaml().load(exchange.getRequestBody());
        } catch (RuntimeException e) {
            parsed = null;
        }
        if (!(parsed instanceof Map)) {
            reply(exchange, 400, "", path + ": unreadable body");
            return;
        }
        Map<?, ?> body = (Map<?, ?>) parsed;
        boolean granted = grantedTokens.contains(String.valueOf(body.get("token")));
        switch (path) {
            case "/innerapi.php":
                if (body.containsKey("name") && granted) {
                    bans.add(body);
                    reply(exchange, 200, "", "ban stored: " + body.get("name") + " " + body.get("ip") + " (" + body.get("reason") + ")");
                } else if (granted) {
                    reply(exchange, 200, "", "server registered: " + body.get("mac"));
                } else {
                    reply(exchange, 403, "", (body.containsKey("name") ? "ban" : "registration") + " refused: token not granted");
                }
                break;
            case "/api.php":
                String verdict = "{\"exists\":false}";
                for (Map<?, ?> ban : bans) {
                    if (ban.get("name").equals(body.get("name")) || ban.get("ip").equals(body.get("ip"))) {
                        verdict = "{\"exists\":true,\"reason\":\"" + String.valueOf(ban.get("reason"))
                                .replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
                    }
                }
                reply(exchange, 200, verdict, "check " + body.get("name") + " " + body.get("ip") + ": " + verdict);
                break;
            case "/servers.php?action=update":
                reply(exchange, 200, "", "players of " + body.get("mac") + ": " + body.get("online") + "/" + body.get("max"));
                break;
            default:
                reply(exchange, 404, "", path + ": not found");
        }
    }

    private static void reply(HttpExchange exchange, int status, String json, String line) throws IOException {
        System.out.println("[ban-list] " + status + " " + line);
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
