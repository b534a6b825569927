/*
 * Wraps one parsed statement result of an InfluxDB query reply: a map whose "series" list holds
 * maps with "columns" and "values". getDatabases and getCQueries each pull a single column out of
 * series rows through getColumn, which turns every cell into text.
 */
package com.adventnet.wms.servercommon.stats.influx;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * One element of the "results" list of an InfluxDB /query reply that has "series".
 */
public class StatementResult {

    private final ArrayList<Hashtable> series;

    public StatementResult(Hashtable result) {
        this.series = (ArrayList<Hashtable>) result.get("series");
    }

    public ArrayList<Hashtable> getSeries() {
        return series;
    }

    /**
     * The first column of each row of the first series, as "show databases" answers.
     */
    public ArrayList<String> getDatabases() {
        return getColumn(series.get(0), 0);
    }

    /**
     * The query text of every continuous query, across all databases' series.
     */
    public ArrayList<String> getCQueries() {
        ArrayList<String> queries = new ArrayList<>();
        for (Hashtable oneSeries : series) {
            // The position of "query" is looked up in each series' own "columns" list, so the
            // series need not share a column order.
            queries.addAll(getColumn(oneSeries, ((ArrayList) oneSeries.get("columns")).indexOf("query")));
        }
        return queries;
    }

    private static ArrayList<String> getColumn(Hashtable oneSeries, int column) {
        ArrayList<String> values = new ArrayList<>();
        ArrayList rows = (ArrayList) oneSeries.get("values");
        if (rows != null) {
            for (Object row : rows) {
                // String.valueOf turns a null cell into the text "null".
                values.add(String.valueOf(((ArrayList) row).get(column)));
            }
        }
        return values;
    }
}
