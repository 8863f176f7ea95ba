/*
 * Builds the update screen where the user picks a release channel, checks for updates, downloads
 * and installs APK releases offered by OtaClient, and recovers a stuck installation. The
 * constructor builds the fixed controls once, starts a check when the client has no releases and
 * is idle, then calls refresh. refresh syncs those controls with client state and rebuilds the
 * per-release cards only when a signature of that state changes; otherwise it only updates the
 * progress rows, which are keyed by release sha256. Button handlers open dialogs for release
 * notes, error details, app permissions and permission repair.
 */
package com.jallaza.volgaro.startup;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jallaza.volgaro.startup.ota.OtaClient;
import com.jallaza.volgaro.startup.ota.Release;

import java.util.HashMap;
import java.util.Map;

final class AppsPage {
    /**
     * Scrolling root of the page; refresh checks whether it is on screen before asking the client
     * to reopen a pending install confirmation.
     */
    final View view;

    private final LinearLayout channelRow;
    private final GeelyUi.Choice stableChannel, betaChannel; private final TextView check, configure, cancel, status, errorDetails;
    private final TextView installHint;
    private final LinearLayout installActions;
    private final TextView confirmInstall;
    private final TextView cancelInstall;
    /**
     * Not final because it points at the status text inside the card of the release being
     * installed; it is recreated on each card rebuild and stays null when no listed release is the
     * install target.
     */
    private TextView installCardStatus;
    private final LinearLayout entries;
    /**
     * Each row holds the label at child index 0 and the ProgressBar at child index 1, and
     * refreshProgress casts by that order.
     */
    private final Map<String, LinearLayout> progressRows = new HashMap<>();
    private final Activity activity;
    private final GeelyUi ui;
    private final OtaClient client;
    /**
     * Starts empty, and a built signature always begins with text such as "false", so the first
     * refresh always builds the cards.
     */
    private String rendered="";

