package com.app.entry;

/** Where an Entry's name is looked up; the catalog uses the default source. */
public final class EntrySource {
    private static final EntrySource DEFAULT = new EntrySource();

    private EntrySource() {
    }

    public static EntrySource getDefault() {
        return DEFAULT;
    }
}
