/*
 * Declares the localizable event log messages, each annotated with its Russian text; the
 * placeholders {0} and {1} take the method arguments in order.
 */
package com.e1c.g5rt.eventlog.embedded.xodus;

import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;
import com.e1c.g5.i18n.RuString;

import org.threeten.bp.LocalDate;

/**
 * Интерфейс для локализации сообщений.
 */
@Localizable
public interface IMessageList {

    /**
     * Single shared instance built by LocalizableFactory; callers use it as
     * IMessageList.Messages.method().
     */
    IMessageList Messages = LocalizableFactory.create(IMessageList.class);

    @RuString("Невозможно конвертировать журнал старого формата.")
    String cannotProcessedOldStoreFiles();

    @RuString("Невозможно завершить сокращение раздела журнала событий.")
    String shrinkEventLogCannotBeCompleted();

    @RuString("Невозможно закрыть раздел журнала событий.")
    String unableToCloseEventLogPart();

    @RuString("Журнал событий не инициализирован.")
    String eventLogIsNotInit();

    @RuString("Запись прервана.")
    String writeInterrupted();

    @RuString("Журнал событий не доступен для поиска.")
    String eventLogIsNotAvailableForSearch();

    @RuString("Ошибка экспорта журнала за {0}.")
    String exportError(LocalDate date);

    /**
     * The event name fills {0} and the limit in megabytes fills {1}.
     */
    @RuString("Невозможно записать событие \"{0}\": размер события превышает максимально возможный {1} Mb.")
    String cannotRegisterBigEvent(String eventName, long sizeMb);
}
