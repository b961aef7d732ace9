package com.gardatia.strings;

/** Shared state of EmvTagTable's string decoding: the lock it holds and its loop variables. */
public final class DecodeState {
    public static final Object lock = new Object();
    public static int step;
    public static int index;

    private DecodeState() {
    }
}
