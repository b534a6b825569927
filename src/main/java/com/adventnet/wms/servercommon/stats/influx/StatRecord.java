/*
 * Parses one stat key's JSON definition and turns values, handed in as positional arrays, into
 * InfluxDB line protocol. Aggregated adds go through aggregate, which keys each row by an optional
 * sample slot plus the escaped tags and sums numeric fields. flush then swaps the map and returns
 * a Stats batch whose dispatch builds the payload. Instant adds go straight from dispatchData to
 * StatsDB.record. The db, retention policy and stat type come from the definition, and updateDB
 * can replace the db.
 */
package com.adventnet.wms.servercommon.stats.influx;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.adventnet.wms.servercommon.dependencymatrix.DMTree;
import com.adventnet.wms.servercommon.dependencymatrix.DMTreeNode;

import org.json.JSONArray;

/**
 * One stat key, built from its definition
 * [[statType, db, rp, measurement, instantDispatch, rangeData, rangeStart, sampleTimeMillis, ..., rangeDigits],
 * [tag keys], [extra tag keys], [field keys]].
 * The values handed in hold the stat key at index 0 (and for sample-time records the sample slot
 * at index 1), then the tag values, the extra tag values and the field values in that order.
 * Aggregated records sum the fields of each tag combination until StatsCollector flushes them;
 * instant records are written at once.
 */
class StatRecord {

    private final String statKey;
    private final JSONArray statDef;
    private final String statType, rp, measurement;
    private String db;
    private final boolean instantDispatch, rangeData;
    private final long rangeStart, rangeFactor, sampleTime;
    private final List<String> tagKeys = new ArrayList<>(), fieldKeys = new ArrayList<>();
    /**
     * flush replaces this map rather than clearing it; flush and aggregate are both synchronized,
     * so no add falls between the swap and the new map.
     */
    private ConcurrentHashMap<String, ConcurrentHashMap<String, Object>> stats = new ConcurrentHashMap<>();
    private DMTreeNode dmNode;

    /**
     * Throws when the definition is malformed.
     */
    StatRecord(String statKey, String statDef) {
        this.statKey = statKey;
        this.statDef = new JSONArray(statDef);
        JSONArray options = this.statDef.getJSONArray(0);
        statType = options.getString(0);
        db = options.getString(1);
        rp = options.optString(2, "");
        measurement = options.getString(3);
        instantDispatch = options.optBoolean(4, false);
        // Range counting needs both the flag at position 5 and a positive start at position 6;
        // rangeStart itself defaults to 1.
        rangeData = options.optBoolean(5, false) && options.optLong(6, 0) > 0;
        rangeStart = options.optLong(6, 1);
        sampleTime = options.optLong(7, 0);
        // Option 11 is the number of range digits: 1, the default, gives a factor of 10, and 2
        // gives 100.
        rangeFactor = (long) Math.pow(10, options.optLong(11, 1));
        // Lists 1 and 2 are joined, so the extra tag keys follow the plain ones in the value
        // positions.
        for (int list = 1; list <= 2; list++) {
            for (Object key : this.statDef.getJSONArray(list)) {
                tagKeys.add(key.toString());
            }
        }
        for (Object key : this.statDef.getJSONArray(3)) {
            fieldKeys.add(key.toString());
        }
        if (measurement.isEmpty() || fieldKeys.isEmpty()) {
            throw new IllegalArgumentException("No measurement or field in definition of " + statKey);
        }
    }

    /**
     * Counts the additions in the dependency matrix leaf wms_components/StatsDB/KEY.
     */
    void incrementDMNodeCount() {
        // On first use this creates the StatsDB parent under the components node, then this key's
        // leaf, which the DMTreeNode constructor links in.
        if (dmNode == null) {
            synchronized (StatRecord.class) {
                DMTreeNode components = DMTree.getWMSComponentNode();
                DMTreeNode statsNode = components.hasChild("StatsDB") ? components.getChild("StatsDB") : new DMTreeNode("StatsDB", components);
                dmNode = new DMTreeNode(statKey, null, statsNode, true);
            }
        }
        dmNode.incrementCount();
    }

    boolean isRangeData() {
        return rangeData;
    }

