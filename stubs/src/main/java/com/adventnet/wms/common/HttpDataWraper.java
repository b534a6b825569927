// Stand-in for the outside WMS common library's JSON codec (no registry serves it), on org.json.
package com.adventnet.wms.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class HttpDataWraper {

    /**
     * JSON objects become Hashtables (null members are left out), arrays become ArrayLists.
     * Text that is not JSON gives null.
     */
    public static Object getObject(String json) {
        try {
            return convert(new JSONTokener(json).nextValue());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Maps and lists as JSON text, atomic counters as numbers; other values as JSON would write
     * them.
     */
    public static String getString(Object value) {
        Object json = JSONObject.wrap(plain(value));
        return json == null ? null : json.toString();
    }

    private static Object plain(Object value) {
        if (value instanceof Map) {
            LinkedHashMap<String, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((key, member) -> map.put(String.valueOf(key), plain(member)));
            return map;
        }
        if (value instanceof Collection) {
            ArrayList<Object> list = new ArrayList<>();
            ((Collection<?>) value).forEach(item -> list.add(plain(item)));
            return list;
        }
        return value instanceof AtomicLong || value instanceof AtomicInteger ? ((Number) value).longValue() : value;
    }

    private static Object convert(Object value) {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Hashtable<String, Object> table = new Hashtable<>();
            for (String key : object.keySet()) {
                Object member = convert(object.get(key));
                if (member != null) {
                    table.put(key, member);
                }
            }
            return table;
        }
        if (value instanceof JSONArray) {
            ArrayList<Object> list = new ArrayList<>();
            for (Object item : (JSONArray) value) {
                list.add(convert(item));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }
}
