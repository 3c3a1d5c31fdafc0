// Stands in for the company server: a small HTTP server on 127.0.0.1 serving the mobile web service
// (Hessian) and the REST calls the app makes, from an in-memory store seeded from seed.json.
package cc.diffusion.progression.server;

import cc.diffusion.progression.android.api.dto.EntityRef;
import cc.diffusion.progression.android.api.dto.LocalDateRange;
import cc.diffusion.progression.android.api.jsonAdapter.BigDecimalAdapter;
import cc.diffusion.progression.android.api.jsonAdapter.BreakStatusAdapter;
import cc.diffusion.progression.android.api.jsonAdapter.DateAdapter;
import cc.diffusion.progression.android.api.jsonAdapter.EntityRefAdapter;
import cc.diffusion.progression.android.api.jsonAdapter.LocalDateAdapter;
import cc.diffusion.progression.android.api.jsonAdapter.LocalDateRangeAdapter;
import cc.diffusion.progression.android.api.jsonAdapter.LocalTimeAdapter;
import cc.diffusion.progression.android.utils.daybreak.BreakStatus;
import cc.diffusion.progression.ws.mobile.ProgressionPortType;
import cc.diffusion.progression.ws.mobile.base.Property;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.daybreak.DayBreak;
import cc.diffusion.progression.ws.mobile.daybreak.DayBreakConfig;
import cc.diffusion.progression.ws.mobile.workProfile.WorkProfile;
import com.caucho.hessian.io.Hessian2Output;
import com.caucho.hessian.io.HessianInput;
import com.caucho.hessian.io.SerializerFactory;
import com.caucho.hessian.server.HessianSkeleton;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

/**
 * Start with {@code new StandInServer(0).start()} (0 = a free port, see {@link #getPort()}), point
 * the app's SERVER preference at {@code 127.0.0.1:PORT}, and {@link #stop()} when done.
 */
public class StandInServer {
    public static final String HESSIAN_PATH = "/server/hessian/mobile/ProgressionWebService";
    public static final String REST_PATH = "/server/rest/";
    /** The seed file, relative to the project directory. */
    public static final Path DEFAULT_SEED = Paths.get("stubs/server/seed.json");

    public final Store store;
    public final PortImpl port;
    private final HttpServer http;
    private final HessianSkeleton skeleton;
    private final SerializerFactory serializerFactory = new SerializerFactory(StandInServer.class.getClassLoader());
    private final Moshi moshi = new Moshi.Builder().add(new LocalDateAdapter()).add(new LocalTimeAdapter()).add(new LocalDateRangeAdapter())
            .add(new EntityRefAdapter()).add(new BigDecimalAdapter()).add(new BreakStatusAdapter()).add(new DateAdapter()).build();
    private final Map<Long, DayBreak> dayBreaks = new LinkedHashMap<>();
    private long nextDayBreakId = 1;

    public StandInServer(int port) throws Exception {
        this(port, DEFAULT_SEED);
    }

    public StandInServer(int port, Path seed) throws Exception {
        store = new Store(seed);
        this.port = new PortImpl(store);
        serializerFactory.setAllowNonSerializable(true);
        skeleton = new HessianSkeleton(this.port, ProgressionPortType.class);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext(HESSIAN_PATH, this::hessian);
        http.createContext(REST_PATH, this::rest);
        WebPages web = new WebPages(this.port, seed.toAbsolutePath().getParent().resolve("static"));
        http.createContext("/web/", web::web);
        http.createContext("/static/", web::staticFile);
        http.createContext("/", exchange -> send(exchange, 404, null));
    }

