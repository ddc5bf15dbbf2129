/*
 * Holds two seeds fixed at construction and combines them with a caller's value by XOR into a long
 * key; instances are built only through create.
 */
package com.app.core.crypto.keys;

/**
 * Plain key source for the string decoder: keeps the seeds it is created with
 * and derives a long key from them.
 */
public class KeyProvider {
    private final long seedA;
    private final long seedB;

    private KeyProvider(long seedA, long seedB) {
        this.seedA = seedA;
        this.seedB = seedB;
    }

    /**
     * Creates a key source from two seeds; the third argument is not used.
     */
    public static KeyProvider create(long seedA, long seedB, Object unused) {
        return new KeyProvider(seedA, seedB);
    }

    /**
     * Returns the key derived from the seeds and the given value.
     */
    public long derive(long value) {
        // XOR ignores order, so seeds 5 and 3 with value 6 give 5^3^6 = 0.
        return seedA ^ seedB ^ value;
    }
}
