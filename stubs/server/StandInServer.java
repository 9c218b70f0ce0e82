/*
 * Stand-in for the device-management server that the agent enrols with and takes jobs from. The
 * real server commands devices and is not rebuilt here: this plain JDK program answers the calls
 * that network/ApiClient makes, over HTTPS, from what it was sent. It keeps users, PINs,
 * registered devices with their public keys and tokens, verifies the device's signatures, hands
 * out the jobs it is given signed with its own key (the RSA key of server.p12) in the form that
 * Job.checkJobValidity checks, and records job results, events, unenrolls and analytics posts.
 * Its own control path /stand-in/... lets a run or a test add users, hand it jobs, make requests
 * fail, set a device state, and read what it received (see the README).
 * Run: bash stubs/server/setup.sh && java stubs/server/StandInServer.java [port] [dir]
 * (port 8443 by default, 0 picks a free one; dir target/stand-in, made by setup.sh). It also
 * listens on 443, when it may, for https://telemetry.example/mobile/s.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
    static final Pattern DEVICE_CALL = Pattern.compile("/api/v1\\.1/devices/([^/]+)/(jobs|events)(?:/(\\d+))?");
    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            .withZone(ZoneOffset.UTC);

    final Map<String, String> users = new HashMap<>();        // e-mail -> password
    final Map<String, String> pins = new HashMap<>();         // PIN -> e-mail
    final Map<String, String> signIns = new HashMap<>();      // sign-in token -> e-mail
    final Map<String, String> deviceTokens = new HashMap<>(); // device token -> device id
    final Map<String, Map<String, Object>> devices = new HashMap<>();
    final List<Map<String, Object>> jobs = new ArrayList<>();
    final List<Object[]> faults = new ArrayList<>();          // {path part, status, count, error}
    final Map<String, List<Object>> received = new LinkedHashMap<>();
    final PrivateKey key;
    final String publicKey;
    long nextJobId = 1, lastStamp;

    StandInServer(PrivateKey key, byte[] publicKey) {
        this.key = key;
        this.publicKey = b64(publicKey);
        for (String kind : new String[] {"sign_ins", "registrations", "authentications", "job_results",
                "events", "unenrolls", "analytics"}) {
            received.put(kind, new ArrayList<>());
        }
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("standin.port", "8443"));
        String dir = args.length > 1 ? args[1] : "target/stand-in";
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(dir + "/server.p12")) {
            store.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        StandInServer state = new StandInServer((PrivateKey) store.getKey("stand-in", "changeit".toCharArray()),
                store.getCertificate("stand-in").getPublicKey().getEncoded());
        List<HttpsServer> servers = new ArrayList<>();
        for (int p : port == 443 ? new int[] {443} : new int[] {port, 443}) {
            try {
                HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), p), 0);
                server.setHttpsConfigurator(new HttpsConfigurator(tls));
                server.createContext("/", state::handle);
                server.start();
                servers.add(server);
                System.out.println("stand-in listening on port " + server.getAddress().getPort());
            } catch (java.io.IOException e) {
                if (p != 443 || servers.isEmpty()) throw e;
                System.out.println("stand-in not on port 443: " + e);
            }
        }
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            servers.forEach(s -> s.stop(0));
            System.out.println("stand-in stopped");
        }));
    }

    /** An answer other than 200 with {"error": message}, or 200 with an error field. */
    static class Http extends RuntimeException {
        final int status;

        Http(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    void handle(HttpExchange ex) throws java.io.IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        Object reply;
        synchronized (this) {
            try {
                reply = route(ex, ex.getRequestMethod() + " " + ex.getRequestURI().getPath(), body);
            } catch (Http e) {
                status = e.status;
                reply = Map.of("error", e.getMessage());
            } catch (RuntimeException e) {
                status = 400;
                reply = Map.of("error", String.valueOf(e));
            }
        }
        byte[] out = json(reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
        ex.close();
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
    }

    @SuppressWarnings("unchecked")
    Object route(HttpExchange ex, String call, String body) {
        Map<String, Object> in = body.isBlank() ? new LinkedHashMap<>() : (Map<String, Object>) new Json(body).value();
        String query = ex.getRequestURI().getQuery();
        String authToken = query != null && query.startsWith("auth_token=") ? query.substring(11) : "";
        if (call.startsWith("GET /stand-in/") || call.startsWith("POST /stand-in/")) {
            return control(call, in);
        }
        for (Object[] fault : faults) {
            if (call.contains((String) fault[0]) && (int) fault[2] > 0) {
                fault[2] = (int) fault[2] - 1;
                throw new Http((int) fault[1], (String) fault[3]);
            }
        }
        switch (call) {
            case "GET /api/versions":
                return Map.of("versions", List.of("v1.1"));
            case "POST /api/v1.1/users/sign_in.json":
                return signIn((Map<String, Object>) in.get("user"), in);
            case "POST /api/v1.1/devices":
                return register(authToken, in);
            case "POST /api/2.0/devices/authenticate":
                return authenticate((Map<String, Object>) in.get("device"));
            case "GET /api/v1/devices/provision":
                return provision(authToken);
            case "POST /api/v1.1/devices/unenroll":
                String id = deviceOf(authToken);
                devices.get(id).put("unenrolled", true);
                received.get("unenrolls").add(with(in, "device_id", id));
                return Map.of();
            case "POST /mobile/s":
                received.get("analytics").add(with(in, "device_id", deviceOf(ex.getRequestHeaders().getFirst("Authorization"))));
                return Map.of();
            default:
        }
        String region = "GET /api/location-registry/v1/locations/";
        if (call.startsWith(region)) {
            String who = call.substring(region.length());
            if (!users.containsKey(who) && !pins.containsKey(who)) throw new Http(404, "Unknown user");
            return Map.of("region", "https://" + ex.getRequestHeaders().getFirst("Host"));
        }
        Matcher m = DEVICE_CALL.matcher(call.substring(call.indexOf(' ') + 1));
        if (!m.matches()) throw new Http(404, "No such call: " + call);
        String id = m.group(1);
        if (!id.equals(deviceOf(ex.getRequestHeaders().getFirst("L-Device-Auth-Token")))) {
            throw new Http(401, "Token is not this device's");
        }
        if (call.startsWith("GET ") && m.group(2).equals("jobs") && m.group(3) == null) return jobsFor(id);
        if (call.startsWith("PUT ") && m.group(3) != null) return jobResult(id, m.group(3), in);
        if (call.startsWith("POST ") && m.group(2).equals("events") && m.group(3) == null) {
            Map<String, Object> event = (Map<String, Object>) in.get("event");
            received.get("events").add(with(in, "device_id", id, "valid", signed(id, event, "event_payload", "event_payload_hash")));
            return Map.of();
        }
        throw new Http(404, "No such call: " + call);
    }

    Object signIn(Map<String, Object> user, Map<String, Object> in) {
        String email = (String) user.get("email"), credentials = (String) user.get("credentials");
        boolean ok = "hptpm/otp".equalsIgnoreCase((String) user.get("authority"))
                ? pins.containsKey(credentials) : credentials != null && credentials.equals(users.get(email));
        received.get("sign_ins").add(with(in, "ok", ok));
        if (!ok) throw new Http(401, "Invalid email or password.");
        String token = token();
        signIns.put(token, email != null && users.containsKey(email) ? email : pins.getOrDefault(credentials, ""));
        return Map.of("authentication_token", token);
    }

    Object register(String authToken, Map<String, Object> in) {
        if (!signIns.containsKey(authToken)) throw new Http(401, "Not signed in");
        received.get("registrations").add(in);
        devices.put((String) in.get("device_id"), with(in, "email", signIns.get(authToken)));
        return Map.of();
    }

    @SuppressWarnings("unchecked")
    Object authenticate(Map<String, Object> device) {
        Map<String, Object> block = (Map<String, Object>) device.get("signature_block");
        String id = (String) block.get("device_id");
        // The exact text EnrollmentManager.buildSignedDeviceBody signs.
        String text = String.format("{\"device_id\":\"%s\",\"timestamp\":\"%s\"}", id, block.get("timestamp"));
        Map<String, Object> known = devices.get(id);
        boolean valid = known != null && verify((String) known.get("public_key"), (String) device.get("signature"), text);
        received.get("authentications").add(with(new LinkedHashMap<>(), "device_id", id, "valid", valid));
        if (!valid || known.containsKey("unenrolled")) throw new Http(401, "Device not authenticated");
        String token = token();
        deviceTokens.put(token, id);
        Map<String, Object> reply = with(new LinkedHashMap<>(), "token", token);
        return known.containsKey("state") ? with(reply, "state", known.get("state")) : reply;
    }

    /** Signed with the stand-in's own key: the app's fixed trust root refuses it, as it should. */
    Object provision(String authToken) {
        String email = signIns.containsKey(authToken) ? signIns.get(authToken)
                : (String) devices.get(deviceOf(authToken)).get("email");
        Map<String, Object> data = with(new LinkedHashMap<>(), "owner_email", email, "owner_displayname", email,
                "company_name", "Stand-in", "timestamp", stamp(), "server_public_key", publicKey);
        Map<String, Object> link = with(new LinkedHashMap<>(), "public_key", publicKey,
                "public_key_signature", sign(Base64.getDecoder().decode(publicKey)), "final", true);
        return with(new LinkedHashMap<>(), "provisioning_data", data, "provisioning_signature_chain",
                with(new LinkedHashMap<>(), "provisioning_data_signature", sign(json(data).getBytes(StandardCharsets.UTF_8)),
                        "signing_keys", List.of(link)));
    }

    /** Each job as Job.addJobEntries reads it: the hash covers the exact payload text sent. */
    Object jobsFor(String id) {
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> job : jobs) {
            if (!id.equals(job.get("device"))) continue;
            Map<String, Object> payload = with(new LinkedHashMap<>(), "id", job.get("id"), "job_type",
                    job.get("job_type"), "parameters", job.get("parameters"));
            Map<String, Object> block = with(new LinkedHashMap<>(), "timestamp", job.get("timestamp"),
                    "device_pub_key", devices.get(id).get("public_key"), "server_pub_key", publicKey,
                    "job_payload_hash", b64(sha256(json(payload))));
            String signed = json(block) + (Boolean.TRUE.equals(job.get("bad_signature")) ? " " : "");
            list.add(Map.of("job", with(new LinkedHashMap<>(), "job_payload", payload, "security_block", block,
                    "security_block_signature", sign(signed.getBytes(StandardCharsets.UTF_8)))));
        }
        return Map.of("jobs", list);
    }

    @SuppressWarnings("unchecked")
    Object jobResult(String id, String jobId, Map<String, Object> in) {
        Map<String, Object> job = (Map<String, Object>) in.get("job");
        received.get("job_results").add(with(in, "device_id", id, "job_id", Long.valueOf(jobId), "valid",
                signed(id, job, "job_payload", "job_payload_hash")));
        Object state = ((Map<String, Object>) job.get("job_payload")).get("state");
        if ("finished".equals(state) || "failed".equals(state)) {
            jobs.removeIf(j -> id.equals(j.get("device")) && jobId.equals(String.valueOf(j.get("id"))));
        }
        return Map.of();
    }

    /**
     * Whether the device's key signed the security block's text as received and the block's hash
     * matches the payload's text as received (the app writes both with the same Gson options).
     */
    @SuppressWarnings("unchecked")
    boolean signed(String id, Map<String, Object> wrapper, String payloadKey, String hashKey) {
        Map<String, Object> block = (Map<String, Object>) wrapper.get("security_block");
        return verify((String) devices.get(id).get("public_key"), (String) wrapper.get("security_block_signature"),
                Json.raw.get(block)) && b64(sha256(Json.raw.get(wrapper.get(payloadKey)))).equals(block.get(hashKey));
    }

    Object control(String call, Map<String, Object> in) {
        switch (call) {
            case "POST /stand-in/users":
                if (in.containsKey("email")) users.put((String) in.get("email"), (String) in.get("password"));
                if (in.containsKey("pin")) pins.put((String) in.get("pin"), (String) in.getOrDefault("email", ""));
                return Map.of();
            case "POST /stand-in/jobs":
                long id = in.containsKey("id") ? ((Number) in.get("id")).longValue() : nextJobId;
                nextJobId = Math.max(nextJobId, id + 1);
                Object parameters = in.getOrDefault("parameters", "{}");
                String stamp = stamp();
                for (String device : "all".equals(in.get("device")) ? List.copyOf(devices.keySet())
                        : List.of((String) in.get("device"))) {
                    Map<String, Object> job = with(new LinkedHashMap<>(in), "device", device, "id", id, "timestamp", stamp,
                            "parameters", parameters instanceof String ? parameters : json(parameters));
                    jobs.add(job);
                }
                return Map.of("id", id);
            case "POST /stand-in/fail":
                faults.add(new Object[] {in.get("path"), ((Number) in.get("status")).intValue(),
                        ((Number) in.getOrDefault("count", 1L)).intValue(),
                        in.getOrDefault("error", "stand-in answers " + in.get("status"))});
                return Map.of();
            case "POST /stand-in/state":
                devices.get((String) in.get("device")).put("state", in.get("state"));
                return Map.of();
            case "GET /stand-in/received":
                return received;
            case "GET /stand-in/key":
                return Map.of("server_public_key", publicKey);
            default:
                throw new Http(404, "No such control call: " + call);
        }
    }

    String deviceOf(String token) {
        String id = deviceTokens.get(token);
        if (id == null) throw new Http(401, "Unknown device token");
        return id;
    }

    static Map<String, Object> with(Map<String, Object> map, Object... pairs) {
        Map<String, Object> copy = new LinkedHashMap<>(map);
        for (int i = 0; i < pairs.length; i += 2) copy.put((String) pairs[i], pairs[i + 1]);
        return copy;
    }

    /** UTC, in the form the app parses, and later than any stamp before it. */
    String stamp() {
        lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
        return STAMP.format(Instant.ofEpochMilli(lastStamp));
    }

    static String token() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    static String b64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    String sign(byte[] data) {
        try {
            Signature signer = Signature.getInstance("SHA256withRSA");
            signer.initSign(key);
            signer.update(data);
            return b64(signer.sign());
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static boolean verify(String publicKey, String signature, String text) {
        try {
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(java.security.KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))));
            verifier.update(text.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.getDecoder().decode(signature));
        } catch (Exception e) {
            return false;
        }
    }

    /** Compact JSON, strings escaped as Gson's JsonWriter escapes them without HTML escaping. */
    @SuppressWarnings("unchecked")
    static String json(Object value) {
        if (value instanceof Map) {
            StringBuilder out = new StringBuilder("{");
            ((Map<String, Object>) value).forEach((k, v) -> out.append(out.length() > 1 ? "," : "").append(json(k)).append(':').append(json(v)));
            return out.append('}').toString();
        }
        if (value instanceof List) {
            StringBuilder out = new StringBuilder("[");
            ((List<Object>) value).forEach(v -> out.append(out.length() > 1 ? "," : "").append(json(v)));
            return out.append(']').toString();
        }
        if (!(value instanceof String)) return String.valueOf(value);
        StringBuilder out = new StringBuilder("\"");
        for (char c : ((String) value).toCharArray()) {
            int at = "\"\\\t\b\n\r\f".indexOf(c);
            if (at >= 0) out.append('\\').append("\"\\tbnrf".charAt(at));
            else if (c < 0x20 || c == '\u2028' || c == '\u2029') out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.append('"').toString();
    }

    /** A small JSON reader that also keeps each object's text as received. */
    static class Json {
        static final Map<Object, String> raw = new IdentityHashMap<>();
        final String text;
        int at;

        Json(String text) {
            raw.clear();
            this.text = text;
        }

        Object value() {
            while (Character.isWhitespace(text.charAt(at))) at++;
            char c = text.charAt(at);
            if (c == '{' || c == '[') {
                int start = at++;
                Map<String, Object> map = new LinkedHashMap<>();
                List<Object> list = new ArrayList<>();
                char next = skip();
                while (next != '}' && next != ']') {
                    if (c == '{') {
                        String key = (String) value();
                        skip();
                        at++; // ':'
                        map.put(key, value());
                    } else {
                        list.add(value());
                    }
                    next = skip();
                    if (next == ',') at++;
                    next = skip();
                }
                at++;
                Object made = c == '{' ? map : list;
                raw.put(made, text.substring(start, at));
                return made;
            }
            if (c == '"') return string();
            int start = at;
            while (at < text.length() && "{}[],: \t\r\n".indexOf(text.charAt(at)) < 0) at++;
            String word = text.substring(start, at);
            if (word.equals("true") || word.equals("false")) return Boolean.valueOf(word);
            if (word.equals("null")) return null;
            return word.matches("-?\\d+") ? (Object) Long.valueOf(word) : (Object) Double.valueOf(word);
        }

        char skip() {
            while (Character.isWhitespace(text.charAt(at))) at++;
            return text.charAt(at);
        }

        String string() {
            StringBuilder out = new StringBuilder();
            for (at++; text.charAt(at) != '"'; at++) {
                char c = text.charAt(at);
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                c = text.charAt(++at);
                if (c == 'u') {
                    out.append((char) Integer.parseInt(text.substring(at + 1, at + 5), 16));
                    at += 4;
                } else {
                    int escape = "btnfr".indexOf(c);
                    out.append(escape >= 0 ? "\b\t\n\f\r".charAt(escape) : c);
                }
            }
            at++;
            return out.toString();
        }
    }
}