    public StandInServer start() {
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
        ((java.util.concurrent.ExecutorService) http.getExecutor()).shutdownNow();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** Arguments: [port (default 8080, 0 = free)] [seed file]. */
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? Paths.get(args[1]) : DEFAULT_SEED).start();
        System.out.println("Stand-in server on 127.0.0.1:" + server.getPort() + " (set the app's server to 127.0.0.1:" + server.getPort() + ")");
    }

    private void hessian(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, null);
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            PushbackInputStream in = new PushbackInputStream(exchange.getRequestBody());
            int code = in.read();
            in.unread(code);
            if (code == 'c') {
                // A Hessian 1 call: the app's 4.0.66 client still reads every reply with Hessian2Input.
                HessianInput call = new HessianInput(in);
                Hessian2Output reply = new Hessian2Output(out);
                call.setSerializerFactory(serializerFactory);
                reply.setSerializerFactory(serializerFactory);
                skeleton.invoke(port, call, reply);
                reply.close();
            } else {
                skeleton.invoke(in, out, serializerFactory);
            }
        } catch (Exception e) {
            send(exchange, 500, e.toString());
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "x-application/hessian");
        exchange.sendResponseHeaders(200, out.size());
        try (OutputStream body = exchange.getResponseBody()) {
            out.writeTo(body);
        }
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        if (body != null && (body.startsWith("[") || body.startsWith("{"))) {
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        exchange.sendResponseHeaders(code, code == 304 || bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private String json(Object value, java.lang.reflect.Type type) {
        return moshi.adapter(type).toJson(value);
    }

    private void rest(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring(REST_PATH.length());
            Map<String, String> q = new LinkedHashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            Map<String, Object> user = port.sessions.get(String.valueOf(exchange.getRequestHeaders().getFirst("X-SESSION-UID")));
            if (user == null) {
                send(exchange, 401, "InvalidSessionException: no open session for X-SESSION-UID");
                return;
            }
            synchronized (port) {
                rest(exchange, exchange.getRequestMethod(), path, q);
            }
        } catch (RuntimeException e) {
            send(exchange, 400, e.toString());
        }
    }

    private void rest(HttpExchange exchange, String method, String path, Map<String, String> q) throws IOException {
        String[] parts = path.split("/");
        if (method.equals("GET") && path.equals("profile/static-checksum")) {
            String tag = "\"" + Integer.toHexString(checksum(q.get("tags"))) + "\"";
            exchange.getResponseHeaders().set("ETag", tag);
            exchange.getResponseHeaders().set("Cache-Control", "no-cache");
            send(exchange, tag.equals(exchange.getRequestHeaders().getFirst("If-None-Match")) ? 304 : 200, tag);
        } else if (parts[0].equals("day-break")) {
            dayBreak(exchange, method, parts, q);
        } else if (method.equals("GET") && path.equals("work-profile/primary")) {
            Long hr = q.containsKey("humanResourceId") ? Long.valueOf(q.get("humanResourceId")) : null;
            Record wp = workProfiles(hr, true).stream().findFirst().orElse(null);
            send(exchange, wp == null ? 404 : 200, wp == null ? null : json(Store.ref(wp), RecordRef.class));
        } else if (method.equals("GET") && path.equals("work-profile")) {
            List<Record> list = workProfiles(q.containsKey("humanResourceId") ? Long.valueOf(q.get("humanResourceId")) : null, false);
            String updated = q.get("updated"), name = q.get("name"), removed = q.get("removed"), order = q.get("order");
            list = list.stream().filter(w -> updated == null || (w.getUpdated() != null && w.getUpdated().after(Date.from(OffsetDateTime.parse(updated).toInstant()))))
                    .filter(w -> name == null || String.valueOf(((WorkProfile) w).getName()).toLowerCase().contains(name.toLowerCase()))
                    .filter(w -> removed == null || (w.getRemoved() != null) == Boolean.parseBoolean(removed)).collect(Collectors.toList());
            if (order != null) {
                Comparator<Record> c = Comparator.comparing(w -> String.valueOf(Store.resolve(w, order.replaceFirst("^[-+]", "").split(" ")[0])));
                list.sort(order.startsWith("-") || order.toLowerCase().endsWith(" desc") ? c.reversed() : c);
            }
            int start = q.containsKey("startResult") ? Integer.parseInt(q.get("startResult")) : 0;
            int max = q.containsKey("maxResults") ? Integer.parseInt(q.get("maxResults")) : Integer.MAX_VALUE;
            list = list.stream().skip(start).limit(max).collect(Collectors.toList());
            send(exchange, 200, json(list, Types.newParameterizedType(List.class, WorkProfile.class)));
        } else if (method.equals("GET") && parts[0].equals("work-profile") && parts.length == 2) {
            Record wp = store.find(new RecordRef(RecordType.WORK_PROFILE, null, Long.parseLong(parts[1])));
            send(exchange, wp == null ? 404 : 200, wp == null ? null : json(wp, WorkProfile.class));
        } else {
            send(exchange, 404, null);
        }
    }

    /** Work profiles linked to the human resource (all when null); the primary ones only when asked. */
    private List<Record> workProfiles(Long hr, boolean primaryOnly) {
        return store.all(RecordType.WORK_PROFILE).stream().filter(w -> hr == null && !primaryOnly || store.workProfileHRs.stream()
                .anyMatch(l -> Objects.equals(String.valueOf(l.get("workProfileId")), String.valueOf(w.getId()))
                        && Objects.equals(String.valueOf(l.get("humanResourceId")), String.valueOf(hr))
                        && (!primaryOnly || Boolean.TRUE.equals(l.get("primary"))))).collect(Collectors.toList());
    }

    /** Checksum of the records whose type the tags name ("workflow" is WORKFLOW, WORKFLOW_STEP...); all without tags. */
    private static final Map<String, String> TAG_TYPES = Map.of("TX", "TASK", "ITEM", "TASK_ITEM", "MODULE", "MODULECONFIG",
            "OPTIONS", "PROPERTY_OPTIONS_LIST", "LOCALIZABLE_OPTIONS", "LOCALIZABLE_PROPERTY_OPTIONS_LIST");

    private int checksum(String tags) {
        List<String> names = new ArrayList<>();
        for (String tag : tags == null ? new String[]{""} : tags.split(",")) {
            String name = tag.trim().toUpperCase();
            names.add(TAG_TYPES.getOrDefault(name, name));
        }
        int hash = 1;
        for (Record r : store.byId.values()) {
            String type = r.getRecordType().name();
            if (names.stream().anyMatch(n -> n.isEmpty() || type.equals(n) || type.startsWith(n + "_"))) {
                hash = 31 * hash + Objects.hash(type, r.getId(), r.getUpdated(), r.getRemoved());
            }
        }
        return hash;
    }

    private void dayBreak(HttpExchange exchange, String method, String[] parts, Map<String, String> q) throws IOException {
        LocalDate date = q.containsKey("date") ? LocalDate.parse(q.get("date")) : null;
        if (method.equals("GET") && parts.length == 3 && parts[1].equals("human-resource")) {
            long hr = Long.parseLong(parts[2]);
            DayBreak db = dayBreaks.values().stream().filter(d -> d.getHumanResourceId() == hr && d.getDate().equals(date)).findFirst().orElse(null);
            send(exchange, db == null ? 404 : 200, db == null ? null : json(db, DayBreak.class));
        } else if (method.equals("GET") && parts.length == 2 && parts[1].equals("default")) {
            DayBreakConfig config = dayBreakConfig();
            send(exchange, config == null ? 404 : 200, config == null ? null : json(config.toDayBreak(port.hrId(user(exchange)), date), DayBreak.class));
        } else if (method.equals("GET") && parts.length == 1) {
            EntityRef hr = new EntityRefAdapter().fromJson(q.get("humanResource"));
            LocalDateRange range = new LocalDateRangeAdapter().fromJson(q.get("dateRange"));
            List<DayBreak> list = dayBreaks.values().stream()
                    .filter(d -> hr == null || hr.getField().equals("id") && String.valueOf(d.getHumanResourceId()).equals(hr.getValue()))
                    .filter(d -> range == null || ((range.getStart() == null || !d.getDate().isBefore(range.getStart()))
                            && (range.getEnd() == null || !d.getDate().isAfter(range.getEnd()))))
                    .sorted(Comparator.comparing(DayBreak::getDate))
                    .skip(q.containsKey("offset") ? Integer.parseInt(q.get("offset")) : 0)
                    .limit(q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : Integer.MAX_VALUE).collect(Collectors.toList());
            send(exchange, 200, json(list, Types.newParameterizedType(List.class, DayBreak.class)));
        } else if (method.equals("POST") && parts.length == 1 || method.equals("PUT") && parts.length == 2) {
            DayBreak db = moshi.adapter(DayBreak.class).fromJson(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            Long id = parts.length == 2 ? Long.valueOf(parts[1]) : null;
            DayBreak old = id == null ? null : dayBreaks.get(id);
            if (id != null && old == null) {
                send(exchange, 404, null);
                return;
            }
            if (db.getHumanResourceId() == null) {
                db.setHumanResourceId(port.hrId(user(exchange)));
            }
            Store.with(db, "id", id == null ? nextDayBreakId++ : id, "created", old == null ? OffsetDateTime.now().toString() : old.getCreated());
            dayBreaks.put(db.getId(), db);
            send(exchange, 200, json(db, DayBreak.class));
        } else {
            send(exchange, 404, null);
        }
    }

    private Map<String, Object> user(HttpExchange exchange) {
        return port.sessions.get(exchange.getRequestHeaders().getFirst("X-SESSION-UID"));
    }

    /** Company defaults for breaks, from the properties of the "ccq" module configuration. */
    private DayBreakConfig dayBreakConfig() {
        Record ccq = store.find(new RecordRef(RecordType.MODULECONFIG, null, 0, "ccq"));
        if (ccq == null || ccq.getProperties() == null) {
            return null;
        }
        Map<String, String> p = new LinkedHashMap<>();
        for (Property property : ccq.getProperties().getProperty()) {
            p.put(property.getName(), property.getValue() == null ? null : String.valueOf(property.getValue()));
        }
        DayBreakConfig config = new DayBreakConfig();
        config.setAmBreak(BreakStatus.fromString(p.get("breakTimeAmDefault")).value);
        config.setLunchBreak(BreakStatus.fromString(p.get("lunchTimeDefault")).value);
        config.setPmBreak(BreakStatus.fromString(p.get("breakTimePmDefault")).value);
        config.setAmBreakTime(time(p.get("breakTimeAm")));
        config.setLunchBreakTime(time(p.get("lunchTime")));
        config.setPmBreakTime(time(p.get("breakTimePm")));
        config.setAmBreakDuration(p.get("breakDurationAm") == null ? 0 : Integer.parseInt(p.get("breakDurationAm")));
        config.setLunchBreakDuration(p.get("lunchDuration") == null ? 0 : Integer.parseInt(p.get("lunchDuration")));
        config.setPmBreakDuration(p.get("breakDurationPm") == null ? 0 : Integer.parseInt(p.get("breakDurationPm")));
        return config;
    }

    private static LocalTime time(String s) {
        return s == null ? null : new LocalTimeAdapter().fromJson(s);
    }
}
