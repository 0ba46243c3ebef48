/*
 * Stand-in for the platform's servers, which can't be reached here: the sign-in service (sign-in, token renewal, password
 * change and mail, under https://www.u-cursos.cl/upasaporte/), the platform's API (https://www.u-cursos.cl/api/0/...),
 * the icons (d/images/...) and course materials (.../material_<x>/bajar?id_material=<n>) that its answers link to,
 * and the update check's version.json (https://www.campus-portal.example/api/0/kernel/version.json).
 * It keeps its own state, seeded from data.json beside it, and computes every answer from that state and the request.
 */
package standin.server;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.MonthDay;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Servidor HTTPS de reemplazo en 127.0.0.1:443 para los nombres de la plataforma (los asigna un archivo hosts).
 * Estado: el contenido de data.json (usuarios, canales, suscripciones, pendientes, favoritos, llaves push, feeds,
 * eventos, materiales, versión publicada) más las sesiones emitidas (token secreto {@code sc} y token de acceso).
 */
public class StandinServer {

    private static final String BASE = "https://www.u-cursos.cl/";
    private static final String ICONS = BASE + "d/images/servicios/";
    /** Same format the app reads feed dates with (DateUtilities.ISO_DATE_FORMATTER). */
    private static final String FEED_DATE = "yyyy-MM-dd'T'HH:mm:ssZ";
    /** System property that marks, for the whole JVM, the running server and its controls (reset, stop). */
    private static final String RUNNING = "standin.server.running";
    /** A material's download link in a channel's page: channel path, then {@code material_<x>/bajar}. */
    private static final Pattern MATERIAL = Pattern.compile("^/(.+)/material_[a-zA-Z]+/bajar$");

    private static final Object LOCK = new Object();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static NanoHTTPD server;
    private static JSONObject data;
    /** Access token → username, and secret token → {username, access token issued with it}. */
    private static final Map<String, String> tokens = new HashMap<>();
    private static final Map<String, String[]> secrets = new HashMap<>();

    /** An answer: status, body, content type, and the user whose menu hash goes in the U-Hash header. */
    private static class Answer {
        final int status;
        final byte[] body;
        final String type;
        JSONObject user;
        /** Content-Disposition of a file download, or null. */
        String disposition;

        Answer(int status, Object body) {
            this(status, String.valueOf(body).getBytes(StandardCharsets.UTF_8),
                    (body instanceof String ? "text/plain" : "application/json") + "; charset=utf-8");
        }

        Answer(int status, byte[] body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }
    }

    /**
     * Starts the server once per JVM. Robolectric may load this class again in another class loader, so the
     * running instance is found through a system property rather than a static field.
     */
    public static synchronized void start() {
        if (System.getProperties().get(RUNNING) != null) return;
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            String keystorePath = System.getProperty("standin.keystore");
            if (keystorePath == null) throw new IllegalStateException("standin.keystore is not set");
            try (InputStream in = new FileInputStream(keystorePath)) {
                keyStore.load(in, "changeit".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, "changeit".toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);

            doReset();
            // NanoHTTPD writes header names as given (Content-Disposition), which the app reads by their exact name
            server = new NanoHTTPD("127.0.0.1", 443) {
                @Override
                public Response serve(IHTTPSession session) {
                    return handle(session);
                }
            };
            server.makeSecure(ssl.getServerSocketFactory(), null);
            server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        } catch (Exception e) {
            throw new IllegalStateException("standin server could not start", e);
        }
        Map<String, Runnable> controls = new HashMap<>();
        controls.put("reset", StandinServer::doReset);
        controls.put("stop", StandinServer::doStop);
        System.getProperties().put(RUNNING, controls);
    }

    /** Reloads the state from the data file and forgets every issued token, so each test starts clean (no-op when not started). */
    public static synchronized void reset() {
        control("reset");
    }

    /** Stops the server, wherever in this JVM it was started. */
    public static synchronized void stop() {
        control("stop");
    }

