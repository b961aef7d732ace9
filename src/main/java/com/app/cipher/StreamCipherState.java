package com.app.cipher;

/** Shared state of EntryCatalog's stream decoding: the lock it holds, its position and current key char. */
public final class StreamCipherState {
    public static final Object lock = new Object();
    public static int index;
    public static char current;

    private StreamCipherState() {
    }
}
