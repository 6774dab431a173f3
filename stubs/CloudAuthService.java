// Stands in for the cloud auth service, which can't be had here: a small local server that checks
// a client's HTTP Basic credentials and issues service-to-service tokens.
// Run: java stubs/CloudAuthService.java PORT CLIENT_ID CLIENT_SECRET EXPIRES_IN_SECONDS

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CloudAuthService {

    private static final Pattern SERVICE_NAME = Pattern.compile("\"serviceName\"\\s*:\\s*\"([^\"]+)\"");

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String credentials = "Basic " + Base64.getEncoder()
                .encodeToString((args[1] + ":" + args[2]).getBytes(StandardCharsets.UTF_8));
        long expiresIn = Long.parseLong(args[3]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/cloudauthsvcs/token", exchange -> {
            if (!"POST".equals(exchange.getRequestMethod())
                    || !"/cloudauthsvcs/token".equals(exchange.getRequestURI().getPath())) {
                respond(exchange, 404, "");
                return;
            }
            if (!credentials.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                respond(exchange, 401, "");
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher serviceName = SERVICE_NAME.matcher(body);
            if (!serviceName.find()) {
                respond(exchange, 400, "");
                return;
            }
            String token = UUID.randomUUID().toString();
            System.out.println("Issued token " + token + " to service " + serviceName.group(1));
            respond(exchange, 200, "{\"access_token\":\"" + token + "\",\"expires_in\":" + expiresIn + "}");
        });
        server.start();
        System.out.println("Cloud auth service stand-in listening on http://localhost:" + port);
    }

    private static void respond(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
