package com.app.entry;

/** A named entry of the catalog and the source it belongs to. */
public final class Entry {
    public final EntrySource source;
    public final String name;

    public Entry(EntrySource source, String name) {
        this.source = source;
        this.name = name;
    }
}
