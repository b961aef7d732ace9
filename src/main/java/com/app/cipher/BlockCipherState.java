package com.app.cipher;

/** Shared state of EntryCatalog's block decoding: the lock it holds and its position. */
public final class BlockCipherState {
    public static final Object lock = new Object();
    public static int index;

    private BlockCipherState() {
    }
}
