package com.e1c.g5rt.eventlog.embedded.xodus.internal;

import com.e1c.annotations.Nullable;

import java.io.File;

import org.threeten.bp.LocalDate;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.DateTimeParseException;

/**
 * Константы с именами файлов хранилищ, а также методы для работы с ними.
 */
abstract class StoreNames {

    /** Расширение имени папки с хранилищем сокращённых данных. */
    static final String SHRINK_RES_STORE_NAME_EXT = ".res";

    /** Расширение имени папки с бекап сократившихся данных. */
    static final String SHRINK_BAK_STORE_NAME_EXT = ".bak";

    /** Расширение имени шаблона файлового пути для временных файлов. */
    static final String SHRINK_TEMP_STORE_NAME_EXT = ".tmp";

    /** Имя хранилища "старых" событий. */
    static final String OLD_STORE_NAME = "oldStore";

    /** Расширение имени папки хранилища в файловой системе. */
    static final String DB_FILE_EXT = ".db";

    /**
     * Расширение имени файла внутри папки хранилища.
     */
    static final String XODUS_FILE_EXT = ".xd";

    /**
     * Формат даты для обозначения имени хранилища.
     */
    static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd");

    /** Имя инстанции */
    static final String INSTANCE_NAME = "e1c.eventlog";

    /** Имя схемы по умолчанию */
    static final String DEFAULT_SCHEMA_NAME = INSTANCE_NAME + ".schema";

    /** Временное имя хранилища "старых" событий, используемое при сокращении. */
    static final String TEMPORARY_OLD_STORE_NAME = OLD_STORE_NAME + SHRINK_TEMP_STORE_NAME_EXT;

    private StoreNames() {
        // non instantiable utility class
    }

    /**
     * Имя папки с хранилищем сокращённых данных.
     *
     * @param date Дата хранилища.
     * @param baseStorePath Базовый путь к хранилищам
     */
    public static File resDir(File baseStorePath, LocalDate date) {
        return new File(baseStorePath, generateStoreNamePart(date, SHRINK_RES_STORE_NAME_EXT));
    }

    /**
     * Имя папки с бекап сократившихся данных.
     *
     * @param date Дата хранилища.
     * @param baseStorePath Базовый путь к хранилищам
     */
    public static File bakDir(File baseStorePath, LocalDate date) {
        return new File(baseStorePath, generateStoreNamePart(date, SHRINK_BAK_STORE_NAME_EXT));
    }

    /**
     * Имя папки с хранилищем, содержащий сокращенные данные и не переименованный во время завершения сокращения.
     *
     * @param date Дата хранилища.
     * @param baseStorePath Базовый путь к хранилищам
     */
    public static File tmpDir(File baseStorePath, LocalDate date) {
        return new File(baseStorePath, generateStoreNamePart(date, SHRINK_TEMP_STORE_NAME_EXT));
    }

    private static String generateStoreNamePart(LocalDate date, String extension) {
        return date.format(StoreNames.DATE_FORMATTER) + extension;
    }

    /**
     * Имя папки, содержащей хранилище для указанной даты.
     *
     * @param date Дата создания хранилища (дата, за которую находятся события в хранилище).
     * @return Имя папки, содержащей хранилище для переданной даты.
     */
    static String storeDirName(LocalDate date) {
        // LocalDate.MIN maps to "oldStore" with no extension; for example 2024-03-05 gives
        // "20240305.db".
        return LocalDate.MIN.equals(date) ? OLD_STORE_NAME : generateStoreNamePart(date, DB_FILE_EXT);
    }

    /**
     * @param baseStorePath Базовый путь к хранилищам
     * @return Файл, содержащий хранилище для переданной даты (за указанную дату или более "старые").
     */
    static File storeDir(File baseStorePath, LocalDate date) {
        return new File(baseStorePath, storeDirName(date));
    }

    /**
     * Определяет дату из имени файла.
     *
     * @param name Имя файла.
     * @return Дата из имени файла или {@code null}, если дату обозначить нельзя.
     */
    @Nullable
    static LocalDate dateFromName(String name) {
        // Only the part before the last dot is parsed, so "20240305.db", "20240305.res" and
        // "20240305.bak" all give 2024-03-05, while "oldStore" or "oldStore.tmp" give null.
        try {
            return LocalDate.parse(getNameWithoutExt(name), DATE_FORMATTER);
        } catch (DateTimeParseException ignore) {
            return null;
        }
    }

    private static String getNameWithoutExt(String fileName) {
        int idx = fileName.lastIndexOf('.');
        if(idx == -1) {
            return fileName;
        }
        return fileName.substring(0, idx);
    }
}
