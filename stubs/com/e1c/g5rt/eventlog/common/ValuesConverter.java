// Replacement for an unavailable library type: converts event values to and from their stored form.
package com.e1c.g5rt.eventlog.common;

import com.e1c.annotations.Nullable;

import java.util.LinkedHashMap;
import java.util.Map;

import org.threeten.bp.Instant;

/**
 * Converts event values to and from their stored form: an {@link Instant} is stored as its epoch milliseconds.
 */
public final class ValuesConverter {

    private static final String DATE_PROPERTY = "_Date";

    private ValuesConverter() {
    }

    @Nullable
    public static Object convertToNoSql(@Nullable Object value) {
        return value instanceof Instant ? Long.valueOf(((Instant)value).toEpochMilli()) : value;
    }

    @Nullable
    public static Object convertFromNoSql(String property, @Nullable Object value) {
        return DATE_PROPERTY.equals(property) && value instanceof Long ? Instant.ofEpochMilli((Long)value) : value;
    }

    @Nullable
    public static Object convertMinValueFromNoSql(String property, @Nullable Object value) {
        return convertFromNoSql(property, value);
    }

    @Nullable
    public static Object convertMaxValueFromNoSql(String property, @Nullable Object value) {
        return convertFromNoSql(property, value);
    }

    public static Map<String, Object> convertDocumentFromNoSql(Map<String, Object> document) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : document.entrySet()) {
            result.put(entry.getKey(), convertFromNoSql(entry.getKey(), entry.getValue()));
        }
        return result;
    }
}
