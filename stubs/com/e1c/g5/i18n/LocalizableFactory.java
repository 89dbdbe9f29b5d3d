// Replacement for an unavailable library type: creates instances of localized message interfaces.
package com.e1c.g5.i18n;

import java.lang.reflect.Proxy;
import java.text.MessageFormat;

/**
 * Creates instances of {@link Localizable} interfaces.
 */
public final class LocalizableFactory {

    private LocalizableFactory() {
    }

    /**
     * @param type Interface whose methods carry {@link RuString}.
     * @return Instance whose methods return their text formatted with the call's arguments.
     */
    public static <T> T create(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
            (proxy, method, args) -> MessageFormat.format(method.getAnnotation(RuString.class).value(),
                args == null ? new Object[0] : args)));
    }
}
