/*
 * Keeps a header list and rows, which build lays out as a section of type "table".
 */
package com.adventnet.wms.servercommon.builder.cliq;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * A table section of an alert message: its headers, and rows keyed by header.
 */
public class TableBuilder {

    private final List<String> headers;
    private final ArrayList<Hashtable> rows = new ArrayList<>();

    public TableBuilder(List<String> headers) {
        this.headers = headers;
    }

    public TableBuilder addRow(Hashtable row) {
        rows.add(row);
        return this;
    }

    Hashtable<String, Object> build() {
        Hashtable<String, Object> section = new Hashtable<>();
        section.put("type", "table");
        // Headers are copied at build time, but the rows list is put in as is, so rows added later
        // still show in the built section.
        section.put("headers", new ArrayList<>(headers));
        section.put("rows", rows);
        return section;
    }
}
