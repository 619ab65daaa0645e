/*
 * A stand-in for the care, admin and repository servers, for tests and the local start.
 *
 * One HTTPS server on 127.0.0.1 plays all three (their paths do not collide) and answers in the
 * shapes the app's models read. State lives in memory, seeded from a JSON data file (see
 * stubs/server-seed.json: accounts, patients, files, optional measurements and events). The TLS
 * key comes from the PKCS12 key store named by the system property stub.keyStore (password
 * changeit), made at build time by tools/stub-tls.sh; the app's JVM trusts it through
 * javax.net.ssl.trustStore. Authorized calls carry "Authorization: Bratevik-account <account
 * token>" or, where a patient device may call, "Bratevik-sna <patient token>"; a missing or unknown
 * token gets 403. Errors are JSON {code, message}, as the app's ApiError reads them.
 */
package com.bratevik.stubs.server;

import com.google.gson.*;
import com.sun.net.httpserver.*;

import java.io.*;
import java.net.*;
import java.security.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;

import javax.net.ssl.*;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class ServerStandIn {
    private static final Gson GSON = new Gson();
    /** ISO-8601 with offset and without millis, as the app's DateTimeSerializer writes and reads. */
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");
    private static final Pattern PART_NAME = Pattern.compile("(?<![A-Za-z])name=\"([^\"]*)\"");
    private static final Pattern INTERVAL = Pattern.compile("(\\d*)\\s*(minute|hour|day)s?");
    private static final String BYTES = "application/octet-stream";

    private final HttpsServer server;
    private final ExecutorService pool;
    private final JsonArray accounts, patients, measurements, events;
    private final JsonObject files;
    private final List<JsonObject> reports = new ArrayList<>();
    private final List<byte[]> logs = new ArrayList<>();
    private final List<JsonObject> chatRooms = new ArrayList<>();
    private final Map<String, byte[]> avatars = new HashMap<>();
    private long nextId = 1;

    /** Ends a request with an HTTP error status and an ApiError body. */
    private static final class Fail extends RuntimeException {
        final int code;
        Fail(int code, String message) { super(message, null, false, false); this.code = code; }
    }

    private record Reply(int code, String type, byte[] body) { }

    /** The caller named by the Authorization header: an account, or a patient (SNA device). */
    private record Caller(JsonObject account, JsonObject patient) { }

    private ServerStandIn(int port, JsonObject seed) throws IOException {
        accounts = array(seed, "accounts");
        patients = array(seed, "patients");
        measurements = array(seed, "measurements");
        events = array(seed, "events");
        files = seed.has("files") ? seed.getAsJsonObject("files") : new JsonObject();
        for (JsonArray a : List.of(measurements, events))
            for (JsonElement e : a) nextId = Math.max(nextId, number(str(e.getAsJsonObject(), "id"), 0) + 1);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/", this::handle);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "server-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.start();
    }

    /** Starts the stand-in on 127.0.0.1:port (0 = any free port), seeded from the JSON read. */
    public static ServerStandIn start(int port, Reader seedJson) throws IOException {
        JsonObject seed = GSON.fromJson(seedJson, JsonObject.class);
        return new ServerStandIn(port, seed != null ? seed : new JsonObject());
    }

    public static ServerStandIn start(int port, File seedJson) throws IOException {
        try (Reader r = new FileReader(seedJson, UTF_8)) {
            return start(port, r);
        }
    }

    public int getPort() { return server.getAddress().getPort(); }

    /** "127.0.0.1:<port>", the form the app stores as a host setting (it prepends https://). */
    public String getHost() { return "127.0.0.1:" + getPort(); }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** Stored events (Alert shape: id, token, type, alarm_type, title, message = the posted alarm JSON, timestamp, dateCreated; plus patientToken, severity). */
    public synchronized List<JsonObject> events() { return copies(events); }

    /** Stored measurement rows (MeasurementContainer shape: type, id, patientToken, providerId, projectId, addedDate, date, data; plus subType). */
    public synchronized List<JsonObject> measurements() { return copies(measurements); }

    /** Posted report requests: the body, plus "account" (the caller's login). */
    public synchronized List<JsonObject> reports() { return copies(reports); }

    /** Chat rooms asked for, oldest first: patientToken, type (video or audio) and roomId. */
    public synchronized List<JsonObject> chatRooms() { return copies(chatRooms); }

    /** Uploaded logs (the bytes of the multipart part "log"), oldest first. */
    public synchronized List<byte[]> logs() { return new ArrayList<>(logs); }

    /** The account as seeded and changed since (password, isActivated, isPinExpired, pinRequests, passwordReset, info), or null. */
    public synchronized JsonObject account(String login) { return copy(find(accounts, "login", login)); }

    /** The patient as seeded and changed since (status fields, serviceRequest, projects), or null. */
    public synchronized JsonObject patient(String token) { return copy(find(patients, "token", token)); }

    /** Args: seed data file (default stubs/server-seed.json), port (default 8443). Runs until killed. */
    public static void main(String[] args) throws Exception {
        File seed = new File(args.length > 0 ? args[0] : "stubs/server-seed.json");
        ServerStandIn s = start(args.length > 1 ? Integer.parseInt(args[1]) : 8443, seed);
        System.out.println("Server stand-in at https://" + s.getHost());
        Thread.currentThread().join();
    }

    static SSLContext sslContext() throws IOException {
        String path = System.getProperty("stub.keyStore", "target/stub-tls/keystore.p12");
        char[] password = "changeit".toCharArray();
        try (InputStream in = new FileInputStream(path)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(ks, password);
            SSLContext c = SSLContext.getInstance("TLS", "SunJSSE");
            c.init(kmf.getKeyManagers(), null, null);
            return c;
        } catch (GeneralSecurityException e) {
            throw new IOException("TLS set-up from " + path + " failed: " + e, e);
        }
    }

    // ---- dispatch ------------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            URI u = ex.getRequestURI();
            synchronized (this) {
                r = route(ex.getRequestMethod() + " " + u.getPath(), params(u.getRawQuery()), ex.getRequestHeaders(), body);
            }
        } catch (Fail f) {
            r = reply(f.code, obj("code", String.valueOf(f.code), "message", f.getMessage()));
        } catch (IllegalArgumentException | IllegalStateException | UnsupportedOperationException
                 | ClassCastException | DateTimeException | JsonParseException e) {
            r = reply(400, obj("code", "400", "message", "Bad request: " + e.getMessage()));
        } catch (RuntimeException e) {
            r = reply(500, obj("code", "500", "message", e.toString()));
        }
        try (ex) {
            ex.getResponseHeaders().set("Content-Type", r.type);
            ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
            ex.getResponseBody().write(r.body);
        }
    }

    private static Reply reply(int code, JsonElement e) { return new Reply(code, "application/json", GSON.toJson(e).getBytes(UTF_8)); }

    private static Reply ok(JsonElement e) { return reply(200, e); }

    private static Reply ok() { return ok(new JsonObject()); }

    private Reply route(String call, Map<String, List<String>> q, Headers h, byte[] body) {
        String[] a;
        // care server: session and account
        if (match(call, "POST /care/api/session/login") != null) return login(params(new String(body, UTF_8)));
        if (match(call, "POST /care/api/session/password-resetting") != null) return resetPassword(json(body));
        if (match(call, "GET /care/api/account/info") != null) {
            JsonObject acc = account(h);
            return ok(obj("info", copy(info(acc)), "fieldsAccess", acc.has("fieldsAccess") ? copy(acc.get("fieldsAccess")) : new JsonObject()));
        }
        if (match(call, "GET /care/api/account/roles") != null) return ok(copy(array(account(h), "roles")));
        if (match(call, "GET /care/api/account/access-groups") != null) return ok(copy(array(account(h), "accessGroups")));
        if (match(call, "PUT /care/api/account") != null) return updateInfo(account(h), json(body));
        if (match(call, "POST /care/api/account/activation") != null) return updateInfo(account(h), json(body));
        if (match(call, "GET /care/api/account/activation/pin") != null) {
            JsonObject acc = account(h);
            acc.addProperty("isPinExpired", false);  // a new PIN counts as sent
            acc.addProperty("pinRequests", number(str(acc, "pinRequests"), 0) + 1);
            return ok();
        }
        if (match(call, "POST /care/api/account/activation/pin") != null) {
            JsonObject acc = account(h);
            String pin = str(json(body), "pin");
            if (pin == null || !pin.equals(str(acc, "pin"))) throw new Fail(400, "Wrong PIN");
            acc.addProperty("isActivated", true);
            acc.addProperty("isPinExpired", false);
            return ok();
        }
        if (match(call, "POST /care/api/account/avatar") != null) {
            JsonObject acc = account(h);
            avatars.put(str(acc, "login"), part(h, body, "avatar"));
            info(acc).addProperty("avatar", "https://" + getHost() + "/care/api/avatars/" + str(acc, "login"));
            return ok();
        }
        if (match(call, "DELETE /care/api/account/avatar") != null) {
            JsonObject acc = account(h);
            avatars.remove(str(acc, "login"));
            info(acc).remove("avatar");
            return ok();
        }
        if ((a = match(call, "GET /care/api/avatars/*")) != null) {
            if (!avatars.containsKey(a[0])) throw new Fail(404, "No avatar");
            return new Reply(200, BYTES, avatars.get(a[0]));
        }
        if (match(call, "POST /care/api/account/report") != null) {
            JsonObject r = json(body);
            r.addProperty("account", str(account(h), "login"));
            reports.add(r);
            return ok();
        }
        if (match(call, "POST /care/api/logs/care-app") != null) {
            account(h);
            logs.add(part(h, body, "log"));
            return ok();
        }
        // care server: patients and events
        if (match(call, "GET /care/api/patients/statuses") != null) {
            account(h);
            JsonArray r = new JsonArray();
            for (JsonElement p : patients) r.add(status(p.getAsJsonObject()));
            return ok(r);
        }
        if ((a = match(call, "PUT /care/api/patients/*/service-request")) != null) {
            account(h);
            JsonElement need = json(body).get("needService");
            patientByPath(a[0]).addProperty("serviceRequest", need != null && need.getAsBoolean());
            return ok();
        }
        if ((a = match(call, "GET /care/api/patients/*/summary")) != null) {
            caller(h, true);
            JsonObject p = patientByPath(a[0]), r = status(p);
            r.add("alerts", alertsOf(a[0]));
            r.add("projects", copy(array(p, "projects")));
            return ok(r);
        }
        if ((a = match(call, "GET /care/api/patients/*/events")) != null) {
            account(h);
            patientByPath(a[0]);
            JsonObject r = obj("4", new JsonArray(), "5", new JsonArray());
            for (JsonElement e : alertsOf(a[0])) {
                String severity = str(e.getAsJsonObject(), "severity");
                if (!r.has(severity)) r.add(severity, new JsonArray());
                r.getAsJsonArray(severity).add(e);
            }
            return ok(r);
        }
        if ((a = match(call, "DELETE /care/api/patients/*/events/*")) != null) {
            account(h);
            for (int i = 0; i < events.size(); i++) {
                JsonObject e = events.get(i).getAsJsonObject();
                if (a[0].equals(str(e, "patientToken")) && (a[1].equals(str(e, "token")) || a[1].equals(str(e, "id")))) {
                    events.remove(i);
                    return ok();
                }
            }
            throw new Fail(404, "Unknown event " + a[1]);
        }
        if ((a = match(call, "GET /care/api/patients/*/chat-room/*")) != null) {
            account(h);
            patientByPath(a[0]);
            String room = first(q, "roomId");
            chatRooms.add(obj("patientToken", a[0], "type", a[1], "roomId", room));
            return ok(obj("url", "https://" + getHost() + "/chat/index.html#" + room + "/" + a[1], "roomId", room));
        }
        if (match(call, "POST /care/api/events") != null) return postEvent(caller(h, true), json(body));
        // admin server: downloads (the app sends no Authorization header with them)
        if ((a = match(call, "GET /api/v1/file/additional_file/*")) != null) return file(a[0]);
        if ((a = match(call, "GET /api/v1/plan-collections/items/*/archive")) != null) return file(a[0]);
        // repository server
        if (match(call, "GET /measurements") != null) {
            caller(h, true);
            return ok(toArray(select(q)));
        }
        if (match(call, "GET /measurements/last-per-type") != null) {
            caller(h, true);
            Map<String, JsonObject> last = new LinkedHashMap<>();
            for (JsonObject m : select(Map.of("patientToken", q.getOrDefault("patientToken", List.of()))))
                last.put(str(m, "type"), m);  // select sorts oldest first, so the newest stays
            return ok(toArray(new ArrayList<>(last.values())));
        }
        if (match(call, "POST /measurements") != null) return postMeasurements(caller(h, true), json(body));
        if (match(call, "GET /steps") != null) {
            caller(h, true);
            return ok(steps(q));
        }
        throw new Fail(404, "No route for " + call);
    }

    /** Captures the "*" segments of pattern from call ("METHOD /path"), or null if it does not match. */
    private static String[] match(String call, String pattern) {
        String[] c = call.split("/"), p = pattern.split("/");
        if (c.length != p.length) return null;
        List<String> captured = new ArrayList<>();
        for (int i = 0; i < p.length; i++) {
            if (p[i].equals("*")) captured.add(c[i]);
            else if (!p[i].equals(c[i])) return null;
        }
        return captured.toArray(new String[0]);
    }

    private Caller caller(Headers h, boolean snaAllowed) {
        String[] auth = String.valueOf(h.getFirst("Authorization")).trim().split("\\s+", 2);
        String token = auth.length > 1 ? auth[1] : "";
        JsonObject found;
        if (auth[0].equalsIgnoreCase("Bratevik-account") && (found = find(accounts, "token", token)) != null)
            return new Caller(found, null);
        if (snaAllowed && auth[0].equalsIgnoreCase("Bratevik-sna")
                && ((found = find(patients, "token", token)) != null || (found = find(patients, "snaToken", token)) != null))
            return new Caller(null, found);
        throw new Fail(403, "Unauthorized");
    }

    private JsonObject account(Headers h) { return caller(h, false).account; }

    // ---- care server -------------------------------------------------------------------------

    private Reply login(Map<String, List<String>> form) {
        JsonObject acc = find(accounts, "login", first(form, "login"));
        String password = first(form, "password");
        if (acc == null || password == null || !password.equals(str(acc, "password")))
            throw new Fail(401, "Wrong login or password");
        return ok(obj("isActivated", "true".equals(str(acc, "isActivated")), "isPinExpired", "true".equals(str(acc, "isPinExpired")),
                "token", str(acc, "token"), "name", str(acc, "name"), "familyName", str(acc, "familyName"),
                "userName", str(acc, "login"), "access", copy(acc.get("access"))));
    }

    /** Marks a reset for the account named by login, else by email; 404 for an unknown one. */
    private Reply resetPassword(JsonObject body) {
        String login = str(body, "login"), email = str(body, "email");
        JsonObject acc = find(accounts, "login", login);
        for (JsonElement e : accounts) {
            JsonObject o = e.getAsJsonObject();
            if (acc == null && email != null && (email.equals(str(o, "email")) || email.equals(str(info(o), "email")))) acc = o;
        }
        if (acc == null) throw new Fail(404, "Unknown account");
        acc.addProperty("passwordReset", true);
        return ok();
    }

    /** Merges the posted account info into the stored one; plainPassword {first, second} sets the password. */
    private Reply updateInfo(JsonObject acc, JsonObject body) {
        JsonElement pw = body.remove("plainPassword");
        String first = pw != null && pw.isJsonObject() ? str(pw.getAsJsonObject(), "first") : null;
        if (first != null && !first.isEmpty()) {
            if (!first.equals(str(pw.getAsJsonObject(), "second"))) throw new Fail(400, "Passwords do not match");
            acc.addProperty("password", first);
        }
        JsonObject info = info(acc);
        for (Map.Entry<String, JsonElement> e : body.entrySet()) info.add(e.getKey(), e.getValue());
        return ok();
    }

    private static JsonObject info(JsonObject acc) {
        if (!acc.has("info") || !acc.get("info").isJsonObject()) acc.add("info", new JsonObject());
        return acc.getAsJsonObject("info");
    }

    private JsonObject patientByPath(String token) {
        JsonObject p = find(patients, "token", token);
        if (p == null) throw new Fail(404, "Unknown patient " + token);
        return p;
    }

    /** PatientStatus shape, with the alert counts of the stored events ("4" red, "5" yellow). */
    private JsonObject status(JsonObject p) {
        JsonObject s = p.deepCopy();
        s.remove("projects");
        s.remove("snaToken");
        int red = 0, yellow = 0;
        for (JsonElement e : alertsOf(str(p, "token"))) {
            String severity = str(e.getAsJsonObject(), "severity");
            if ("4".equals(severity)) red++;
            if ("5".equals(severity)) yellow++;
        }
        s.add("careAlertCountByType", obj("4", red, "5", yellow));
        s.addProperty("careAlertCount", red + yellow);
        return s;
    }

    private JsonArray alertsOf(String patientToken) {
        JsonArray r = new JsonArray();
        for (JsonElement e : events)
            if (patientToken.equals(str(e.getAsJsonObject(), "patientToken"))) r.add(e.deepCopy());
        return r;
    }

    /** Stores a posted SnaAlarm as an Alert of the calling patient, else of the patient whose sna.id is sna_id, else of the first. */
    private Reply postEvent(Caller c, JsonObject alarm) {
        JsonObject p = c.patient;
        String snaId = str(alarm, "sna_id");
        for (JsonElement e : patients) {
            JsonObject o = e.getAsJsonObject();
            JsonElement sna = o.get("sna");
            String id = sna != null && sna.isJsonObject() ? str(sna.getAsJsonObject(), "id") : str(o, "snaId");
            if (p == null && snaId != null && snaId.equals(id)) p = o;
        }
        if (p == null && patients.size() > 0) p = patients.get(0).getAsJsonObject();
        if (p == null) throw new Fail(404, "No patient");
        long ts = number(str(alarm, "timestamp"), System.currentTimeMillis());
        if (ts < 100_000_000_000L) ts *= 1000;  // seconds
        if (!alarm.has("dateTime")) alarm.addProperty("dateTime", format(ts, OffsetDateTime.now().getOffset()));
        long id = nextId++;
        String severity = String.valueOf(number(str(alarm, "severity"), 0));
        events.add(obj("id", id, "token", "event-" + id, "patientToken", str(p, "token"), "severity", Integer.valueOf(severity),
                "type", severity, "alarm_type", str(alarm, "type"), "title", str(alarm, "title"), "message", GSON.toJson(alarm),
                "timestamp", str(alarm, "dateTime"), "dateCreated", System.currentTimeMillis()));
        return ok(obj("id", id, "token", "event-" + id));
    }

    // ---- admin server ------------------------------------------------------------------------

    /** A seeded file: "id": "text", or {"text" | "base64", "contentType"}. */
    private Reply file(String id) {
        JsonElement f = files.get(id);
        if (f == null || f.isJsonNull()) throw new Fail(404, "Unknown file " + id);
        if (f.isJsonPrimitive()) return new Reply(200, BYTES, f.getAsString().getBytes(UTF_8));
        JsonObject o = f.getAsJsonObject();
        String type = str(o, "contentType"), b64 = str(o, "base64"), text = str(o, "text");
        byte[] bytes = b64 != null ? Base64.getMimeDecoder().decode(b64) : String.valueOf(text).getBytes(UTF_8);
        return new Reply(200, type != null ? type : BYTES, bytes);
    }

    // ---- repository server -------------------------------------------------------------------

    /** Stores every data element of every posted group as one row; the patient is the body's patientToken, else the SNA caller, else the first. */
    private Reply postMeasurements(Caller c, JsonObject body) {
        String patient = str(body, "patientToken");
        if (patient == null && c.patient != null) patient = str(c.patient, "token");
        if (patient == null && patients.size() > 0) patient = str(patients.get(0).getAsJsonObject(), "token");
        String now = format(System.currentTimeMillis(), OffsetDateTime.now().getOffset());
        for (JsonElement g : array(body, "measurements")) {
            JsonObject group = g.getAsJsonObject();
            for (JsonElement d : array(group, "data")) {
                String time = d.isJsonObject() ? str(d.getAsJsonObject(), "time") : null;
                JsonObject m = obj("type", group.get("type").getAsInt(), "id", nextId++, "patientToken", patient,
                        "providerId", str(body, "providerId"), "projectId", str(body, "projectId"), "subType", str(group, "subType"),
                        "addedDate", now, "date", time != null ? time : now, "data", d.deepCopy());
                measurements.add(m);
            }
        }
        return reply(201, new JsonObject());
    }

    /** Filters: patientToken, providerId, projectId, type[] (repeatable; also type), subType, timeFrom, timeTo; sorted by date, sortDirection desc reverses; offset, limit. */
    private List<JsonObject> select(Map<String, List<String>> q) {
        Set<Integer> types = new HashSet<>();
        for (String k : new String[]{"type[]", "type", "types[]", "types"})
            for (String v : q.getOrDefault(k, List.of()))
                for (String t : v.split(",")) if (!t.isBlank()) types.add(Integer.parseInt(t.trim()));
        String subType = first(q, "subType");
        long from = millis(first(q, "timeFrom"), Long.MIN_VALUE), to = millis(first(q, "timeTo"), Long.MAX_VALUE);
        List<JsonObject> r = new ArrayList<>();
        for (JsonElement e : measurements) {
            JsonObject m = e.getAsJsonObject();
            long t = millis(str(m, "date"), 0);
            boolean keep = (types.isEmpty() || types.contains(m.get("type").getAsInt())) && t >= from && t <= to
                    && (subType == null || subType.isEmpty() || subType.equals(str(m, "subType")));
            for (String k : new String[]{"patientToken", "providerId", "projectId"})
                keep &= first(q, k) == null || first(q, k).equals(str(m, k));
            if (keep) r.add(m.deepCopy());
        }
        r.sort(Comparator.comparingLong(m -> millis(str(m, "date"), 0)));
        if ("desc".equalsIgnoreCase(first(q, "sortDirection"))) Collections.reverse(r);
        long offset = Math.max(0, number(first(q, "offset"), 0)), limit = number(first(q, "limit"), Integer.MAX_VALUE);
        int start = (int) Math.min(offset, r.size());
        return r.subList(start, limit < 0 ? r.size() : (int) Math.min(r.size(), start + limit));
    }

    /**
     * One StepsSum per interval ("10minutes", "hour", "day", ...; none = the whole range) from
     * timeFrom (default: the first steps row) to timeTo (default: now): from = interval start,
     * time = interval end, sum = the steps of the patient's type 5 rows dated inside,
     * lastMeasurement = the newest of them (absent if none).
     */
    private JsonArray steps(Map<String, List<String>> q) {
        String patient = first(q, "patientToken"), fromText = first(q, "timeFrom");
        List<JsonObject> rows = new ArrayList<>();
        long now = System.currentTimeMillis(), earliest = now;
        for (JsonElement e : measurements) {
            JsonObject m = e.getAsJsonObject();
            if (m.get("type").getAsInt() == 5 && (patient == null || patient.equals(str(m, "patientToken")))) {
                rows.add(m);
                earliest = Math.min(earliest, millis(str(m, "date"), now));
            }
        }
        long from = millis(fromText, earliest), to = millis(first(q, "timeTo"), now), step = to - from;
        Matcher im = INTERVAL.matcher(String.valueOf(first(q, "interval")));
        if (im.matches()) {
            long unit = im.group(2).equals("minute") ? 60_000L : im.group(2).equals("hour") ? 3_600_000L : 86_400_000L;
            step = (im.group(1).isEmpty() ? 1 : Long.parseLong(im.group(1))) * unit;
        }
        ZoneOffset zone = fromText == null ? OffsetDateTime.now().getOffset() : OffsetDateTime.parse(fromText.replace(' ', '+').trim()).getOffset();
        JsonArray r = new JsonArray();
        for (long s = from; s < to && step > 0; s += step) {
            long end = Math.min(s + step, to);
            int sum = 0;
            JsonObject last = null;
            for (JsonObject m : rows) {
                long t = millis(str(m, "date"), 0);
                int count = number(str(m.getAsJsonObject("data"), "steps"), -1).intValue();
                if (t >= s && (t < end || t == to) && count >= 0) {
                    sum += count;
                    if (last == null || t >= millis(str(last, "date"), 0)) last = m;
                }
            }
            r.add(obj("from", format(s, zone), "time", format(end, zone), "sum", sum, "lastMeasurement", copy(last)));
        }
        return r;
    }

    // ---- small helpers -----------------------------------------------------------------------

    private static JsonObject json(byte[] body) {
        JsonObject o = GSON.fromJson(new String(body, UTF_8), JsonObject.class);
        if (o == null) throw new Fail(400, "JSON object body expected");
        return o;
    }

    /** A JSON object from name/value pairs; null values are left out. */
    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof JsonElement) o.add((String) kv[i], (JsonElement) v);
            else if (v instanceof Number) o.addProperty((String) kv[i], (Number) v);
            else if (v instanceof Boolean) o.addProperty((String) kv[i], (Boolean) v);
            else if (v != null) o.addProperty((String) kv[i], v.toString());
        }
        return o;
    }

    /** Query string or form body: name -> every value, in order (a name may repeat, e.g. type[]). */
    private static Map<String, List<String>> params(String raw) {
        Map<String, List<String>> m = new HashMap<>();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8);
            m.computeIfAbsent(k, x -> new ArrayList<>()).add(i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
        }
        return m;
    }

    private static String first(Map<String, List<String>> m, String k) {
        List<String> v = m.get(k);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    /** The bytes of the named part of a multipart/form-data body; 400 if there is none. */
    private static byte[] part(Headers h, byte[] body, String wanted) {
        String type = String.valueOf(h.getFirst("Content-Type"));
        int b = type.indexOf("boundary=");
        if (b < 0) throw new Fail(400, "multipart/form-data body expected");
        String boundary = "--" + type.substring(b + 9).split(";")[0].replace("\"", "").trim();
        String s = new String(body, ISO_8859_1);  // one char per byte
        for (int i = s.indexOf(boundary); i >= 0; ) {
            int head = i + boundary.length(), content = s.indexOf("\r\n\r\n", head);
            int next = content < 0 ? -1 : s.indexOf("\r\n" + boundary, content);
            if (s.startsWith("--", head) || next < 0) break;
            Matcher name = PART_NAME.matcher(s.substring(head, content));
            if (name.find() && name.group(1).equals(wanted)) return s.substring(content + 4, next).getBytes(ISO_8859_1);
            i = next + 2;
        }
        throw new Fail(400, "Part \"" + wanted + "\" missing");
    }

    /** ISO-8601 text (a raw '+' decoded to ' ' is mended) or epoch millis, else dflt. */
    private static long millis(String s, long dflt) {
        if (s == null || s.isBlank()) return dflt;
        s = s.replace(' ', '+').trim();
        if (s.matches("-?\\d+")) return Long.parseLong(s);
        try {
            return OffsetDateTime.parse(s).toInstant().toEpochMilli();
        } catch (DateTimeException e) {
            return LocalDateTime.parse(s).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        }
    }

    private static String format(long millis, ZoneOffset zone) { return ISO.format(Instant.ofEpochMilli(millis).atOffset(zone)); }

    private static Long number(String s, long dflt) { return s == null || s.isBlank() ? dflt : Long.parseLong(s.trim()); }

    private static String str(JsonObject o, String k) {
        JsonElement v = o == null ? null : o.get(k);
        return v == null || v.isJsonNull() ? null : v.isJsonPrimitive() ? v.getAsString() : v.toString();
    }

    private static JsonArray array(JsonObject o, String k) {
        JsonElement v = o.get(k);
        return v != null && v.isJsonArray() ? v.getAsJsonArray() : new JsonArray();
    }

    private static JsonObject find(JsonArray a, String k, String value) {
        for (JsonElement e : a)
            if (value != null && value.equals(str(e.getAsJsonObject(), k))) return e.getAsJsonObject();
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T extends JsonElement> T copy(T e) { return e == null ? null : (T) e.deepCopy(); }

    private static JsonArray toArray(List<JsonObject> list) {
        JsonArray r = new JsonArray();
        list.forEach(r::add);
        return r;
    }

    private static List<JsonObject> copies(Iterable<? extends JsonElement> a) {
        List<JsonObject> r = new ArrayList<>();
        for (JsonElement e : a) r.add(e.getAsJsonObject().deepCopy());
        return r;
    }
}
