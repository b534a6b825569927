/*
 * Collects name and value labels, which MessageBuilder turns into a section of type "labels".
 */
package com.adventnet.wms.servercommon.builder.cliq;

import java.util.Hashtable;

/**
 * A section of name and value labels in an alert message.
 */
public class LabelBuilder {

    private final Hashtable<String, Object> labels = new Hashtable<>();

    public LabelBuilder addLabel(String key, String value) {
        // A repeated key replaces the earlier value.
        labels.put(key, value);
        return this;
    }

    Hashtable<String, Object> build() {
        Hashtable<String, Object> section = new Hashtable<>();
        section.put("type", "labels");
        // The section holds the builder's own table, so labels added after build still show in it.
        section.put("data", labels);
        return section;
    }
}
