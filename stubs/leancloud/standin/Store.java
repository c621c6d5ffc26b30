/*
 * Keeps an in-memory table per class name, each mapping objectId to an object in its wire form,
 * and answers get, create, load, update, delete, find and include requests against it through
 * synchronized methods. create and update pass the incoming fields through applyFields, which
 * skips the server-owned keys and applies __op operations, then stamp updatedAt. find filters with
 * matches, sorts by the comma-separated order keys, then cuts the list by skip and limit. matches,
 * same and comparable share one idea of equality and order: numbers as doubles, ISO strings and
 * Date values as instants, and pointers by class and id. include replaces pointers along a dotted
 * path with stored objects built by expanded.
 */
package leancloud.standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Part of the LeanCloud stand-in server: the objects of every class, kept in memory in their wire
 * form (pointers as {__type: Pointer}, dates as {__type: Date, iso}), and the query rules: where
 * with equality, $ne, $gt, $gte, $lt, $lte, $in, $nin, $exists, $or and $and; order; include.
 */
class Store {

    private final Map<String, Map<String, JSONObject>> classes = new LinkedHashMap<>();

    static String iso(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    static Date parseIso(String iso) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(iso);
        } catch (ParseException e) {
            return null;
        }
    }

    static JSONObject date(Date date) {
        JSONObject value = new JSONObject();
        value.put("__type", "Date");
        value.put("iso", iso(date));
        return value;
    }

    static JSONObject pointer(String className, String objectId) {
        JSONObject value = new JSONObject();
        value.put("__type", "Pointer");
        value.put("className", className);
        value.put("objectId", objectId);
        return value;
    }

    private Map<String, JSONObject> table(String className) {
        return classes.computeIfAbsent(className, k -> new LinkedHashMap<>());
    }

    synchronized JSONObject get(String className, String objectId) {
        JSONObject object = table(className).get(objectId);
        return object == null ? null : (JSONObject) object.clone();
    }

    /**
     * Stores a new object made of the given fields, with a new objectId and both times now.
     */
    synchronized JSONObject create(String className, JSONObject fields) {
        JSONObject object = new JSONObject();
        applyFields(object, fields);
        String now = iso(new Date());
        object.put("objectId", UUID.randomUUID().toString().replace("-", "").substring(0, 24));
        object.put("createdAt", now);
        object.put("updatedAt", now);
        table(className).put(object.getString("objectId"), object);
        return (JSONObject) object.clone();
    }

    /**
     * Stores an object as given, keeping its objectId (seed data).
     */
    synchronized void load(String className, JSONObject object) {
        String now = iso(new Date());
        object.putIfAbsent("createdAt", now);
        object.putIfAbsent("updatedAt", now);
        table(className).put(object.getString("objectId"), object);
    }

    /**
     * Applies the changed fields (plain values or Increment, Delete, Add, AddUnique and Remove
     * operations); null when there is no such object.
     */
    synchronized JSONObject update(String className, String objectId, JSONObject fields) {
        JSONObject object = table(className).get(objectId);
        if (object == null) {
            return null;
        }
        applyFields(object, fields);
        object.put("updatedAt", iso(new Date()));
        return (JSONObject) object.clone();
    }

    synchronized JSONObject delete(String className, String objectId) {
        return table(className).remove(objectId);
    }

    private static void applyFields(JSONObject object, JSONObject fields) {
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            String key = field.getKey();
            if (key.equals("objectId") || key.equals("createdAt") || key.equals("updatedAt") || key.equals("ACL")) {
                continue;
            }
            Object value = field.getValue();
            if (value instanceof JSONObject && ((JSONObject) value).containsKey("__op")) {
                applyOperation(object, key, (JSONObject) value);
            } else {
                object.put(key, value);
            }
        }
    }

    private static void applyOperation(JSONObject object, String key, JSONObject operation) {
        String op = operation.getString("__op");
        switch (op) {
            case "Delete":
                object.remove(key);
                break;
            case "Increment":
            case "Decrement":
                double amount = operation.getDoubleValue("amount") * (op.equals("Decrement") ? -1 : 1);
                Object old = object.get(key);
                double sum = (old instanceof Number ? ((Number) old).doubleValue() : 0) + amount;
                object.put(key, sum == Math.rint(sum) ? (Object) (long) sum : (Object) sum);
                break;
            default:
                JSONArray list = object.getJSONArray(key) == null ? new JSONArray() : object.getJSONArray(key);
                for (Object item : operation.getJSONArray("objects")) {
                    if (op.equals("Remove")) {
                        list.removeIf(existing -> same(existing, item));
                    } else if (op.equals("Add") || list.stream().noneMatch(existing -> same(existing, item))) {
                        list.add(item);
                    }
                }
                object.put(key, list);
        }
    }

    /**
     * The matching objects, ordered by the keys ("-" for descending), after skip, at most limit.
     */
    synchronized List<JSONObject> find(String className, JSONObject where, String order, int skip, int limit) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject object : table(className).values()) {
            if (matches(object, where)) {
                found.add((JSONObject) object.clone());
            }
        }
        if (order != null && !order.isEmpty()) {
            Comparator<JSONObject> comparator = null;
            for (String key : order.split(",")) {
                boolean descending = key.startsWith("-");
                String field = descending ? key.substring(1) : key;
                Comparator<JSONObject> byKey = (a, b) -> compare(comparable(a.get(field)), comparable(b.get(field)));
                byKey = descending ? byKey.reversed() : byKey;
                comparator = comparator == null ? byKey : comparator.thenComparing(byKey);
            }
            found.sort(comparator);
        }
        int from = Math.min(skip, found.size());
        return new ArrayList<>(found.subList(from, Math.min(found.size(), from + limit)));
    }

    static boolean matches(JSONObject object, JSONObject where) {
        if (where == null) {
            return true;
        }
        for (Map.Entry<String, Object> condition : where.entrySet()) {
            String key = condition.getKey();
            Object expected = condition.getValue();
            if (key.equals("$or") || key.equals("$and")) {
                boolean any = false;
                boolean all = true;
                for (Object part : (Collection<?>) expected) {
                    boolean match = matches(object, (JSONObject) part);
                    any |= match;
                    all &= match;
                }
                if (key.equals("$or") ? !any : !all) {
                    return false;
                }
            } else if (!matchesValue(object.get(key), expected)) {
                return false;
            }
        }
        return true;
    }

    private static boolean matchesValue(Object actual, Object expected) {
        if (!(expected instanceof JSONObject) || !isOperatorMap((JSONObject) expected)) {
            return same(actual, expected);
        }
        for (Map.Entry<String, Object> operator : ((JSONObject) expected).entrySet()) {
            Object operand = operator.getValue();
            boolean ok;
            switch (operator.getKey()) {
                case "$ne":
                    ok = !same(actual, operand);
                    break;
                case "$exists":
                    ok = (actual != null) == Boolean.TRUE.equals(operand);
                    break;
                case "$in":
                    ok = ((Collection<?>) operand).stream().anyMatch(item -> same(actual, item));
                    break;
                case "$nin":
                    ok = ((Collection<?>) operand).stream().noneMatch(item -> same(actual, item));
                    break;
                case "$gt":
                case "$gte":
                case "$lt":
                case "$lte":
                    Comparable<Object> left = comparable(actual);
                    Comparable<Object> right = comparable(operand);
                    if (left == null || right == null || left.getClass() != right.getClass()) {
                        ok = false;
                        break;
                    }
                    int order = left.compareTo(right);
                    String name = operator.getKey();
                    ok = name.equals("$gt") ? order > 0 : name.equals("$gte") ? order >= 0 : name.equals("$lt") ? order < 0 : order <= 0;
                    break;
                default:
                    // Only the operators above are supported, and any other throws here, whereas
                    // LeanCloud also accepts others such as $regex and $all.
                    throw new IllegalArgumentException("unsupported query operator " + operator.getKey());
            }
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    private static boolean isOperatorMap(JSONObject value) {
        return !value.isEmpty() && value.keySet().stream().allMatch(key -> key.startsWith("$"));
    }

    /**
     * Equality as queries mean it: pointers by class and id, dates by instant, numbers by value,
     * and an array holds a value when one of its items is the same.
     */
    static boolean same(Object actual, Object expected) {
        if (actual instanceof Collection && !(expected instanceof Collection)) {
            return ((Collection<?>) actual).stream().anyMatch(item -> same(item, expected));
        }
        if (actual instanceof JSONObject && expected instanceof JSONObject) {
            JSONObject a = (JSONObject) actual;
            JSONObject b = (JSONObject) expected;
            if (a.containsKey("objectId") && b.containsKey("objectId")) {
                return a.getString("objectId").equals(b.getString("objectId"))
                        && String.valueOf(a.getString("className")).equals(String.valueOf(b.getString("className")));
            }
        }
        Comparable<Object> a = comparable(actual);
        Comparable<Object> b = comparable(expected);
        if (a != null && b != null && a.getClass() == b.getClass()) {
            return a.compareTo(b) == 0;
        }
        return actual == null ? expected == null : actual.equals(expected);
    }

    /**
     * Numbers as doubles, dates (as {__type: Date} or an ISO string) as instants, strings as they
     * are; anything else is not ordered.
     */
    @SuppressWarnings("unchecked")
    static Comparable<Object> comparable(Object value) {
        if (value instanceof Number) {
            return (Comparable<Object>) (Object) ((Number) value).doubleValue();
        }
        if (value instanceof JSONObject && "Date".equals(((JSONObject) value).getString("__type"))) {
            return (Comparable<Object>) (Object) parseIso(((JSONObject) value).getString("iso"));
        }
        if (value instanceof String) {
            Date date = ((String) value).matches("\\d{4}-\\d\\d-\\d\\dT.*Z") ? parseIso((String) value) : null;
            return date != null ? (Comparable<Object>) (Object) date : (Comparable<Object>) value;
        }
        if (value instanceof Boolean) {
            return (Comparable<Object>) value;
        }
        return null;
    }

    private static int compare(Comparable<Object> a, Comparable<Object> b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return a.getClass() == b.getClass() ? a.compareTo(b) : 0;
    }

    /**
     * Replaces the pointers on each dotted path with the objects they point to, as full objects.
     */
    synchronized void include(JSONObject object, String path) {
        int dot = path.indexOf('.');
        String key = dot < 0 ? path : path.substring(0, dot);
        Object value = object.get(key);
        if (!(value instanceof JSONObject)) {
            return;
        }
        JSONObject target = (JSONObject) value;
        if ("Pointer".equals(target.getString("__type"))) {
            JSONObject stored = get(target.getString("className"), target.getString("objectId"));
            if (stored == null) {
                return;
            }
            target = expanded(target.getString("className"), stored);
            object.put(key, target);
        }
        if (dot >= 0) {
            include(target, path.substring(dot + 1));
        }
    }

    /**
     * A stored object as a nested value: an AVFile for _File, else an object of its class.
     */
    static JSONObject expanded(String className, JSONObject stored) {
        JSONObject full = (JSONObject) stored.clone();
        if (className.equals("_File")) {
            full.put("__type", "File");
            full.put("id", stored.getString("objectId"));
        } else {
            full.put("__type", "Pointer");
            full.put("className", className);
        }
        full.remove("sessionToken");
        return full;
    }
}
