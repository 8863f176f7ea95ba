/*
 * Handles package installer status broadcasts. Once OtaClient accepts the intent, it either passes
 * on the confirmation intent or marks the install finished and sets the client's status text and
 * error details.
 */
package com.jallaza.volgaro.startup.ota;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

public final class InstallResultReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        OtaClient client = OtaClient.get(context);
        // Returning early leaves the client untouched for any intent it rejects.
        if (!client.installCallbackMatches(intent)) {
            return;
        }
        // A missing status extra defaults to STATUS_FAILURE, so it falls into the generic failure
        // text below.
        int code = intent.getIntExtra(
                PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        // Android needs the user to approve the install; the wrapped intent is handed to the
        // client rather than started here.
        if (code == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            client.installNeedsConfirmation(confirm);
        } else if (code == PackageInstaller.STATUS_SUCCESS) {
            client.installFinished(true);
            // Clears details from an earlier failure so they are not shown beside the success
            // message.
            client.errorDetails = "";
            client.status = "Приложение установлено";
        } else {
            // Each listed failure status maps to its own message; unlisted codes, including plain
            // STATUS_FAILURE, get the default text.
            client.installFinished(false);
            String text;
            switch (code) {
                case PackageInstaller.STATUS_FAILURE_ABORTED:
                    text = "Установка отменена. Скачанный файл сохранён.";
                    break;
                case PackageInstaller.STATUS_FAILURE_BLOCKED:
                    text = "Android заблокировал установку. Откройте подробности.";
                    break;
                case PackageInstaller.STATUS_FAILURE_CONFLICT:
                    text = "Установка конфликтует с уже установленным приложением. Откройте подробности.";
                    break;
                case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
                    text = "Это приложение несовместимо с устройством.";
                    break;
                case PackageInstaller.STATUS_FAILURE_STORAGE:
                    text = "Недостаточно места для установки. Освободите место и попробуйте снова.";
                    break;
                case PackageInstaller.STATUS_FAILURE_INVALID:
                    text = "Android не принял файл приложения. Откройте подробности ошибки.";
                    break;
                default:
                    text = "Не удалось установить приложение. Откройте подробности ошибки.";
            }
            String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            // Details hold the raw numeric status on the first line and the installer's own
            // message on the next, so support can see more than the user-facing text.
            client.errorDetails = "Статус установщика: " + code + "\n" + message;
            client.status = text;
        }
    }
}
