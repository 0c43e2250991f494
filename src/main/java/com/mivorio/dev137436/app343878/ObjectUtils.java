package com.mivorio.dev137436.app343878;

public final class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * Null-safe equality: two nulls are equal, a null and a value are not.
     */
    public static boolean equals(Object a, Object b) {
        return (a == b) || ((a != null) && a.equals(b));
    }
}
