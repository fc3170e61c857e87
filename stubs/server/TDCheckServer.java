// Stand-in for the project's web area, which can't be had here: the sign-in service
// (/TDCheck/ServletLogin) and the measurement store (/TDCheck/NewServlet). JDK only.
// Runs alone: java stubs/server/TDCheckServer.java PORT stubs/server/users.properties
// Tests start it in-process on a free port of 127.0.0.1.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

public class TDCheckServer {

    /** Users: USER.password, USER.attivo (1 when activated) and USER.FIELD for each profile field. */
    private final Properties users;
    private final List<Map<String, String>> measures = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;

    public TDCheckServer(int port, Properties users) throws IOException {
        this.users = users;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/TDCheck/ServletLogin", exchange -> answer(exchange, login(form(exchange, "login"))));
        server.createContext("/TDCheck/NewServlet", exchange -> answer(exchange, store(form(exchange, "prova"))));
        server.start();
    }

    public static Properties readUsers(String path) throws IOException {
        Properties users = new Properties();
        try (FileReader reader = new FileReader(path, StandardCharsets.UTF_8)) {
            users.load(reader);
        }
        return users;
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Every measurement stored so far, oldest first, as its JSON fields. */
    public List<Map<String, String>> measures() {
        return measures;
    }

    public void stop() {
        server.stop(0);
    }

    /** controllo 0: unknown user, 2: wrong password, 3: not activated, 1: the user's profile. */
    String login(Map<String, String> credentials) {
        String user = credentials.getOrDefault("username", "");
        String password = users.getProperty(user + ".password");
        if (password == null)
            return "{\"controllo\":0}";
        if (!password.equals(credentials.get("password")))
            return "{\"controllo\":2}";
        if (!"1".equals(users.getProperty(user + ".attivo")))
            return "{\"controllo\":3}";
        StringBuilder json = new StringBuilder("{\"controllo\":1");
        for (String key : users.stringPropertyNames()) {
            String field = key.substring(key.indexOf('.') + 1);
            if (key.startsWith(user + ".") && !field.equals("password") && !field.equals("attivo"))
                json.append(",\"").append(field).append("\":\"").append(escape(users.getProperty(key))).append('"');
        }
        return json.append('}').toString();
    }

    /**
     * Stores the measurement and echoes the valore it stored. A user has one measurement per time
     * ("data"): for a time it already holds, it keeps the first and echoes that one's valore.
     */
    public synchronized String store(Map<String, String> measure) {
        for (Map<String, String> held : measures)
            if (Objects.equals(held.get("username"), measure.get("username")) && Objects.equals(held.get("data"), measure.get("data")))
                return "{\"valore\":" + Integer.parseInt(held.get("valore")) + "}";
        int valore = Integer.parseInt(measure.get("valore"));
        measures.add(measure);
        System.out.println("stored " + measure);
        return "{\"valore\":" + valore + "}";
    }

    private static Map<String, String> form(HttpExchange exchange, String field) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String charset = type != null && type.contains("charset=") ? type.substring(type.indexOf("charset=") + 8) : "UTF-8";
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2 && URLDecoder.decode(kv[0], charset).equals(field))
                return parseFlatJson(URLDecoder.decode(kv[1], charset));
        }
        return new LinkedHashMap<>();
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Reads a JSON object whose values are strings, numbers or literals, into text values. */
    static Map<String, String> parseFlatJson(String json) {
        Map<String, String> map = new LinkedHashMap<>();
        int i = json.indexOf('{') + 1;
        while (true) {
            int q = json.indexOf('"', i);
            if (q < 0)
                return map;
            StringBuilder key = new StringBuilder();
            i = readString(json, q + 1, key);
            i = json.indexOf(':', i) + 1;
            while (Character.isWhitespace(json.charAt(i)))
                i++;
            StringBuilder value = new StringBuilder();
            if (json.charAt(i) == '"') {
                i = readString(json, i + 1, value);
            } else {
                while (i < json.length() && ",}".indexOf(json.charAt(i)) < 0)
                    value.append(json.charAt(i++));
            }
            map.put(key.toString(), value.toString().trim());
        }
    }

    private static int readString(String json, int i, StringBuilder out) {
        while (json.charAt(i) != '"') {
            char c = json.charAt(i++);
            if (c == '\\') {
                c = json.charAt(i++);
                if (c == 'u') {
                    c = (char) Integer.parseInt(json.substring(i, i + 4), 16);
                    i += 4;
                } else if (c == 'n') {
                    c = '\n';
                }
            }
            out.append(c);
        }
        return i + 1;
    }

    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    public static void main(String[] args) throws IOException {
        TDCheckServer server = new TDCheckServer(Integer.parseInt(args[0]), readUsers(args[1]));
        System.out.println("TDCheck server stand-in on " + server.address());
    }
}
