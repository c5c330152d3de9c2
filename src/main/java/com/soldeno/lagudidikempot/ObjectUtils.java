package com.soldeno.lagudidikempot;

/** Small object helpers. */
final class ObjectUtils {
    private ObjectUtils() {
    }

    /** Null-safe equality: true when both are null, the same object, or {@code a.equals(b)}. */
    static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
