/*
 * Hashes three values as ((h1 × 31) + h2) × 31 + h3, counting null as 0; for example, all nulls
 * give 0.
 */
package com.elnobex.app;

import java.util.Objects;

public final class MainActivitySavedHash {
    public static int hash(Object file, Object language, Object createdAt) {
        return ((Objects.hashCode(file) * 31) + Objects.hashCode(language)) * 31
                + Objects.hashCode(createdAt);
    }
}