    AppsPage(Activity activity, GeelyUi ui) {
        this.activity = activity;
        this.ui = ui;
        client = OtaClient.get(activity);

        LinearLayout body = ui.column();
        channelRow = new LinearLayout(activity); channelRow.setGravity(Gravity.CENTER_VERTICAL);
        channelRow.addView(ui.text("Канал обновлений",28,true,ui.text), new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
        LinearLayout choices = new LinearLayout(activity); choices.setBackground(ui.shape(ui.segment,14));
        stableChannel = ui.new Choice("Stable","Стабильный канал обновлений"); stableChannel.filledStyle();
        betaChannel = ui.new Choice("Beta","Тестовый канал обновлений"); betaChannel.filledStyle();
        choices.addView(stableChannel,new LinearLayout.LayoutParams(ui.px(220),ui.px(64)));
        choices.addView(betaChannel,new LinearLayout.LayoutParams(ui.px(220),ui.px(64))); channelRow.addView(choices);
        channelRow.setPadding(0,0,0,ui.px(20)); body.addView(channelRow);
        stableChannel.setOnClickListener(v->selectChannel("stable")); betaChannel.setOnClickListener(v->selectChannel("beta"));
        LinearLayout actions = new LinearLayout(activity);
        check = ui.primaryButton("Проверить обновления"); check.setOnClickListener(v -> client.check());
        configure = ui.secondaryButton("Дополнительно"); configure.setOnClickListener(v -> additional());
        cancel = ui.button("Остановить"); cancel.setOnClickListener(v -> client.cancel());
        actions.addView(check,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(0,WRAP_CONTENT,1); params.leftMargin=ui.px(12);
        actions.addView(configure,params);
        params=new LinearLayout.LayoutParams(0,WRAP_CONTENT,1); params.leftMargin=ui.px(12);
        actions.addView(cancel,params); body.addView(actions);
        ui.gap(body,16);
        status = ui.text("",24,false,ui.secondary); body.addView(status);
        errorDetails = ui.secondaryButton("Подробности ошибки");
        errorDetails.setOnClickListener(v -> showDetails("Подробности ошибки", client.errorDetails));
        body.addView(errorDetails);

        installHint = ui.text("",24,false,ui.secondary); body.addView(installHint);
        installActions = new LinearLayout(activity);
        confirmInstall = ui.button("Открыть установщик");
        confirmInstall.setOnClickListener(v -> { client.openInstallConfirmation(activity,true); refresh(); });
        cancelInstall = ui.button("Отменить установку");
        cancelInstall.setOnClickListener(v -> new GeelyDialog.Builder(activity)
                .setTitle("Отменить текущую попытку установки?")
                .setMessage("Скачанный APK останется в Старт. После отмены можно повторить установку.")
                .setNegativeButton("Назад",null)
                .setPositiveButton("Отменить установку",(d,w)->{ client.cancelInstall(); refresh(); })
                .show());
        installActions.addView(confirmInstall,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
        installActions.addView(cancelInstall,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
        body.addView(installActions);
        ui.gap(body,16);

        entries = ui.column(); body.addView(entries); view = ui.scroll(body);
        // Checks only when nothing is loaded and no operation or install is running, so reopening
        // the page does not restart work in progress.
        if (client.releases.isEmpty() && !client.busy && !client.installing()) client.check();
        refresh();
    }

    private void selectChannel(String channel) {
        // If the client rejects the channel switch with IllegalStateException, a fresh check runs
        // instead.
        try { client.selectChannel(channel); }
        catch (IllegalStateException e) { client.check(); }
        refresh();
    }

    void refresh() {
        channelRow.setVisibility(client.betaAvailable() ? VISIBLE : GONE);
        stableChannel.select("stable".equals(client.channel())); betaChannel.select("beta".equals(client.channel()));
        stableChannel.setEnabled(!client.busy && !client.installing()); betaChannel.setEnabled(!client.busy && !client.installing());
        // The client is asked to reopen the pending confirmation only while the page is visible,
        // passing false here and true from the explicit installer button.
        if (view.isShown()) client.openInstallConfirmation(activity,false);
        boolean installing = client.installing();
        boolean targetVisible = false;
        for (Release release : client.releases) if (client.isInstallTarget(release)) targetVisible = true;
        // An install is running but its target has no card in the list, so the standalone hint and
        // buttons are shown instead of the in-card recovery controls.
        boolean separate = installing && !targetVisible;
        installActions.setVisibility(separate ? VISIBLE : GONE);
        installHint.setVisibility(separate ? VISIBLE : GONE);
        confirmInstall.setEnabled(client.canConfirmInstall() && !client.busy);
        cancelInstall.setEnabled(!client.busy);
        installHint.setText(client.canConfirmInstall()
                ? "Установка ожидает решения. Можно повторно открыть системное окно."
                : "Есть незавершённая установка. Если системное окно не появилось, отмените попытку и нажмите «Установить APK» снова.");
        if (installCardStatus != null) installCardStatus.setText(client.status);
        // Hidden while the target's card shows the same status, to avoid showing it twice.
        status.setText(client.status); status.setVisibility(installing && targetVisible ? GONE : VISIBLE);
        errorDetails.setVisibility(client.errorDetails.isEmpty() ? GONE : VISIBLE);
        check.setEnabled(!client.busy); configure.setEnabled(!client.busy); cancel.setVisibility(client.busy ? VISIBLE : GONE);

        // Example: busy false, not installing, confirmation possible and list hash 12345 give
        // "falsefalsetrue12345", followed per release by sha256, installed version code (0 if
        // absent) and the downloaded flag.
        StringBuilder signature = new StringBuilder()
                .append(client.busy).append(client.installing()).append(client.canConfirmInstall()).append(client.releases.hashCode());
        for (Release release : client.releases) {
            PackageInfo information = client.installed(release);
            signature.append(release.sha256).append(information == null ? 0L : information.getLongVersionCode()).append(client.downloaded(release));
        }
        // With an unchanged signature, only the progress rows update, so frequent refreshes during
        // a download do not recreate the cards.
        if (rendered.equals(signature.toString())) { refreshProgress(); return; }
        rendered = signature.toString();

        // Cleared together so refreshProgress and refresh never write to views from the previous
        // build.
        entries.removeAllViews(); progressRows.clear(); installCardStatus = null;
        for (Release release : client.releases) {
            PackageInfo information = client.installed(release);
            entries.addView(ui.text(release.title,30,true,ui.text)); ui.gap(entries,8);
            entries.addView(ui.text((information==null?"Не установлено":"Установлено: " + information.versionName)
                    + " · Доступно: " + release.versionName + " · " + ((release.size + 1024L*1024 - 1)/(1024L*1024)) + " МБ",23,false,ui.secondary));
            if (installing && client.isInstallTarget(release)) {
                installCardStatus = ui.text(client.status,23,false,ui.accent); entries.addView(installCardStatus);
                // Reuses the hint text set earlier in this refresh, so the card and the standalone
                // hint read the same.
                entries.addView(ui.text(installHint.getText().toString(),23,false,ui.secondary));
                LinearLayout recovery = new LinearLayout(activity);
                TextView reopen = ui.button("Открыть установщик"); reopen.setEnabled(client.canConfirmInstall()&&!client.busy);
                // The card's buttons delegate to the top-level install buttons, so both share one
                // handler, including the confirmation dialog and the refresh.
                reopen.setOnClickListener(v->confirmInstall.performClick());
                TextView abandon = ui.button("Отменить установку"); abandon.setEnabled(!client.busy);
                abandon.setOnClickListener(v->cancelInstall.performClick());
                recovery.addView(reopen,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
                recovery.addView(abandon,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
                entries.addView(recovery);
            }
            String incompatible = client.incompatible(release);
            // Installed version code 120 against release 118 counts as current, so the action
            // button shows the up-to-date label and is disabled.
            boolean current=information!=null&&information.getLongVersionCode()>=release.versionCode;
            if (incompatible != null) { ui.gap(entries,8); entries.addView(ui.text(incompatible,23,false,ui.secondary)); }
            ui.gap(entries,12);
            // The label is chosen in order: current first, then already downloaded, then not
            // installed, otherwise an update download.
            TextView action = ui.button(current ? "Установлена актуальная версия"
                    : client.downloaded(release) ? "Установить APK" : information==null ? "Скачать для установки" : "Скачать обновление");
            action.setEnabled(!client.busy && !client.installing() && incompatible == null && !current);
            // If the APK is not yet downloaded, it is downloaded. If it is downloaded but the app
            // cannot request package installs, a status is set and the per-app unknown-sources
            // settings screen opens. Otherwise the install starts. Every branch ends with refresh.
            action.setOnClickListener(v -> {
                if (!client.downloaded(release)) client.download(release);
                else {
                    PackageManager packages = activity.getPackageManager();
                    if (!packages.canRequestPackageInstalls()) {
                        client.status = "Старт не имеет разрешения устанавливать APK. Разрешите установку из этого источника в системных настройках и нажмите «Установить APK» снова.";
                        // A failure to launch the settings screen is passed to reportError with
                        // the exception, not thrown.
                        try { activity.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES",Uri.parse("package:"+activity.getPackageName()))); }
                        catch (RuntimeException e) { client.reportError("Не удалось открыть разрешение на установку. Попробуйте открыть настройки Android вручную.",e); }
                    }
                    else client.install(release);
                }
                refresh();
            });
            LinearLayout buttons=new LinearLayout(activity); buttons.addView(action,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
            // The notes button is added only when the release has notes.
            if (!release.notes.isEmpty()) {
                TextView get=ui.secondaryButton("Что нового"); get.setOnClickListener(v -> notes(release));
                LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT); params.leftMargin=ui.px(12); buttons.addView(get,params);
            }
            entries.addView(buttons);
            // The row is created without a visibility set here; refreshProgress at the end of
            // refresh decides whether it shows.
            LinearLayout progress=ui.column(); TextView text=ui.text("",23,false,ui.accent); progress.addView(text);
            ProgressBar bar=new ProgressBar(activity,null,android.R.attr.progressBarStyleHorizontal); bar.setMax(100);
            bar.setProgressTintList(ColorStateList.valueOf(ui.accent));
            progress.addView(bar,new LinearLayout.LayoutParams(-1,ui.px(16)));
            progress.setPadding(0,ui.px(12),0,0); entries.addView(progress);
            progressRows.put(release.sha256, progress); ui.divider(entries);
        }
        refreshProgress();
    }

    /**
     * Shows only the row whose sha256 matches the current download; a null progress hides every
     * row. The bar is indeterminate while verifying, otherwise it shows percent() out of the max
     * of 100.
     */
    private void refreshProgress() {
        OtaClient.DownloadProgress value = client.progress;
        for (Map.Entry<String, LinearLayout> entry : progressRows.entrySet()) {
            LinearLayout row=entry.getValue(); boolean visible=value!=null&&entry.getKey().equals(value.sha256); row.setVisibility(visible?VISIBLE:GONE);
            if (visible) { ((TextView)row.getChildAt(0)).setText(value.label()); ProgressBar bar=(ProgressBar)row.getChildAt(1); bar.setIndeterminate(value.verifying); bar.setProgress(value.percent()); }
        }
    }

    private void notes(Release release) {
        // Notes text is selectable and scrollable so long changelogs can be read and copied.
        TextView text=ui.text(release.notes,24,false,ui.text); text.setPadding(ui.px(24),ui.px(16),ui.px(24),ui.px(16)); text.setBackgroundColor(ui.surface); text.setTextIsSelectable(true);
        new GeelyDialog.Builder(activity).setTitle(release.title+" · "+release.versionName).setView(ui.scroll(text)).setPositiveButton("Закрыть",null).show();
    }

    private void showDetails(String title,String details){
        // Same styled, selectable and scrollable layout as notes, used for client error details
        // and permission details.
        TextView text=ui.text(details,22,false,ui.text); text.setPadding(ui.px(24),ui.px(16),ui.px(24),ui.px(16)); text.setBackgroundColor(ui.surface); text.setTextIsSelectable(true);
        new GeelyDialog.Builder(activity).setTitle(title).setView(ui.scroll(text)).setPositiveButton("Закрыть",null).show();
    }


    /**
     * Item index 0 opens the app permissions dialog and index 1 starts the Start permission
     * repair.
     */
    private void additional() { new GeelyDialog.Builder(activity).setTitle("Дополнительно").setItems(new String[]{"Разрешения приложений","Восстановить права Старт"},(dialog, which) -> {
        if (which==0) AppPermissionsDialog.show(activity, ui);
        else if (which==1) repairPermissions();
    }).show(); }

    /**
     * Starts PermissionSetup.repair, then polls PermissionSetup.status on the main looper every
     * 500 ms while it is empty or starts with the checking prefix. The neutral details button
     * appears once PermissionSetup.detail is non-empty.
     */
    private void repairPermissions() {
        TextView text=ui.text("Проверяем права Старт…",24,false,ui.text); text.setPadding(ui.px(24),ui.px(16),ui.px(24),ui.px(16)); text.setBackgroundColor(ui.surface);
        GeelyDialog dialog=new GeelyDialog.Builder(activity).setTitle("Восстановление прав Старт").setView(text).setPositiveButton("Закрыть",null).setNeutralButton("Подробности",null).create();
        dialog.show(); dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(v->showDetails("Права Старт",PermissionSetup.detail));
        PermissionSetup.repair(activity); Handler handler=new Handler(Looper.getMainLooper());
        // Polling stops once the dialog is closed or the activity is destroyed, and it does not
        // reschedule after a final status.
        Runnable watch=new Runnable(){@Override public void run(){ if(!dialog.isShowing()||activity.isDestroyed()) return; String value=PermissionSetup.status; boolean checking=value.isEmpty()||value.startsWith("Проверяем"); text.setText(checking?"Проверяем права Старт…":value); dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(PermissionSetup.detail.isEmpty()?GONE:VISIBLE); if(checking) handler.postDelayed(this,500);}};
        // Dismissing removes any pending poll, so no callback runs after the dialog is gone.
        handler.post(watch); dialog.setOnDismissListener(d->handler.removeCallbacks(watch));
    }
}
