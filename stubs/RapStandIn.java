/*
 * Stand-in for RAP, the OAuth2 / OpenID Connect sign-in server, and for GMS, the group membership
 * service, so that the library can be tried and tested on one machine. JDK only; users and client
 * come from a data file. Start: java stubs/RapStandIn.java [port] [data file]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import static java.nio.charset.StandardCharsets.UTF_8;

public class RapStandIn {

    private final Properties data = new Properties();
    private final KeyPair keyPair;
    // A new key id at each start, so that two instances publish different keys.
    private final String keyId = UUID.randomUUID().toString();
    // code -> {user, redirect_uri it was issued for}; refresh token -> user. Each is used once.
    private final Map<String, String[]> codes = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8180;
        new RapStandIn(port, args.length > 1 ? args[1] : "stubs/users.properties");
        System.out.println("RAP stand-in on http://localhost:" + port + ", GMS on http://localhost:" + port + "/gms");
    }

    public RapStandIn(int port, String dataFile) throws IOException, GeneralSecurityException {
        try (Reader in = Files.newBufferedReader(Path.of(dataFile))) {
            data.load(in);
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/oauth2/authorize", this::authorize);
        server.createContext("/oauth2/token", this::token);
        server.createContext("/oauth2/jwks", this::jwks);
        server.createContext("/gms/groups", this::groups);
        server.start();
    }

    private void authorize(HttpExchange exchange) throws IOException {
        Map<String, String> params = params(exchange);
        if (!data.getProperty("client_id").equals(params.get("client_id"))) {
            send(exchange, 400, "text/plain", "Unknown client_id");
            return;
        }
        String user = params.get("username");
        if ("POST".equals(exchange.getRequestMethod()) && isUser(user)) {
            String code = UUID.randomUUID().toString();
            codes.put(code, new String[] {user, params.get("redirect_uri")});
            exchange.getResponseHeaders().set("Location", params.get("redirect_uri") + "?code=" + code
                    + "&state=" + URLEncoder.encode(params.get("state"), UTF_8));
            send(exchange, 302, "text/plain", "");
            return;
        }
        String message = user == null ? "" : "<p>Unknown user: " + escape(user) + "</p>";
        send(exchange, 200, "text/html", "<html><body><h1>RAP stand-in: sign in</h1>" + message + "<form method=\"post\">"
                + hidden(params, "client_id") + hidden(params, "redirect_uri") + hidden(params, "state")
                + "User name: <input name=\"username\" autofocus> <button>Sign in</button></form></body></html>");
    }

    // Takes the client's id and secret as form fields or as HTTP Basic credentials.
    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> params = params(exchange);
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.startsWith("Basic ")) {
            String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), UTF_8).split(":", 2);
            params.put("client_id", credentials[0]);
            params.put("client_secret", credentials.length > 1 ? credentials[1] : "");
        }
        if (!data.getProperty("client_id").equals(params.get("client_id"))
                || !data.getProperty("client_secret").equals(params.get("client_secret"))) {
            send(exchange, 401, "application/json", "{\"error\":\"invalid_client\"}");
            return;
        }
        String user = null;
        if ("authorization_code".equals(params.get("grant_type"))) {
            String[] issued = codes.remove(String.valueOf(params.get("code")));
            user = issued != null && issued[1].equals(params.get("redirect_uri")) ? issued[0] : null;
        } else if ("refresh_token".equals(params.get("grant_type"))) {
            user = refreshTokens.remove(String.valueOf(params.get("refresh_token")));
        }
        if (user == null) {
            send(exchange, 400, "application/json", "{\"error\":\"invalid_grant\"}");
            return;
        }
        String refreshToken = UUID.randomUUID().toString();
        refreshTokens.put(refreshToken, user);
        send(exchange, 200, "application/json", "{\"access_token\":\"" + sign(claims(user)) + "\",\"id_token\":\"" + sign(claims(user))
                + "\",\"refresh_token\":\"" + refreshToken + "\",\"token_type\":\"Bearer\",\"expires_in\":3600}");
    }

    private void jwks(HttpExchange exchange) throws IOException {
        RSAPublicKey key = (RSAPublicKey) keyPair.getPublic();
        send(exchange, 200, "application/json", "{\"keys\":[{\"kty\":\"RSA\",\"kid\":\"" + keyId
                + "\",\"n\":\"" + base64(unsigned(key.getModulus())) + "\",\"e\":\"" + base64(unsigned(key.getPublicExponent())) + "\"}]}");
    }

    // GMS: the groups under the prefix of the user that a token signed here names, one a line.
    private void groups(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String user = authorization != null && authorization.startsWith("Bearer ") ? verifiedSubject(authorization.substring(7)) : null;
        if (!isUser(user)) {
            send(exchange, 401, "text/plain", "Invalid token");
            return;
        }
        String prefix = params(exchange).getOrDefault("prefix", "");
        send(exchange, 200, "text/plain", Arrays.stream(data.getProperty(user + ".groups", "").split(","))
                .map(String::trim).filter(group -> !group.isEmpty() && group.startsWith(prefix)).collect(Collectors.joining("\n")));
    }

    private String claims(String user) {
        String label = data.containsKey(user + ".name") ? "\"name\":" + quote(data.getProperty(user + ".name"))
                : "\"email\":" + quote(data.getProperty(user + ".email"));
        return "{\"sub\":" + quote(user) + "," + label + ",\"exp\":" + (System.currentTimeMillis() / 1000 + 3600)
                + ",\"jti\":\"" + UUID.randomUUID() + "\"}";
    }

    // Signs the JSON claims as an RS256 JWT with this instance's key.
    public String sign(String claims) {
        String header = "{\"alg\":\"RS256\",\"typ\":\"JWT\",\"kid\":\"" + keyId + "\"}";
        String content = base64(header.getBytes(UTF_8)) + "." + base64(claims.getBytes(UTF_8));
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(keyPair.getPrivate());
            signature.update(content.getBytes(UTF_8));
            return content + "." + base64(signature.sign());
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private String verifiedSubject(String token) {
        String[] parts = token.split("\\.");
        if (parts.length != 3) {
            return null;
        }
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(keyPair.getPublic());
            signature.update((parts[0] + "." + parts[1]).getBytes(UTF_8));
            if (!signature.verify(Base64.getUrlDecoder().decode(parts[2]))) {
                return null;
            }
            Matcher sub = Pattern.compile("\"sub\":\"([^\"]*)\"").matcher(new String(Base64.getUrlDecoder().decode(parts[1]), UTF_8));
            return sub.find() ? sub.group(1) : null;
        } catch (GeneralSecurityException | RuntimeException ex) {
            return null;
        }
    }

    private boolean isUser(String user) {
        return user != null && (data.containsKey(user + ".name") || data.containsKey(user + ".email"));
    }

    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
        Map<String, String> params = new HashMap<>();
        for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                params.put(URLDecoder.decode(pair.substring(0, equals), UTF_8), URLDecoder.decode(pair.substring(equals + 1), UTF_8));
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String hidden(Map<String, String> params, String name) {
        return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + escape(params.getOrDefault(name, "")) + "\">";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String base64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    // A JWK holds the number's unsigned big-endian bytes, without BigInteger's sign byte.
    private static byte[] unsigned(BigInteger number) {
        byte[] bytes = number.toByteArray();
        return bytes[0] == 0 ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
    }
}
