/*
 * What a stand-in server keeps: per service, named collections of JSON records. A record gets
 * an "id" (1, 2, ...) when it is added, unless it has one.
 */
package standin;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public final class Store {
    private final Map<String, List<JSONObject>> collections = new HashMap<>();
    private int nextId = 1;

    public synchronized JSONObject add(String service, String collection, JSONObject record) {
        try {
            if (!record.has("id")) record.put("id", nextId++);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        list(service, collection).add(record);
        return record;
    }

    /** The records of a collection (a copy), in the order they came. */
    public synchronized List<JSONObject> all(String service, String collection) {
        return new ArrayList<>(list(service, collection));
    }

    public synchronized JSONObject find(String service, String collection, Predicate<JSONObject> test) {
        for (JSONObject o : list(service, collection)) {
            if (test.test(o)) return o;
        }
        return null;
    }

    public synchronized JSONObject byId(String service, String collection, Object id) {
        return find(service, collection, o -> String.valueOf(o.opt("id")).equals(String.valueOf(id)));
    }

    public synchronized void clear() {
        collections.clear();
    }

    private List<JSONObject> list(String service, String collection) {
        return collections.computeIfAbsent(service + "/" + collection, k -> new ArrayList<>());
    }
}
