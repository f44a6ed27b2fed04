/*
 * Combines four values' hashes left to right with multiplier 31, counting null as 0 through
 * Objects.hashCode; for example, all nulls give 0, and overflow wraps.
 */
package com.elnobex.app;

import java.util.Objects;

public final class MainActivityDraftHash {
    public static int hash(Object first, Object second, Object third, Object fourth) {
        return ((Objects.hashCode(first) * 31
                + Objects.hashCode(second)) * 31
                + Objects.hashCode(third)) * 31
                + Objects.hashCode(fourth);
    }
}