    boolean isInstantDispatch() {
        return instantDispatch;
    }

    boolean isSampleTimeAvailable() {
        return sampleTime > 0;
    }

    long getSampleTimeInMills() {
        return sampleTime;
    }

    Object getStatDef() {
        return statDef;
    }

    ConcurrentHashMap getStats() {
        return stats;
    }

    void updateDB(String database) {
        db = database;
    }

    /**
     * Counts the value in the last place in its range: [0, start), [start, start*10^digits),
     * [start*10^digits, start*10^(2*digits)) and so on. The range is written as the extra tag
     * "range" and the count as the one field.
     */
    void addRangeData(Object[] values) {
        // Example with rangeStart 100 and factor 10: 2500 passes 100 and 1000 and stops at low
        // 1000, high 10000, giving the range 1000-10000; 50 and negative values fall in 0-100.
        double value = Double.parseDouble(String.valueOf(values[values.length - 1]));
        long low = 0, high = rangeStart;
        while (value >= high) {
            low = high;
            high *= rangeFactor;
        }
        // Layout: the stat key at 0, the tags at 1 to tagKeys.size(), the range after them, and
        // the count 1 last, which becomes the single field.
        Object[] ranged = new Object[tagKeys.size() + 3];
        // Copies the stat key and the tags but never the last value itself, and copies fewer when
        // fewer values came in.
        System.arraycopy(values, 0, ranged, 0, Math.min(values.length - 1, tagKeys.size() + 1));
        ranged[tagKeys.size() + 1] = low + "-" + high;
        ranged[tagKeys.size() + 2] = 1;
        aggregate(ranged, 1, "range");
    }

    void addData(Object[] values) {
        // Sample-time records carry the slot at index 1, so their tags start at 2.
        aggregate(values, isSampleTimeAvailable() ? 2 : 1, null);
    }

    private synchronized void aggregate(Object[] values, int first, String extraTag) {
        StringBuilder rowKey = new StringBuilder();
        // The slot leads the row key so that flush can read it back as the point's time.
        if (first == 2) {
            rowKey.append(values[1]);
        }
        int tagCount = tagKeys.size() + (extraTag == null ? 0 : 1);
        for (int i = 0; i < tagCount; i++) {
            String key = i < tagKeys.size() ? tagKeys.get(i) : extraTag;
            // Tags with null or empty values leave no trace in the key, so rows that differ only
            // in such tags merge.
            appendTag(rowKey, key, value(values, first + i));
        }
        ConcurrentHashMap<String, Object> fields = stats.computeIfAbsent(rowKey.toString(), k -> new ConcurrentHashMap<>());
        for (int i = 0; i < fieldKeys.size(); i++) {
            Object field = fieldValue(value(values, first + tagCount + i));
            if (field instanceof Double) {
                // Doubles sum per row, so adding 3 then 4 to a field gives 7.0; a Double that
                // arrives after a text value replaces it.
                fields.merge(fieldKeys.get(i), field, (a, b) -> a instanceof Double ? (Double) a + (Double) b : b);
            } else if (field != null) {
                // Text fields keep only the latest value.
                fields.put(fieldKeys.get(i), field);
            }
        }
    }

    void dispatchData(long timeMillis, Object[] values) {
        StringBuilder line = new StringBuilder(escape(measurement, ",= "));
        for (int i = 0; i < tagKeys.size(); i++) {
            // Tags always start at index 1 here; no sample slot is skipped.
            appendTag(line, tagKeys.get(i), value(values, 1 + i));
        }
        ConcurrentHashMap<String, Object> fields = new ConcurrentHashMap<>();
        for (int i = 0; i < fieldKeys.size(); i++) {
            Object field = fieldValue(value(values, 1 + tagKeys.size() + i));
            if (field != null) {
                fields.put(fieldKeys.get(i), field);
            }
        }
        // Nothing is sent when every field is null.
        send(line, fields, timeMillis);
    }

    /**
     * InfluxDB keeps one point per series and time, so writing again at the same time replaces
     * the earlier value.
     */
    void dispatchUpdatedData(long timeMillis, Object[] values) {
        dispatchData(timeMillis, values);
    }

