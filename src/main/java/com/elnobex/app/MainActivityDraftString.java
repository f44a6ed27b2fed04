/*
 * Builds a string such as Point[x=1, y=2] from the type's simple name and semicolon-separated
 * field names, each paired by index with a value. An empty field list gives Point[], and values
 * needs at least as many entries as there are names.
 */
package com.elnobex.app;

public final class MainActivityDraftString {
    public static String describe(Object[] values, Class<?> type, String fields) {
        String[] names = fields.isEmpty() ? new String[0] : fields.split(";");
        StringBuilder result = new StringBuilder();
        result.append(type.getSimpleName()).append("[");
        for (int index = 0; index < names.length; index++) {
            result.append(names[index]).append("=").append(values[index]);
            if (index != names.length - 1) result.append(", ");
        }
        return result.append("]").toString();
    }
}