    @SuppressWarnings("unchecked")
    private static void control(String what) {
        Object controls = System.getProperties().get(RUNNING);
        if (controls != null) ((Map<String, Runnable>) controls).get(what).run();
    }

    private static void doReset() {
        synchronized (LOCK) {
            try {
                data = new JSONObject(new String(Files.readAllBytes(dataFile()), StandardCharsets.UTF_8));
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("standin server: bad data file", e);
            }
            tokens.clear();
            secrets.clear();
        }
    }

    /** The seed data file; the placeholder files lie beside it. */
    private static Path dataFile() {
        return Paths.get(System.getProperty("standin.data", "stubs/standin/server/data.json"));
    }

    private static void doStop() {
        server.stop();
        System.getProperties().remove(RUNNING);
    }

    /** Starts the server and waits (for a run apart from the tests). */
    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("standin server listening on 127.0.0.1:443");
        Thread.currentThread().join();
    }

    private static NanoHTTPD.Response handle(NanoHTTPD.IHTTPSession session) {
        Answer answer;
        String hash = null;
        try {
            // Parses a form body; the parameters then hold the query's and the form's
            session.parseBody(new HashMap<>());
            Map<String, String> params = new HashMap<>(session.getParms());
            String cookie = session.getHeaders().get("cookie");
            synchronized (LOCK) {
                answer = answer(session.getUri(), params, cookieValue(cookie, "PHPSESSID"));
                if (answer.user != null) hash = md5(menu(answer.user).toString());
            }
        } catch (Exception e) {
            answer = new Answer(500, String.valueOf(e));
        }
        NanoHTTPD.Response response = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.lookup(answer.status),
                answer.type, new ByteArrayInputStream(answer.body), answer.body.length);
        if (hash != null) response.addHeader("U-Hash", hash);
        if (answer.disposition != null) response.addHeader("Content-Disposition", answer.disposition);
        return response;
    }

    private static Answer answer(String path, Map<String, String> p, String token) throws Exception {
        if (path.equals("/upasaporte/api")) return upasaporte(p);
        if (path.equals("/upasaporte/reset")) return passwordReset(p);
        if (path.equals("/api/0/kernel/version.json")) return new Answer(200, data.getJSONObject("version"));
        // Icons that the answers point to: one placeholder image for each folder, whatever the name
        if (path.startsWith("/d/images/servicios/")) return file("icon.png", "image/png");
        if (path.startsWith("/d/images/cargos/")) return file("icon.svg", "image/svg+xml");
        Matcher material = MATERIAL.matcher(path);
        if (material.matches()) return material(token, material.group(1).replace('/', '.'), p.get("id_material"));
        if (!path.startsWith("/api/0/")) return new Answer(404, message("No encontrado"));
        path = path.substring("/api/0".length());

        JSONObject user = sessionUser(token);
        // The unauthenticated events sync asks for the courses' timetable with an empty session.
        boolean open = path.equals("/kernel/horario") && (token == null || token.isEmpty());
        if (user == null && !open) return new Answer(401, message("Sesión no válida"));
        Answer a = user == null ? horario(null, p.get("canal")) : api(user, path, p);
        a.user = user;
        return a;
    }

    /** A placeholder file beside the data file. */
    private static Answer file(String name, String type) throws IOException {
        return new Answer(200, Files.readAllBytes(dataFile().resolveSibling(name)), type);
    }

    /** A course's material, as a file download, for a session of a user who has that course. */
    private static Answer material(String token, String c, String id) throws JSONException {
        JSONObject user = sessionUser(token);
        if (user == null) return new Answer(401, message("Sesión no válida"));
        JSONArray materials = data.getJSONArray("materiales");
        for (int i = 0; hasChannel(user, c) && i < materials.length(); i++) {
            JSONObject m = materials.getJSONObject(i);
            if (!m.getString("c").equals(c) || !m.getString("id").equals(id)) continue;
            Answer a = new Answer(200, m.getString("texto").getBytes(StandardCharsets.UTF_8), m.getString("tipo"));
            a.disposition = "attachment; filename=\"" + m.getString("archivo") + "\"";
            return a;
        }
        return new Answer(404, message("No encontrado"));
    }

    /** Sign-in with username and password, or renewal with the secret token {@code sc}. */
    private static Answer upasaporte(Map<String, String> p) throws JSONException {
        String username;
        if (p.containsKey("sc")) {
            String[] session = secrets.remove(p.get("sc"));
            if (session == null) return new Answer(403, message("La sesión expiró, ingresa nuevamente"));
            tokens.remove(session[1]);
            username = session[0];
        } else {
            JSONObject user = findUser(p.get("username"));
            if (user == null || !user.getString("password").equals(p.get("password")))
                return new Answer(401, message("Usuario o contraseña incorrectos"));
            username = user.getString("username");
        }
        String sc = newToken(20), access = newToken(16);
        secrets.put(sc, new String[]{username, access});
        tokens.put(access, username);
        return new Answer(200, new JSONObject().put("sc", sc).put("token", access));
    }

    /** Password change ({@code _accion=reset}) and password by mail ({@code _accion=send}). */
    private static Answer passwordReset(Map<String, String> p) throws JSONException {
        JSONObject user = findUser(p.get("username"));
        if (user == null) return new Answer(404, message("El usuario no existe"));
        if ("send".equals(p.get("_accion"))) {
            String email = user.getString("email");
            return new Answer(200, message("Enviamos las instrucciones a " + email.charAt(0) + "***" + email.substring(email.indexOf('@'))));
        }
        if (!"reset".equals(p.get("_accion"))) return new Answer(400, message("Acción desconocida"));
        if (!user.getString("password").equals(p.get("pass"))) return new Answer(403, message("La contraseña actual no es correcta"));
        String password = p.get("password");
        if (password == null || password.isEmpty()) return new Answer(400, message("La nueva contraseña no puede estar vacía"));
        if (!password.equals(p.get("password2"))) return new Answer(400, message("Las contraseñas nuevas no coinciden"));
        user.put("password", password);
        return new Answer(200, message("Tu contraseña fue cambiada"));
    }

    private static Answer api(JSONObject user, String path, Map<String, String> p) throws JSONException {
        String u = "usuario." + user.getString("username");
        JSONObject pending = user.getJSONObject("pendientes");
        JSONObject subs = user.getJSONObject("suscripciones");
        JSONObject keys = user.getJSONObject("llaves");
        switch (path) {
            case "/kernel/menu":
                return new Answer(200, menu(user));
            case "/kernel/menu_usuario": {
                JSONArray modules = new JSONArray();
                for (String[] m : new String[][]{{"mis_canales", "Mis Canales"}, {"horario", "Horario"}, {"datos_usuario", "Mis Datos"}}) {
                    int n = m[0].equals("mis_canales") ? pendingCount(user, "") : 0;
                    modules.put(item(u + "." + m[0], m[1], "").put("titulo", user.getString("nombre")).put("pendientes", String.valueOf(n)));
                }
                return new Answer(200, modules);
            }
            case "/kernel/horario":
                return horario(null, p.get("canal"));
            case "/usuario/_/horario/persona":
                return horario(user, null);
            case "/usuario/_/mis_canales/feed":
                return feed(user, p.get("f"));
            case "/usuario/_/mis_canales/suscripciones": {
                JSONArray rows = new JSONArray();
                JSONArray channels = user.getJSONArray("canales");
                for (int i = 0; i < channels.length(); i++) {
                    String c = channels.getString(i);
                    JSONObject channel = data.getJSONObject("canales").getJSONObject(c);
                    rows.put(new JSONObject().put("t", channel.getString("seccion")).put("servicio", channel.getString("t"))
                            .put("i", icon(c)).put("estado", subs.optInt(c, 1)).put("can_id", c)
                            .put("not_id", p.containsKey("not_id") ? p.get("not_id") : "PUSH")
                            .put("visto", pendingCount(user, c) == 0 ? 1 : 0));
                }
                return new Answer(200, rows);
            }
            case "/usuario/_/mis_canales/suscribir": {
                String c = p.get("can_id"), estado = p.get("estado");
                boolean ok = hasChannel(user, c) && ("0".equals(estado) || "1".equals(estado));
                if (ok) subs.put(c, Integer.parseInt(estado));
                return new Answer(200, status(ok));
            }
            case "/usuario/_/mis_canales/pendientes": {
                JSONObject answer = new JSONObject();
                for (Iterator<String> it = pending.keys(); it.hasNext(); ) {
                    String key = it.next();
                    if (pending.getInt(key) == 0) continue;
                    JSONObject entry = new JSONObject().put("n", pending.getInt(key));
                    if ("1".equals(p.get("extended"))) {
                        String module = key.substring(key.lastIndexOf('.') + 1);
                        entry.put("t", data.getJSONObject("modulos").optString(module, module)).put("i", ICONS + module + ".png");
                    }
                    answer.put(key, entry);
                }
                return new Answer(200, answer);
            }
            case "/usuario/_/mis_canales/leer": {
                // The app lists sub-channels ("curso.101.foro") separated by commas, with a trailing comma.
                List<String> cleared = new ArrayList<>();
                boolean ok = false;
                for (String c : String.valueOf(p.get("canal")).split(",")) {
                    if (c.isEmpty()) continue;
                    String[] parts = c.split("\\.");
                    ok = parts.length >= 2 && hasChannel(user, parts[0] + "." + parts[1]);
                    if (!ok) break;
                    for (Iterator<String> it = pending.keys(); it.hasNext(); ) {
                        String key = it.next();
                        if (key.equals(c) || key.startsWith(c + ".")) cleared.add(key);
                    }
                }
                if (ok) for (String key : cleared) pending.put(key, 0);
                return new Answer(200, status(ok));
            }
            case "/usuario/_/mis_canales/ping":
                if (p.get("key") != null && keys.has(p.get("key"))) return new Answer(200, "1");
                return new Answer(404, message("La llave no está registrada para este usuario"));
            case "/usuario/_/mis_canales/registrar":
            case "/usuario/_/mis_canales/desregistrar": {
                String key = p.get("key");
                if (key == null || key.isEmpty()) return new Answer(200, "0");
                JSONArray users = data.getJSONArray("usuarios");
                // A device key belongs to one user at a time: the last one that registered it.
                for (int i = 0; i < users.length(); i++) users.getJSONObject(i).getJSONObject("llaves").remove(key);
                if (p.get("oldkey") != null) keys.remove(p.get("oldkey"));
                if (path.endsWith("/registrar")) keys.put(key, String.valueOf(p.get("tipo")));
                return new Answer(200, "1");
            }
            case "/usuario/_/favoritos/favoritear":
            case "/usuario/_/favoritos/desfavoritear": {
                String c = p.get("can_id");
                if (!hasChannel(user, c)) return new Answer(200, status(false));
                JSONArray favs = user.getJSONArray("favoritos");
                for (int i = favs.length() - 1; i >= 0; i--) if (favs.getString(i).equals(c)) favs.remove(i);
                if (path.endsWith("/favoritear")) favs.put(c);
                return new Answer(200, status(true));
            }
            case "/usuario/_/datos_usuario/info": {
                LocalDate today = LocalDate.now(), birth = LocalDate.parse(user.getString("nacimiento"));
                LocalDate next = MonthDay.from(birth).atYear(today.getYear());
                if (next.isBefore(today)) next = MonthDay.from(birth).atYear(today.getYear() + 1);
                return new Answer(200, new JSONObject().put("nombre", user.getString("nombre")).put("rut", user.getString("rut"))
                        .put("email", user.getString("email")).put("dias_cumple", ChronoUnit.DAYS.between(today, next)));
            }
            default:
                return new Answer(404, message("No encontrado"));
        }
    }

    /**
     * The drawer menu: the user's header, the favourites, the user's channels grouped by section, and a last
     * section with the timeline, the timetable, attendance (teachers) and sign-out. Its hash is the U-Hash header.
     */
    private static JSONObject menu(JSONObject user) throws JSONException {
        String u = "usuario." + user.getString("username");
        boolean teacher = "profesor".equals(user.getString("tipo"));
        JSONObject info = item(u, user.getString("nombre"), teacher ? "Profesor" : "Estudiante");
        Map<String, JSONArray> sections = new LinkedHashMap<>();
        JSONArray favs = user.getJSONArray("favoritos"), channels = user.getJSONArray("canales");
        for (int i = 0; i < favs.length(); i++) section(sections, "Favoritos").put(channelItem(favs.getString(i)));
        for (int i = 0; i < channels.length(); i++) {
            String c = channels.getString(i);
            section(sections, data.getJSONObject("canales").getJSONObject(c).getString("seccion")).put(channelItem(c));
        }
        JSONArray last = section(sections, "Plataforma");
        last.put(item(u + ".mis_canales", "Mis Canales", "")).put(item(u + ".horario", "Horario", ""));
        if (teacher) last.put(item("ucursos.attendance", "Asistencia", ""));
        last.put(item("ucursos.salir", "Salir", ""));
        JSONArray menu = new JSONArray();
        for (Map.Entry<String, JSONArray> s : sections.entrySet())
            menu.put(new JSONObject().put("t", s.getKey()).put("items", s.getValue()));
        JSONObject answer = new JSONObject().put("info", info).put("menu", menu);
        if (data.has("doodle")) answer.put("doodle", data.getJSONObject("doodle"));
        return answer;
    }

    private static JSONArray section(Map<String, JSONArray> sections, String title) {
        if (!sections.containsKey(title)) sections.put(title, new JSONArray());
        return sections.get(title);
    }

    private static JSONObject channelItem(String c) throws JSONException {
        JSONObject channel = data.getJSONObject("canales").getJSONObject(c);
        return item(c, channel.getString("t"), channel.getString("codigo"));
    }

    /** A menu entry: channel {@code c}, title {@code t}, page {@code u}, icon {@code i}, subtitle {@code st}. */
    private static JSONObject item(String c, String title, String subtitle) throws JSONException {
        String path = c.startsWith("ucursos.") ? c.substring("ucursos.".length()) + "/" : c.replace('.', '/') + "/";
        return new JSONObject().put("c", c).put("t", title).put("u", path).put("i", icon(c)).put("st", subtitle);
    }

    private static String icon(String c) {
        String[] parts = c.split("\\.");
        return ICONS + parts[parts.length == 3 ? 2 : 0] + ".png";
    }

    /**
     * Timetable: the weekly events of the given user's channels and own calendar, or those of the listed
     * channels; each one dated in the current week (Monday first).
     */
    private static Answer horario(JSONObject user, String channelList) throws JSONException {
        List<String> wanted = new ArrayList<>();
        if (channelList != null) for (String c : channelList.split(",")) wanted.add(c);
        LocalDate monday = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        JSONArray events = data.getJSONArray("eventos"), answer = new JSONArray();
        for (int i = 0; i < events.length(); i++) {
            JSONObject e = events.getJSONObject(i);
            String c = e.getString("c");
            boolean own = user != null && c.equals("usuario." + user.getString("username") + ".mi_calendario");
            if (!(user == null ? wanted.contains(c) : own || hasChannel(user, c))) continue;
            JSONObject channel = data.getJSONObject("canales").optJSONObject(c);
            String title = channel == null ? "Mi calendario" : channel.getString("t");
            answer.put(new JSONObject().put("id", e.getString("id")).put("tipo", e.getString("tipo"))
                    .put("salas", e.optString("salas", "")).put("texto", e.optString("texto", e.getString("tipo") + " " + title))
                    .put("dia_semana", e.getInt("dia_semana")).put("hora_ini", e.getString("hora_ini"))
                    .put("hora_fin", e.getString("hora_fin")).put("fecha", monday.plusDays(e.getInt("dia_semana") - 1).toString())
                    .put("c", c).put("t", title).put("codigo", channel == null ? "" : channel.getString("codigo")));
        }
        return new Answer(200, answer);
    }

    /** Feeds of the user's subscribed channels newer than {@code f}, newest first; "new" while the module has pendings. */
    private static Answer feed(JSONObject user, String f) throws JSONException {
        SimpleDateFormat format = new SimpleDateFormat(FEED_DATE, Locale.US);
        // A "+" of the zone offset arrives as a space, since the app doesn't encode the query; "null" means no feeds yet.
        long since = f == null ? Long.MIN_VALUE : time(format, f.replace(' ', '+'));
        JSONArray feeds = data.getJSONArray("feeds");
        List<JSONObject> chosen = new ArrayList<>();
        for (int i = 0; i < feeds.length(); i++) {
            JSONObject e = feeds.getJSONObject(i);
            String c = e.getString("c");
            if (!hasChannel(user, c) || user.getJSONObject("suscripciones").optInt(c, 1) == 0) continue;
            if (time(format, e.getString("f")) > since) chosen.add(e);
        }
        chosen.sort((a, b) -> Long.compare(time(format, b.optString("f")), time(format, a.optString("f"))));
        JSONArray answer = new JSONArray();
        for (JSONObject e : chosen) {
            String c = e.getString("c"), module = e.getString("mod");
            JSONObject channel = data.getJSONObject("canales").getJSONObject(c);
            answer.put(new JSONObject().put("id", e.getString("id")).put("u", c.replace('.', '/') + "/" + module + "/")
                    .put("t", e.getString("t")).put("c", c).put("f", e.getString("f")).put("p", e.optInt("p", 0))
                    .put("i", ICONS + module + ".png").put("g", channel.getString("t"))
                    .put("m", data.getJSONObject("modulos").optString(module, module)).put("autor", e.getString("autor"))
                    .put("cargo", BASE + "d/images/cargos/" + e.getString("cargo") + ".svg")
                    .put("new", user.getJSONObject("pendientes").optInt(c + "." + module, 0) > 0)
                    .put("d", e.getString("d")).put("codigo", channel.getString("codigo")));
        }
        return new Answer(200, answer);
    }

    private static long time(SimpleDateFormat format, String date) {
        try {
            return format.parse(date).getTime();
        } catch (ParseException e) {
            return Long.MIN_VALUE;
        }
    }

    /** Pending items of one channel of the user, or of all of them when {@code c} is empty. */
    private static int pendingCount(JSONObject user, String c) throws JSONException {
        JSONObject pending = user.getJSONObject("pendientes");
        int n = 0;
        for (Iterator<String> it = pending.keys(); it.hasNext(); ) {
            String key = it.next();
            if (c.isEmpty() || key.startsWith(c + ".")) n += pending.getInt(key);
        }
        return n;
    }

    private static boolean hasChannel(JSONObject user, String c) throws JSONException {
        JSONArray channels = user.getJSONArray("canales");
        for (int i = 0; i < channels.length(); i++) if (channels.getString(i).equals(c)) return true;
        return false;
    }

    /** The user of a session's access token, or null for no or an unknown session. */
    private static JSONObject sessionUser(String token) throws JSONException {
        return token == null ? null : findUser(tokens.get(token));
    }

    private static JSONObject findUser(String username) throws JSONException {
        JSONArray users = data.getJSONArray("usuarios");
        for (int i = 0; i < users.length(); i++)
            if (users.getJSONObject(i).getString("username").equals(username)) return users.getJSONObject(i);
        return null;
    }

    private static JSONObject message(String text) throws JSONException {
        return new JSONObject().put("m", text);
    }

    private static JSONObject status(boolean ok) throws JSONException {
        return new JSONObject().put("status", ok ? 1 : 0);
    }

    private static String newToken(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return hex(b);
    }

    private static String md5(String s) throws Exception {
        return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private static String cookieValue(String cookie, String name) {
        if (cookie == null) return null;
        for (String part : cookie.split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv[0].equals(name)) return kv.length > 1 ? kv[1] : "";
        }
        return null;
    }
}