    /**
     * Takes the aggregated rows and returns them as one batch stamped with timeKey (sample-time
     * rows with the start of their slot), or null when nothing was added since the last flush.
     */
    synchronized Stats flush(long timeKey) {
        if (stats.isEmpty()) {
            return null;
        }
        // The old map goes to the batch and a fresh one takes new adds, so the batch alone holds
        // its rows.
        ConcurrentHashMap<String, ConcurrentHashMap<String, Object>> rows = stats;
        stats = new ConcurrentHashMap<>();
        Stats batch = new Stats() {
            @Override
            protected void dispatch() {
                StringBuilder payload = new StringBuilder();
                for (Map.Entry<String, ConcurrentHashMap<String, Object>> row : rows.entrySet()) {
                    String tags = row.getKey();
                    long time = this.timeKey;
                    if (isSampleTimeAvailable()) {
                        int comma = tags.indexOf(',');
                        // A row key of 2880,host=a with sampleTime 60000 gives time 172,800,000
                        // and tags ,host=a; a key with no tags is just the slot.
                        time = Long.parseLong(comma < 0 ? tags : tags.substring(0, comma)) * sampleTime;
                        tags = comma < 0 ? "" : tags.substring(comma);
                    }
                    payload.append(toLine(new StringBuilder(escape(measurement, ",= ")).append(tags), row.getValue(), time));
                }
                // All rows go to StatsDB.record in one newline-separated payload.
                StatsDB.record(db, rp, statType, payload.toString().getBytes(StandardCharsets.UTF_8), measurement);
            }
        };
        batch.timeKey = timeKey;
        return batch;
    }

    private void send(StringBuilder line, Map<String, Object> fields, long timeMillis) {
        String text = toLine(line, fields, timeMillis);
        if (!text.isEmpty()) {
            StatsDB.record(db, rp, statType, text.getBytes(StandardCharsets.UTF_8), measurement);
        }
    }

    /**
     * One point of line protocol with a millisecond timestamp, or "" when it has no field.
     */
    private static String toLine(StringBuilder seriesKey, Map<String, Object> fields, long timeMillis) {
        StringBuilder fieldSet = new StringBuilder();
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            fieldSet.append(fieldSet.length() == 0 ? "" : ",").append(escape(field.getKey(), ",= ")).append('=');
            if (field.getValue() instanceof Double) {
                // stripTrailingZeros with toPlainString writes 3.0 as 3 and 1500.0 as 1500, never
                // in exponent form.
                fieldSet.append(new BigDecimal((Double) field.getValue()).stripTrailingZeros().toPlainString());
            } else {
                // Text fields are quoted, with backslashes and double quotes escaped.
                fieldSet.append('"').append(escape(field.getValue().toString(), "\"")).append('"');
            }
        }
        // Shape: measurement and tags, a space, the fields, a space, the time, then a newline.
        return fieldSet.length() == 0 ? "" : seriesKey + " " + fieldSet + " " + timeMillis + "\n";
    }

    private static Object value(Object[] values, int index) {
        // A position past the end reads as null, so a short array leaves the later tags and fields
        // out.
        return index < values.length ? values[index] : null;
    }

    /**
     * Empty tag values are left out, as InfluxDB takes none.
     */
    private static void appendTag(StringBuilder line, String key, Object value) {
        if (value != null && !value.toString().isEmpty()) {
            line.append(',').append(escape(key, ",= ")).append('=').append(escape(value.toString(), ",= "));
        }
    }

    /**
     * Numbers, and texts that read as numbers, become Doubles so that every point of a field has
     * one type; other texts stay texts.
     */
    private static Object fieldValue(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        try {
            double number = Double.parseDouble(value.toString().trim());
            // Non-finite results stay text: "12" becomes 12.0, while "NaN" stays "NaN".
            return Double.isFinite(number) ? number : value.toString();
        } catch (NumberFormatException e) {
            return value.toString();
        }
    }

    private static String escape(String text, String special) {
        StringBuilder escaped = new StringBuilder();
        for (char c : text.toCharArray()) {
            // A backslash is always escaped too: a b,c becomes a\ b\,c.
            if (c == '\\' || special.indexOf(c) >= 0) {
                escaped.append('\\');
            }
            escaped.append(c);
        }
        return escaped.toString();
    }
}
