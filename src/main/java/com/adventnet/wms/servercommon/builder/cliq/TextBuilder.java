/*
 * Holds one text, which build lays out as a section of type "text".
 */
package com.adventnet.wms.servercommon.builder.cliq;

import java.util.Hashtable;

/**
 * A text section of an alert message.
 */
public class TextBuilder {

    /**
     * Starts empty, so a section built without setText carries an empty text.
     */
    private String text = "";

    public TextBuilder setText(String text) {
        this.text = text;
        return this;
    }

    Hashtable<String, Object> build() {
        Hashtable<String, Object> section = new Hashtable<>();
        section.put("type", "text");
        section.put("text", text);
        return section;
    }
}
