// Stands in for the company server: the in-memory store of the stand-in server, seeded from seed.json.
package cc.diffusion.progression.server;

import cc.diffusion.progression.ws.mobile.base.ArrayOfProperty;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecord;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordRef;
import cc.diffusion.progression.ws.mobile.base.Position;
import cc.diffusion.progression.ws.mobile.base.Property;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;

import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Records by id and uid (nested records included), users, and what the devices sent (prints,
 * locations, day breaks). Callers synchronize on the store.
 */
public class Store {
    private static final String[] PACKAGES = {"task", "client", "auth", "base", "product", "tax", "resource", "workflow", "conf",
            "project", "timesheet", "disponibility", "workProfile", "report"};

    public final Map<Long, Record> byId = new LinkedHashMap<>();
    public final Map<String, Record> byUid = new LinkedHashMap<>();
    public final List<Map<String, Object>> users;
    public final List<Map<String, Object>> workProfileHRs;
    public final List<Object> prints = new ArrayList<>();
    public final Map<Long, Object> locations = new LinkedHashMap<>();
    private long nextId = 1;

    public Store(Path seed) throws Exception {
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
                .registerTypeAdapter(Record.class, (JsonDeserializer<Record>) (j, t, c) -> c.deserialize(j, recordClass(j))).create();
        JsonObject root;
        try (Reader reader = Files.newBufferedReader(seed)) {
            root = gson.fromJson(reader, JsonObject.class);
        }
        users = gson.fromJson(root.get("users"), new TypeToken<List<Map<String, Object>>>() { }.getType());
        workProfileHRs = gson.fromJson(root.get("workProfileHRs"), new TypeToken<List<Map<String, Object>>>() { }.getType());
        for (JsonElement e : root.getAsJsonArray("records")) {
            Record r = gson.fromJson(e, Record.class);
            nextId = Math.max(nextId, maxId(r) + 1);
            index(r);
        }
    }

    private static Class<?> recordClass(JsonElement json) {
        String name = json.getAsJsonObject().get("@").getAsString();
        for (String p : PACKAGES) {
            try {
                return Class.forName("cc.diffusion.progression.ws.mobile." + p + "." + name);
            } catch (ClassNotFoundException e) {
                // next package
            }
        }
        throw new IllegalArgumentException("Unknown record class " + name);
    }

    private long maxId(Object o) {
        long[] max = {0};
        walk(o, r -> max[0] = Math.max(max[0], r.getId() == null ? 0 : r.getId()), new IdentityHashMap<>());
        return max[0];
    }

    /** Registers the record and every record nested in it, giving ids and uids to new ones. */
    public void index(Object o) {
        walk(o, r -> {
            if (r.getId() == null || r.getId() <= 0) {
                r.setId(nextId++);
            }
            if (r.getUID() == null) {
                r.setUID(UUID.randomUUID().toString());
            }
            if (r.getCreated() == null) {
                r.setCreated(new Date());
            }
            byId.put(r.getId(), r);
            byUid.put(r.getUID(), r);
        }, new IdentityHashMap<>());
    }

    private static void walk(Object o, java.util.function.Consumer<Record> action, Map<Object, Object> seen) {
        if (o == null || seen.put(o, o) != null) {
            return;
        }
        if (o instanceof Collection) {
            ((Collection<?>) o).forEach(e -> walk(e, action, seen));
            return;
        }
        if (!o.getClass().getName().startsWith("cc.diffusion.progression.ws")) {
            return;
        }
        if (o instanceof Record) {
            action.accept((Record) o);
        }
        for (Field f : fields(o.getClass())) {
            if (read(o, f) == null && f.getType().getSimpleName().startsWith("ArrayOf")) {
                try { // like the real server, a record's lists are sent empty rather than left out
                    f.set(o, f.getType().getDeclaredConstructor().newInstance());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
            if (!f.getType().isPrimitive() && !f.getType().isEnum()) {
                walk(read(o, f), action, seen);
            }
        }
    }

    // ---- reflection helpers (the message classes keep their fields protected) ----

    static List<Field> fields(Class<?> c) {
        List<Field> list = new ArrayList<>();
        for (; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    list.add(f);
                }
            }
        }
        return list;
    }

