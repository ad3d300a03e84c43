/*
 * Null-aware equality: two nulls are equal; null never equals non-null.
 */
package com.alvelor.orgen;

final class ObjectUtils {

    private ObjectUtils() {
    }

    static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
