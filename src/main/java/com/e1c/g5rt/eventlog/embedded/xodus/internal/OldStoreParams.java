package com.e1c.g5rt.eventlog.embedded.xodus.internal;

import org.threeten.bp.LocalDate;

/**
 * Параметры старого хранилища.
 */
final class OldStoreParams {

    /**
     * Дата последнего события.
     * <p>
     * {@code null} - если не присутствует.
     */
    LocalDate lastEventDate = null;

    /**
     * @return {@code true} если присутствует, иначе {@code false}.
     */
    boolean exists() {
        return lastEventDate != null;
    }

    /**
     * Проверяет, входит ли дата в старое хранилище.
     *
     * @param date Дата.
     * @return {@code true} - если данная дата входит в старое хранилище, {@code false} - иначе.
     */
    boolean isInOldStore(LocalDate date) {
        // Inclusive: the date of the last event itself still belongs to the old store. Always
        // false when no old store exists.
        return exists() && !lastEventDate.isBefore(date);
    }
}
