/*
 * Answers JSON requests over the JDK HttpServer on the loopback address, with users loaded from
 * the accounts file and keyed by username. The server starts inside the constructor. Each request
 * under the version context goes through the synchronized handle method, so the in-memory users,
 * devices and lists are changed by one request at a time. POSTs to user and pwreset need no
 * credentials. Other requests need Basic auth whose password is the user's password with the API
 * key appended, and get a 401 challenge otherwise. A JSONException raised while handling becomes a
 * 400 error body.
 */
package vdi.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's account server, which can't be had here. It serves the endpoints the app
 * calls (meta, authorizeddevice, user, feedback, referral, pwreset) under /{version}/ on loopback,
 * and keeps users, their devices, feedback, referrals and reset requests in memory, starting from
 * stubs/accounts.json. Subscriptions are a billing service and are not rebuilt: every user answers
 * unpaid, with no subscription.
 *
 * Run it alone with: mvn -q test-compile exec:java (see the README); tests start it in-process.
 */
public class AccountServer {
    private final HttpServer server;
    private final String apiKey;
    private final Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();
    private final Map<Integer, Map<String, JSONObject>> devices = new LinkedHashMap<Integer, Map<String, JSONObject>>();
    public final List<JSONObject> feedback = new ArrayList<JSONObject>();
    public final List<JSONObject> referrals = new ArrayList<JSONObject>();
    public final List<String> resetRequests = new ArrayList<String>();

