/*
 * Turns internal status detail strings for CarPlay, vehicle and voice into user-facing messages
 * with ordered prefix, substring and exact checks. The first matching check wins, and unmatched
 * text is returned unchanged. There is no state.
 */
package com.jallaza.volgaro.startup;

public final class UserStatus {
    private UserStatus() {
    }

    /**
     * Null, empty and the exact "не запускался" all give the waiting message. The specific Desay
     * phrases are tested before the bare "Desay" check at the end. For example, "нет канала Desay"
     * yields the unavailable message rather than the connecting one.
     */
    public static String carPlay(String detail) {
        if (detail == null || detail.isEmpty() || detail.equals("не запускался")) {
            return "Ожидаем подключения";
        }
        // This check precedes the prefix checks, so a detail starting with "CarPlay подключён"
        // that also contains this phrase reports the restore failure.
        if (detail.contains("НЕ УДАЛОСЬ ВЕРНУТЬ")) {
            return "Не удалось восстановить штатные настройки CarPlay. "
                    + "Отключите автоподключение и повторите попытку.";
        }
        if (detail.startsWith("штатный режим")) {
            return "Штатное подключение CarPlay";
        }
        if (detail.startsWith("CarPlay подключён")) {
            return "CarPlay подключён";
        }
        // Matching is case-sensitive, so "Subtype" would not match.
        if (detail.contains("subtype") || detail.contains("штатное значение неизвестно")) {
            return "Штатные настройки CarPlay неизвестны. Автоподключение недоступно.";
        }
        if (detail.contains("запуск не завершён") || detail.contains("время подключения истекло")) {
            return "Не удалось подключить CarPlay. Штатные настройки восстановлены; "
                    + "можно повторить попытку.";
        }
        if (detail.contains("нет канала Desay")) {
            return "Управление CarPlay недоступно на этом ГУ";
        }
        if (detail.contains("не удалось подготовить запуск Desay")) {
            return "Не удалось начать подключение CarPlay";
        }
        if (detail.contains("ждём свободного помощника Desay")) {
            return "ГУ занят. Ожидаем возможности подключить CarPlay…";
        }
        if (detail.contains("Desay")) {
            return "Подключаем CarPlay…";
        }
        return detail;
    }

    /**
     * Null or empty means no data yet; any other unmatched detail is shown as is.
     */
    public static String vehicle(String detail) {
        if (detail == null || detail.isEmpty()) {
            return "Ожидаем данные автомобиля";
        }
        if (detail.contains("нет необходимого автомобильного SDK")) {
            return "Управление недоступно на этом устройстве";
        }
        if (detail.startsWith("Нет актуальных данных")) {
            return "Нет данных автомобиля. Ожидаем подключения";
        }
        return detail;
    }

    public static String voice(String detail) {
        if (detail == null || detail.isEmpty()) {
            return "Состояние помощника пока неизвестно";
        }
        // The exact "BUSY" is checked before the catch-all pattern below, which would otherwise
        // turn it into the generic not-ready message.
        if (detail.equals("BUSY")) {
            return "Штурман уже обрабатывает команду";
        }
        if (detail.contains("Подпись Voice")) {
            return "Установите Штурман Голос и Старт из одного источника";
        }
        if (detail.contains("Обновите Штурман Голос")) {
            return "Обновите Штурман Голос";
        }
        if (detail.contains("состояние микрофона неизвестно")) {
            return "Откройте Штурман Голос: освобождение микрофона ещё не подтверждено";
        }
        if (detail.contains("Микрофон ещё занят")) {
            return "Микрофон ещё занят. Ожидаем завершения записи";
        }
        if (detail.startsWith("Смена помощника отложена:")) {
            return "Не удалось сменить помощника. Повторяем попытку…";
        }
        if (detail.startsWith("Ожидаем подключения:")) {
            return "Не удалось подключить помощника. Проверьте Штурман Голос";
        }
        if (detail.startsWith("Вызов не выполнен:")) {
            return "Не удалось вызвать помощника. Повторите попытку";
        }
        // The whole string must be uppercase Latin letters or underscores. For example,
        // "NOT_READY" matches but "Ready" does not.
        if (detail.matches("[A-Z_]+")) {
            return "Помощник пока не готов. Откройте Штурман Голос";
        }
        return detail;
    }
}
