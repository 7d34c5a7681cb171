// Stand-in for the captcha service, which can't be reached from here. It follows
// ../shared/verification-api.md and keeps its verifications in memory, for one site.
// Run: java stubs/TrustCaptchaApi.java <port> <site key> <secret key>

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TrustCaptchaApi {
    /** The score of each verification it issued, and whether it has been fetched before. */
    record Verification(double score, boolean fetched) {}

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String siteKey = args[1];
        String secretKey = args[2];
        Map<String, Verification> verifications = new ConcurrentHashMap<>();

        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/verifications", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (exchange.getRequestMethod().equals("POST") && path.equals("/verifications")) {
                // The widget's part: record a verification with the given score and hand out its token.
                Map<String, String> query = new HashMap<>();
                for (String pair : exchange.getRequestURI().getQuery().split("&")) {
                    String[] kv = pair.split("=", 2);
                    query.put(kv[0], kv.length > 1 ? kv[1] : "");
                }
                if (!siteKey.equals(query.get("siteKey"))) {
                    send(exchange, 404, "unknown site key");
                    return;
                }
                String id = UUID.randomUUID().toString();
                verifications.put(id, new Verification(Double.parseDouble(query.get("score")), false));
                String json = "{\"verificationId\": \"" + id + "\"}";
                send(exchange, 200, Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8)));
            } else if (exchange.getRequestMethod().equals("GET")) {
                String id = path.substring("/verifications/".length());
                Verification verification = verifications.get(id);
                if (!("Bearer " + secretKey).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    send(exchange, 401, "wrong secret key");
                } else if (verification == null) {
                    send(exchange, 404, "unknown verification");
                } else {
                    // Only the first fetch passes; a later one is a replayed token.
                    verifications.put(id, new Verification(verification.score(), true));
                    send(exchange, 200, "{\"verificationPassed\": " + !verification.fetched()
                            + ", \"score\": " + verification.score() + "}");
                }
            } else {
                send(exchange, 405, "method not allowed");
            }
        });
        server.start();
        System.out.println("TrustCaptcha stand-in on http://localhost:" + port);
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