    /**
     * @param port    0 for any free port
     * @param version the first path segment, endpoint.factory.version
     * @param apiKey  vdi.apikey, which the app appends to every password
     */
    public AccountServer(int port, String version, String apiKey, String accountsFile) throws IOException, JSONException {
        this.apiKey = apiKey;
        JSONArray accounts = new JSONArray(new String(Files.readAllBytes(Paths.get(accountsFile)), StandardCharsets.UTF_8));
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject user = accounts.getJSONObject(i);
            users.put(user.getString("username"), user);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String base = (version.startsWith("/") ? "" : "/") + version + "/";
        server.createContext(base, exchange -> {
            try {
                handle(exchange, exchange.getRequestURI().getPath().substring(base.length()));
            } catch (JSONException e) {
                send(exchange, 400, error("Bad Request", e.getMessage()));
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange, String endpoint) throws IOException, JSONException {
        String method = exchange.getRequestMethod();
        String body = readBody(exchange.getRequestBody());
        if (method.equals("POST") && endpoint.equals("user")) {
            signUp(exchange, new JSONObject(body));
            return;
        }
        if (method.equals("POST") && endpoint.equals("pwreset")) {
            String username = new JSONObject(body).optString("username");
            resetRequests.add(username);
            send(exchange, users.containsKey(username) ? 200 : 404, new JSONObject());
            return;
        }
        JSONObject user = authenticatedUser(exchange.getRequestHeaders().getFirst("Authorization"));
        if (user == null) {
            // HttpClient sends Basic credentials only after this challenge.
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"vdi\"");
            send(exchange, 401, error("Unauthorized", "Wrong username or password"));
        } else if (method.equals("GET") && endpoint.equals("meta")) {
            JSONObject meta = new JSONObject();
            meta.put("database", new JSONObject().put("version", "1").put("epoch", "1700000000").put("status", "current"));
            JSONObject userJson = publicUser(user);
            userJson.put("authorizedDevices", devicesOf(user));
            meta.put("user", userJson);
            send(exchange, 200, meta);
        } else if (method.equals("POST") && endpoint.equals("authorizeddevice")) {
            JSONArray uploaded = new JSONObject(body).optJSONArray("authorizedDevices");
            Map<String, JSONObject> userDevices = devicesMap(user);
            for (int i = 0; uploaded != null && i < uploaded.length(); i++) {
                JSONObject device = uploaded.getJSONObject(i);
                JSONObject stored = new JSONObject();
                for (String key : new String[] {"udid", "name", "model", "softwareVersion", "vdiVersion"}) {
                    stored.put(key, device.optString(key));
                }
                stored.put("isAuthorized", device.optInt("isAuthorized"));
                stored.put("lastModified", device.optString("lastModified"));
                stored.put("user", new JSONObject().put("id", user.getInt("id")));
                userDevices.put(device.getString("udid"), stored);
            }
            send(exchange, 200, new JSONObject().put("authorizedDevices", devicesOf(user)));
        } else if (method.equals("POST") && (endpoint.equals("feedback") || endpoint.equals("referral"))) {
            JSONObject received = new JSONObject(body).put("user", user.getString("username"));
            (endpoint.equals("feedback") ? feedback : referrals).add(received);
            send(exchange, 200, new JSONObject());
        } else {
            send(exchange, 404, error("Not Found", endpoint));
        }
    }

    /**
     * The password part of Basic auth is the user's password followed by the API key.
     */
    private JSONObject authenticatedUser(String authorization) throws JSONException {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
        JSONObject user = users.get(credentials[0]);
        if (user == null || credentials.length < 2 || !credentials[1].endsWith(apiKey)) {
            return null;
        }
        String password = credentials[1].substring(0, credentials[1].length() - apiKey.length());
        return password.equals(user.getString("password")) ? user : null;
    }

    private void signUp(HttpExchange exchange, JSONObject form) throws IOException, JSONException {
        String email = form.optString("email").trim();
        String fault = null, message = null;
        if (form.optString("firstName").trim().isEmpty()) {
            fault = "First Name is Required"; message = "Please enter your first name";
        } else if (form.optString("lastName").trim().isEmpty()) {
            fault = "Last Name is Required"; message = "Please enter your last name";
        } else if (email.isEmpty()) {
            fault = "Email Address is Required"; message = "Please enter your email address";
        } else if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            fault = "Invalid Email Address"; message = "Please enter a valid email address";
        } else if (users.containsKey(email)) {
            fault = "Email Address in Use"; message = "An account with this email address already exists";
        } else if (form.optString("country").trim().isEmpty()) {
            fault = "Country is Required"; message = "Please choose your country";
        } else if (form.optString("phone").trim().isEmpty()) {
            fault = "Phone Number is Required"; message = "Please enter your phone number";
        } else if (form.optString("organization").trim().isEmpty()) {
            fault = "Organization is Required"; message = "Please enter your organization";
        } else if (form.optString("passwd").length() < 8) {
            fault = "Invalid Password"; message = "Passwords must be at least 8 characters in length";
        } else if (form.optString("referrer").trim().isEmpty()) {
            fault = "Missing Required Information"; message = "Please tell us how you heard about us";
        } else if (!form.optBoolean("agreeToTerms")) {
            fault = "You Must Agree to the Terms"; message = "You must agree to the terms";
        }
        if (fault != null) {
            send(exchange, 400, error(fault, message));
            return;
        }
        int id = 1;
        for (JSONObject user : users.values()) {
            id = Math.max(id, user.getInt("id") + 1);
        }
        JSONObject user = new JSONObject();
        user.put("id", id).put("username", email).put("email", email).put("password", form.getString("passwd"));
        for (String key : new String[] {"firstName", "lastName", "phone", "country", "organization", "referrer"}) {
            user.put(key, form.getString(key));
        }
        user.put("joined", Long.toString(System.currentTimeMillis() / 1000)).put("maxDevices", 2).put("isActive", true);
        users.put(email, user);
        JSONObject created = publicUser(user);
        send(exchange, 201, new JSONObject(created.toString()).put("users", new JSONArray().put(created)));
    }

    private JSONObject publicUser(JSONObject user) throws JSONException {
        JSONObject out = new JSONObject();
        for (String key : new String[] {"id", "username", "email", "firstName", "lastName", "phone", "country",
                "organization", "joined", "maxDevices", "isActive"}) {
            out.put(key, user.get(key));
        }
        return out;
    }

    private Map<String, JSONObject> devicesMap(JSONObject user) throws JSONException {
        Map<String, JSONObject> map = devices.get(user.getInt("id"));
        if (map == null) {
            map = new LinkedHashMap<String, JSONObject>();
            devices.put(user.getInt("id"), map);
        }
        return map;
    }

    private JSONArray devicesOf(JSONObject user) throws JSONException {
        return new JSONArray(devicesMap(user).values());
    }

    private static JSONObject error(String title, String message) {
        try {
            return new JSONObject().put("error", new JSONObject().put("title", title).put("message", message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int code, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /**
     * Starts the server on the port, version and API key that the app's vdi.properties names.
     */
    public static void main(String[] args) throws Exception {
        Properties properties = new Properties();
        properties.load(Files.newInputStream(Paths.get("src/main/assets/vdi.properties")));
        AccountServer server = new AccountServer(Integer.parseInt(properties.getProperty("endpoint.factory.port")),
                properties.getProperty("endpoint.factory.version"), properties.getProperty("vdi.apikey"), "stubs/accounts.json");
        System.out.println("Account server stand-in on http://localhost:" + server.getPort()
                + "/" + properties.getProperty("endpoint.factory.version") + "/");
    }
}
