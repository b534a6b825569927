// Stand-in for the outside WMS common library's JSON codec (no registry serves it), on org.json.
package com.adventnet.wms.common;

import java.util.ArrayList;
import java.util.Hashtable;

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
     * Maps and lists as JSON text; other values as JSON would write them.
     */
    public static String getString(Object value) {
        Object json = JSONObject.wrap(value);
        return json == null ? null : json.toString();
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
