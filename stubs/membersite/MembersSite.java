package membersite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the membership website's JSON API, which cannot be had here. It serves https on
 * port 443 of this machine for both host names that the app calls (members.example and
 * service.example, pointed here by a hosts file) and does the site's work from a members file:
 * one member a line, "user password role", with a fourth word "max" for a member at the device
 * limit. It issues nonces and takes each one once, checks passwords, and answers roles by user id
 * (the line number).
 *
 * Run: java -cp target/classes membersite.MembersSite MEMBERS_FILE KEYSTORE PASSWORD
 */
public class MembersSite {
    private final List<String[]> members = new ArrayList<>();
    private final Set<String> nonces = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();
    private final HttpsServer server;

    public MembersSite(Path membersFile, Path keyStore, char[] password) throws IOException, GeneralSecurityException {
        for (String line : Files.readAllLines(membersFile)) {
            if (!line.isBlank()) {
                members.add(line.trim().split("\\s+"));
            }
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore.toFile())) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = answer(exchange.getRequestURI().getPath(), query(exchange.getRequestURI().getRawQuery()))
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String answer(String path, Map<String, String> query) {
        switch (path) {
            case "/api/get_nonce/":
                String nonce = new BigInteger(80, random).toString(16);
                nonces.add(nonce);
                return "{\"status\":\"ok\",\"controller\":\"auth\",\"method\":\"generate_auth_cookie\",\"nonce\":\"" + nonce + "\"}";
            case "/api/user/generate_auth_cookie/":
                return authCookie(query);
            case "/api/user/get_user_role/":
                String[] member = member(query.get("user_id"));
                return member == null ? error("invalid_user", "Invalid user id.")
                        : "{\"status\":\"ok\",\"user_role\":\"" + json(member[2]) + "\"}";
            default:
                return error("unknown_method", "Unknown method.");
        }
    }

    private String authCookie(Map<String, String> query) {
        String nonce = query.get("nonce");
        if (nonce == null || !nonces.remove(nonce)) {
            return error("invalid_nonce", "Invalid access, unverifiable nonce value.");
        }
        String username = query.getOrDefault("username", "");
        for (int i = 0; i < members.size(); i++) {
            String[] member = members.get(i);
            if (!member[0].equalsIgnoreCase(username)) {
                continue;
            }
            if (!member[1].equals(query.get("password"))) {
                return error("incorrect_password", "<strong>Error:</strong> the password you entered for <strong>"
                        + member[0] + "</strong> is incorrect.");
            }
            if (member.length > 3 && member[3].equals("max")) {
                return error("max_simultaneous_logins", "Maximum number of simultaneous logins reached.");
            }
            return "{\"status\":\"ok\",\"cookie\":\"" + new BigInteger(128, random).toString(16)
                    + "\",\"user\":{\"id\":" + (i + 1) + ",\"username\":\"" + json(member[0]) + "\"}}";
        }
        return error("invalid_username", "Invalid username.");
    }

    private String[] member(String userId) {
        try {
            return members.get(Integer.parseInt(userId) - 1);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String error(String code, String message) {
        return "{\"status\":\"error\",\"error\":{\"" + code + "\":[\"" + json(message) + "\"]}}";
    }

    private static String json(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> values = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    public static void main(String[] args) throws Exception {
        new MembersSite(Paths.get(args[0]), Paths.get(args[1]), args[2].toCharArray()).start();
        System.out.println("Membership site stand-in on https port 443 for members.example and service.example");
    }
}
