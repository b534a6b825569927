/*
 * Assembles an alert. Each add turns a label, table or text builder into its section table, stamps
 * the section title into it and appends it. build then wraps the bot name, the title and the
 * section list into one table.
 */
package com.adventnet.wms.servercommon.builder.cliq;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * An alert message for the chat bot: a title and titled sections in the order they were added.
 * build() gives it as a JSON-ready Hashtable.
 */
public class MessageBuilder {

    private final String botName;
    private final String title;
    private final ArrayList<Hashtable<String, Object>> sections = new ArrayList<>();

    public MessageBuilder(String botName, String title) {
        this.botName = botName;
        this.title = title;
    }

    public MessageBuilder add(String sectionTitle, LabelBuilder labels) {
        return add(sectionTitle, labels.build());
    }

    public MessageBuilder add(String sectionTitle, TableBuilder table) {
        return add(sectionTitle, table.build());
    }

    public MessageBuilder add(String sectionTitle, TextBuilder text) {
        return add(sectionTitle, text.build());
    }

    private MessageBuilder add(String sectionTitle, Hashtable<String, Object> section) {
        // The title goes into the section's own table under "title", next to "type" and the
        // section's data.
        section.put("title", sectionTitle);
        sections.add(section);
        return this;
    }

    public Object build() {
        Hashtable<String, Object> message = new Hashtable<>();
        message.put("bot", botName);
        message.put("title", title);
        // The live section list is put in, so sections added after build also appear in the built
        // message.
        message.put("sections", sections);
        return message;
    }
}
