package com.syteto.wardamusic;

public final class ObjectUtils {
    private ObjectUtils() {
    }

    /**
     * Null-safe equality: two nulls are equal, a null never equals a non-null.
     */
    public static boolean equals(Object a, Object b) {
        // a == b covers both nulls and the same instance.
        return (a == b) || ((a != null) && a.equals(b));
    }
}