    static Field field(Object o, String name) {
        for (Field f : fields(o.getClass())) {
            if (f.getName().equals(name)) {
                return f;
            }
        }
        return null;
    }

    private static Object read(Object o, Field f) {
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T get(Object o, String name) {
        Field f = o == null ? null : field(o, name);
        return f == null ? null : (T) read(o, f);
    }

    /** Sets the given name/value pairs on o and returns it. */
    static <T> T with(T o, Object... nameValues) {
        for (int i = 0; i < nameValues.length; i += 2) {
            try {
                field(o, (String) nameValues[i]).set(o, nameValues[i + 1]);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return o;
    }

    /** Copies every field of from into to (same class), keeping to's identity. */
    static void copyInto(Object to, Object from) {
        for (Field f : fields(from.getClass())) {
            with(to, f.getName(), read(from, f));
        }
    }

    static Object copy(Object o) {
        try {
            Object c = o.getClass().getDeclaredConstructor().newInstance();
            copyInto(c, o);
            return c;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The field a client names: "helpers" is helpersRefs, "resources" resourceRefs, "item" is itemRef, "tx" is taskRef. */
    static Field memberField(Object o, String name) {
        Field f = field(o, "tx".equals(name) ? "taskRef" : "type".equals(name) ? "typeRef" : name);
        if (f == null) {
            f = field(o, name + "Ref");
        }
        if (f == null && name.endsWith("s")) { // "resources" is resourceRefs
            f = field(o, name.substring(0, name.length() - 1) + "Refs");
        }
        return f != null ? f : field(o, name + "Refs");
    }

    // ---- lookups ----

    public Record find(RecordRef ref) {
        if (ref == null) {
            return null;
        }
        Record r = ref.getId() > 0 ? byId.get(ref.getId()) : ref.getUID() != null ? byUid.get(ref.getUID()) : null;
        if (r == null && ref.getId() <= 0 && ref.getUID() == null && ref.getLabel() != null) {
            r = all(ref.getType()).stream().filter(x -> ref.getLabel().equals(label(x))).findFirst().orElse(null);
        }
        return r == null || (ref.getType() != null && r.getRecordType() != ref.getType()) ? null : r;
    }

    public List<Record> all(RecordType type) {
        return byId.values().stream().filter(r -> r.getRecordType() == type).collect(Collectors.toList());
    }

    static String label(Object r) {
        for (String n : new String[]{"label", "name", "moduleName", "code"}) {
            Object v = get(r, n);
            if (v != null) {
                return v.toString();
            }
        }
        return null;
    }

    static RecordRef ref(Record r) {
        RecordRef ref = new RecordRef(r);
        ref.setLabel(label(r));
        return ref;
    }

    public Map<String, Object> user(String key, Object value) {
        return users.stream().filter(u -> String.valueOf(value).equals(String.valueOf(u.get(key)))).findFirst().orElse(null);
    }

    /** Sets one named value in a property or meta list. */
    static ArrayOfProperty put(ArrayOfProperty props, String name, Object value) {
        ArrayOfProperty p = props == null ? new ArrayOfProperty() : props;
        p.getProperty().removeIf(x -> name.equals(x.getName()));
        p.getProperty().add(new Property(name, value));
        return p;
    }

    /** Adds a reference to an ArrayOfRecordRef field, or appends to an ArrayOfRecord field, or sets a field. */
    static void attach(Record parent, Record child) {
        String full = child.getClass().getSimpleName(), p = parent.getClass().getSimpleName();
        int common = 0;
        while (common < Math.min(full.length(), p.length()) && full.charAt(common) == p.charAt(common)) {
            common++;
        }
        for (String key : new String[]{full.toLowerCase(), full.substring(common).toLowerCase()}) {
            for (Field f : fields(parent.getClass())) {
                // "timeEntries" holds TimeEntry records: a final "y" becomes "ies" in the plural
                if (key.isEmpty() || !f.getName().toLowerCase().contains(key.replaceAll("y$", ""))) {
                    continue;
                }
                Object v = read(parent, f);
                if (f.getType() == child.getClass()) {
                    with(parent, f.getName(), child);
                } else if (f.getType() == ArrayOfRecord.class) {
                    ArrayOfRecord a = v == null ? new ArrayOfRecord() : (ArrayOfRecord) v;
                    a.getRecord().add(child);
                    with(parent, f.getName(), a);
                } else if (f.getType() == ArrayOfRecordRef.class) {
                    ArrayOfRecordRef a = v == null ? new ArrayOfRecordRef() : (ArrayOfRecordRef) v;
                    a.getRecordRef().add(ref(child));
                    with(parent, f.getName(), a);
                } else if (f.getType() == RecordRef.class) {
                    with(parent, f.getName(), ref(child));
                } else {
                    continue;
                }
                return;
            }
        }
    }

    // ---- the query language of searchRecords ----

    private static final Pattern TOKEN = Pattern.compile("\\s*(:\\w+|'[^']*'|-?\\d+(?:\\.\\d+)?|[A-Za-z_][\\w.*]*|>=|<=|<>|!=|[=<>(),])");

    /**
     * Parses queries such as "removed > :lastSync OR updated > :lastSync", "client.uid = :clientUid
     * AND label = :label", "type.id = 3 AND (label LIKE :txt OR PROP.* LIKE :txt)" into a filter.
     */
    public static Predicate<Record> parse(String query, ArrayOfProperty parameters) {
        List<String> tokens = new ArrayList<>();
        Matcher m = TOKEN.matcher(query == null ? "" : query);
        while (m.find()) {
            tokens.add(m.group(1));
        }
        Map<String, Object> params = new LinkedHashMap<>();
        if (parameters != null) {
            parameters.getProperty().forEach(p -> params.put(p.getName(), p.getValue()));
        }
        if (tokens.isEmpty()) {
            return r -> true;
        }
        Predicate<Record> predicate = new Object() {
            int i;

            boolean is(String word) {
                if (i < tokens.size() && tokens.get(i).equalsIgnoreCase(word)) {
                    i++;
                    return true;
                }
                return false;
            }

            Predicate<Record> or() {
                Predicate<Record> p = and();
                while (is("OR")) {
                    p = p.or(and());
                }
                return p;
            }

            Predicate<Record> and() {
                Predicate<Record> p = term();
                while (is("AND")) {
                    p = p.and(term());
                }
                return p;
            }

            Predicate<Record> term() {
                if (is("NOT")) {
                    return term().negate();
                }
                if (is("(")) {
                    Predicate<Record> p = or();
                    is(")");
                    return p;
                }
                String path = tokens.get(i++);
                if (is("IS")) {
                    boolean not = is("NOT");
                    is("NULL");
                    return r -> (resolve(r, path) == null) != not;
                }
                boolean not = is("NOT");
                String op = tokens.get(i++).toUpperCase();
                if (op.equals("IN")) {
                    is("(");
                    List<Object> values = new ArrayList<>();
                    while (!is(")")) {
                        if (!is(",")) {
                            values.add(value(tokens.get(i++)));
                        }
                    }
                    return r -> values.stream().anyMatch(v -> compare(resolve(r, path), v) == 0) != not;
                }
                Object value = value(tokens.get(i++));
                return r -> {
                    Object actual = resolve(r, path);
                    if (op.equals("LIKE")) {
                        String regex = "(?is)" + Pattern.quote(String.valueOf(value)).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
                        Collection<?> all = actual instanceof Collection ? (Collection<?>) actual : java.util.Collections.singleton(actual);
                        return all.stream().anyMatch(a -> a != null && String.valueOf(a).matches(regex)) != not;
                    }
                    Integer c = compare(actual, value);
                    if (c == null) {
                        return false;
                    }
                    switch (op) {
                        case "=": return c == 0;
                        case "<>": case "!=": return c != 0;
                        case ">": return c > 0;
                        case ">=": return c >= 0;
                        case "<": return c < 0;
                        default: return c <= 0;
                    }
                };
            }

            Object value(String token) {
                if (token.startsWith(":")) {
                    return params.get(token.substring(1));
                }
                if (token.startsWith("'")) {
                    return token.substring(1, token.length() - 1);
                }
                if (token.equalsIgnoreCase("true") || token.equalsIgnoreCase("false")) {
                    return Boolean.valueOf(token);
                }
                return token.matches("-?\\d+(\\.\\d+)?") ? (Object) Double.valueOf(token) : token;
            }
        }.or();
        // A path through a list of records ("permissions.role.id") names one element of it, as a SQL
        // join would: the query holds when it holds with the same element in all its terms.
        List<String> lists = tokens.stream().filter(t -> t.indexOf('.') > 0 && !t.startsWith("PROP."))
                .map(t -> t.substring(0, t.indexOf('.'))).distinct().collect(Collectors.toList());
        return r -> bound(r, lists, 0, predicate);
    }

    /** The list elements the query's paths stand for while it is tested (list name to element). */
    private static final ThreadLocal<Map<String, Object>> BOUND = ThreadLocal.withInitial(LinkedHashMap::new);

    private static boolean bound(Record r, List<String> lists, int i, Predicate<Record> predicate) {
        if (i == lists.size()) {
            return predicate.test(r);
        }
        Field f = memberField(r, lists.get(i));
        Object v = f == null ? null : read(r, f);
        List<?> elements = v instanceof ArrayOfRecord ? ((ArrayOfRecord) v).getRecord() : v instanceof List ? (List<?>) v : null;
        if (elements == null || elements.isEmpty()) {
            return bound(r, lists, i + 1, predicate);
        }
        for (Object e : elements) {
            BOUND.get().put(lists.get(i), e);
            try {
                if (bound(r, lists, i + 1, predicate)) {
                    return true;
                }
            } finally {
                BOUND.get().remove(lists.get(i));
            }
        }
        return false;
    }

    /** Value of a dotted path; "PROP.name" is a property, "PROP.*" all property values. */
    static Object resolve(Object o, String path) {
        if (path.startsWith("PROP.")) {
            ArrayOfProperty props = get(o, "properties");
            String name = path.substring(5);
            if (props == null) {
                return null;
            }
            if (name.equals("*")) {
                return props.getProperty().stream().map(Property::getValue).collect(Collectors.toList());
            }
            return props.getProperty().stream().filter(p -> name.equals(p.getName())).map(Property::getValue).findFirst().orElse(null);
        }
        String list = path.split("\\.")[0];
        if (path.contains(".") && BOUND.get().containsKey(list)) { // the element the query stands on
            o = BOUND.get().get(list);
            path = path.substring(list.length() + 1);
        }
        for (String seg : path.split("\\.")) {
            if (o == null) {
                return null;
            }
            if (o instanceof RecordRef && seg.equals("id")) {
                o = ((RecordRef) o).getId() > 0 ? ((RecordRef) o).getId() : null;
            } else if (o instanceof Record && seg.equalsIgnoreCase("uid")) {
                o = ((Record) o).getUID();
            } else {
                Field f = memberField(o, seg);
                o = f == null ? null : read(o, f);
            }
        }
        return o;
    }

    /** Compares dates, numbers and text; null when either side is null. */
    static Integer compare(Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        Double x = number(a), y = number(b);
        if (x != null && y != null) {
            return Double.compare(x, y);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static Double number(Object o) {
        if (o instanceof Date) {
            return (double) ((Date) o).getTime();
        }
        if (o instanceof Number) {
            return ((Number) o).doubleValue();
        }
        return o instanceof String && ((String) o).matches("-?\\d+(\\.\\d+)?") ? Double.valueOf((String) o) : null;
    }

    /** Distance in metres between two positions (haversine). */
    static double distance(Position a, Position b) {
        double dLat = Math.toRadians(b.getLatitude() - a.getLatitude()), dLon = Math.toRadians(b.getLongitude() - a.getLongitude());
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a.getLatitude())) * Math.cos(Math.toRadians(b.getLatitude())) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }
}
