// Stand-in for the outside WMS common library's string and collection helpers (no registry serves it).
package com.adventnet.wms.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class CommonUtil {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isEmpty(Collection<?> value) {
        return value == null || value.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> value) {
        return value == null || value.isEmpty();
    }

    /**
     * Splits a comma-separated text; empty entries are kept and callers skip them.
     */
    public static List<String> getList(String commaSeparated) {
        return new ArrayList<>(Arrays.asList(commaSeparated.split(",", -1)));
    }

    /**
     * The same split as getList.
     */
    public static ArrayList<String> split(String commaSeparated) {
        return new ArrayList<>(getList(commaSeparated));
    }
}
