/*
 * Builds and runs the app's main settings window: a fixed sidebar with menu entries and a master
 * toggle, and a detail panel that shows one of thirteen numbered pages at a time. showPage tears
 * down the current page's widgets and controllers, builds the new page and then calls refresh.
 * refresh reads the stored preferences and the controller states and pushes them into whichever
 * widgets the current page left non-null. Changes made by the user are written straight to
 * preferences and usually restart StartupService, which reports progress back through preferences
 * that the periodic update task reads again. The page number survives recreation through the saved
 * instance state.
 */
package com.jallaza.volgaro.startup;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jallaza.volgaro.startup.dvr.DvrService;
import com.jallaza.volgaro.startup.ota.OtaClient;
import com.jallaza.volgaro.startup.voice.VoiceRoutingService;

import java.util.EnumMap;
import java.util.Map;

// Main settings screen: assistant presets, sunroof shade, CarPlay, mirrors and the pages reached from "More".
public final class MainActivity extends Activity {
    private Preferences preferences;
    private GeelyUi ui;
    private CarPlayController carPlay;
    private TextView title;
    private FrameLayout page;
    private TextView assistantMenu;
    private TextView carPlayMenu;
    private TextView appsMenu;
    private TextView moreMenu;
    /**
     * Page numbers: 0 assistants, 1 shade, 2 CarPlay, 3 device settings, 4 climate, 5 phones, 6
     * notch, 7 apps, 8 voice, 9 DVR, 10 mirrors, 11 connections, 12 More. Any other value is
     * turned into 0 by showPage.
     */
    private int activePage;
    private NotchPage notchPage;
    private MorePage morePage;
    private AppsPage appsPage;
    private ClimatePage climatePage;
    private DvrPage dvrPage;
    private VoicePage voicePage;
    private CarPlayPhonesPage phonesPage;
    private ConnectionsPage connectionsPage;
    private DeviceSettingsPage settingsPage;
    private DeviceSettingsController deviceSettings;
    private GeelyUi.Toggle carPlayEnabled;
    private TextView carPlayStatus;
    private TextView carPlayVehicle;
    private TextView carPlayOpen;
    private TextView carPlayRetry;
    private TextView carPlayHint;
    private TextView externalGate;
    private GeelyUi.Toggle enabled;
    private TextView serviceStatus;
    private TextView shadePercent;
    private TextView shadeMemory;
    private TextView shadeStatus;
    private TextView shadeHint;
    private TextView shadeControlStatus;
    private TextView mirrorTestStatus;
    private TextView mirrorGear;
    private TextView mirrorGearHint;
    private TextView mirrorAdjustDriverBtn;
    private TextView mirrorAdjustPassengerBtn;
    private TextView shadeGo;
    private GeelyUi.Toggle remember;
    /**
     * Shade position chosen on the slider, always a value returned by Contracts.shadeSelection; it
     * is what the move button sends and what is stored under "shade.selection".
     */
    private int selectedShade;
    /**
     * True only while refresh writes widget state, so the toggle listeners can tell their own
     * setChecked calls apart from user taps and do not write preferences back or restart services.
     */
    private boolean updating;
    /**
     * Tracks whether voicePackagesChanged is registered, so register and unregister stay paired;
     * unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    private boolean voicePackagesObserved;

    // Refreshes the screen when a voice package changes; removals that are part of an update are ignored.
    private final BroadcastReceiver voicePackagesChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Holds the package name from the intent's package: URI for both added and removed
            // packages, or null when the intent carries no data.
            String removed = intent.getData() == null ? null : intent.getData().getSchemeSpecificPart();
            if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())
                    && intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                return; // part of a package update
            }
            // Packages that are not voice apps are ignored, so ordinary installs and removals do
            // not redraw the screen.
            if (VoiceApps.isVoicePackage(removed)) refresh();
        }
    };

    /**
     * Bound to the main looper so the update task touches views only on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Choice buttons of each assistant or mirror card on the current page, filled by addFeature,
     * cleared by showPage and read by refresh to mark the stored preset.
     */
    private final Map<Feature, GeelyUi.Choice[]> choices = new EnumMap<>(Feature.class);
    /**
     * Status line under each feature card, keyed the same way as choices; refresh assumes every
     * key in choices also has an entry here.
     */
    private final Map<Feature, TextView> results = new EnumMap<>(Feature.class);
    private UninstallFlow uninstallFlow;
    private PassengerDisplayController passengerDisplay;
    /**
     * Set in onResume and cleared in onPause; showPage uses it so a page switch while the activity
     * is not in the foreground does not activate the device settings controller.
     */
    private boolean resumed;
    // Periodic refresh of the visible page; polls faster while an OTA operation runs on the apps page.
    private final Runnable update = new Runnable() {
        @Override
        public void run() {
            // The task reposts itself at the end, so it keeps running until onPause removes it.
            // Example: with the apps page open and OtaClient reporting busy, the next run is 250
            // ms away; otherwise it is 2000 ms.
            refresh();
            if (appsPage != null) appsPage.refresh();
            if (settingsPage != null) settingsPage.refresh();
            handler.postDelayed(this, appsPage != null
                    && OtaClient.get(MainActivity.this).busy ? 250 : 2000);
        }
    };

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Runs before any preferences or views are created.
        OtaClient.get(this).check();
        DvrService.shutdown(this);
        preferences = new Preferences(this);
        ui = new GeelyUi(this);
        // The controller is given refresh as its callback, so any CarPlay state change redraws the
        // whole screen, not just the CarPlay page.
        carPlay = new CarPlayController(this, this::refresh);
        uninstallFlow = new UninstallFlow(this, saved);
        // The device settings callback only redraws the connections page, and only while that page
        // is shown; likewise the passenger display callback only touches the settings page.
        deviceSettings = new DeviceSettingsController(this, () -> {
            if (connectionsPage != null) connectionsPage.refresh();
        });
        passengerDisplay = new PassengerDisplayController(this, () -> {
            if (settingsPage != null) settingsPage.refresh();
        });
        // On a fresh launch the page comes from the intent extra "page"; after recreation the
        // saved value wins. Out-of-range values such as 42 are mapped to page 0 later by showPage.
        activePage = saved == null ? getIntent().getIntExtra("page", 0) : saved.getInt("page", 0);
        // In night mode the light status and navigation bar flags are cleared so the bars draw
        // light icons; in day mode they are set so the icons are dark against the light
        // background.
        boolean night = (getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        getWindow().getDecorView().setSystemUiVisibility(night ? 0
                : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);

        LinearLayout root = new LinearLayout(this);
        root.setBackgroundColor(ui.background);
        root.setPadding(ui.px(24), ui.px(16), ui.px(24), ui.px(16));

        LinearLayout rail = ui.column();
        rail.setPadding(0, 0, ui.px(20), 0);
        // The sidebar has a fixed width and the full height (-1 is MATCH_PARENT); the detail panel
        // added later takes the remaining width through its weight.
        root.addView(rail, new LinearLayout.LayoutParams(ui.px(320), -1));
        TextView brand = ui.text("Штурман Старт", 34, true, ui.text);
        brand.setPadding(ui.px(16), 0, 0, 0);
        rail.addView(brand);
        ui.gap(rail, 12);
        // The menu scrolls so that the master toggle below it always stays visible.
        LinearLayout menuColumn = ui.column();
        // Height 0 with weight 1 lets the scroll area take only the space left after the brand,
        // divider and master row, which keeps the master row on screen.
        rail.addView(ui.scroll(menuColumn), new LinearLayout.LayoutParams(-1, 0, 1f));
        // The second argument is the page each entry opens: 0, 2, 7 and 12; the other pages are
        // reached from the More page or from buttons inside pages.
        assistantMenu = menu("Ассистенты", 0);
        menuColumn.addView(assistantMenu, new LinearLayout.LayoutParams(-1, ui.px(76)));
        ui.gap(menuColumn, 4);
        carPlayMenu = menu("CarPlay", 2);
        menuColumn.addView(carPlayMenu, new LinearLayout.LayoutParams(-1, ui.px(76)));
        ui.gap(menuColumn, 4);
        appsMenu = menu("Приложения", 7);
        menuColumn.addView(appsMenu, new LinearLayout.LayoutParams(-1, ui.px(76)));
        ui.gap(menuColumn, 4);
        moreMenu = menu("Ещё", 12);
        menuColumn.addView(moreMenu, new LinearLayout.LayoutParams(-1, ui.px(76)));
        // Created once and kept for the life of the activity, unlike the other pages; showPage(12)
        // re-adds its view and refresh updates it on every pass, even when it is hidden.
        morePage = new MorePage(ui, this::showPage);
        View menuDivider = new View(this);
        menuDivider.setBackgroundColor(ui.divider);
        // Math.max keeps the divider at least one pixel thick even when the scaled value rounds
        // down to zero.
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(-1, Math.max(1, ui.px(1)));
        dividerParams.topMargin = ui.px(6);
        dividerParams.bottomMargin = ui.px(6);
        rail.addView(menuDivider, dividerParams);

        // The master toggle stays in the fixed part of the sidebar, outside the scrolling menu.
        LinearLayout master = new LinearLayout(this);
        master.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout masterText = ui.column();
        masterText.addView(ui.text("Ассистенты и шторка", 18, true, ui.text));
        ui.gap(masterText, 4);
        serviceStatus = ui.text("", 18, false, ui.secondary);
        serviceStatus.setMaxLines(1); serviceStatus.setEllipsize(TextUtils.TruncateAt.END);
        masterText.addView(serviceStatus);
        masterText.setMinimumHeight(ui.px(64));
        masterText.setGravity(Gravity.CENTER_VERTICAL);
        masterText.setFocusable(true);
        // Taps on the text are forwarded to serviceStatus, whose click listener refresh sets to
        // open the full status dialog.
        masterText.setOnClickListener(v -> serviceStatus.performClick());
        master.addView(masterText, new LinearLayout.LayoutParams(0, -2, 1f));
        enabled = ui.new Toggle("Автозапуск ассистентов и памяти шторки", preferences.enabled());
        master.addView(enabled);
        rail.addView(master);
        enabled.setOnCheckedChangeListener((button, checked) -> {
            // Ignores the setChecked call that refresh makes while mirroring the stored value.
            if (updating) return;
            preferences.set("enabled", checked);
            // Turning the toggle on always starts the service; turning it off stops the service
            // only when the check below allows it.
            if (checked) StartupService.start(this, true);
            else if (preferences.backgroundEnabled() || StartupService.shadeBusy()) {
                // The service keeps running while background work or a shade move still needs it.
            } else stopService(new Intent(this, StartupService.class));
            refresh();
        });

        LinearLayout detail = ui.column();
        detail.setBackground(ui.shape(ui.surface, 24));
        detail.setPadding(ui.px(36), ui.px(24), ui.px(36), ui.px(12));
        root.addView(detail, new LinearLayout.LayoutParams(0, -1, 1f));
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        title = ui.text("", 36, true, ui.text);
        header.addView(title, new LinearLayout.LayoutParams(0, -2, 1f));
        apply = ui.primaryButton("Применить сейчас");
        apply.setContentDescription("Применить ассистентов сейчас");
        // The waiting text is only shown until the next refresh, which replaces it with the stored
        // "status.service" text or the disabled message.
        apply.setOnClickListener(v -> { StartupService.start(this, true); serviceStatus.setText("Ожидаем готовность автомобиля"); });
        // The button is shown only on pages 0 and 10 (see showPage), and refresh disables it while
        // the master toggle is off.
        header.addView(apply, new LinearLayout.LayoutParams(ui.px(300), ui.px(64)));
        detail.addView(header);
        ui.gap(detail, 14);
        page = new FrameLayout(this);
        detail.addView(page, new LinearLayout.LayoutParams(-1, 0, 1f));
        setContentView(root);
        showPage(activePage);
        // Started after the first page is shown.
        VoiceRoutingService.startIfNeeded(this);
        LauncherIconsService.start(this);
    }

    /**
     * Assigned in onCreate before the first showPage, which changes its visibility and description
     * on every page switch.
     */
    private TextView apply;
    /**
     * Builds a sidebar entry that opens the given page; the highlight, icon and colors are set
     * later by updateMenu.
     */
    private TextView menu(String label, int target) {
        TextView view = ui.button(label);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setMinHeight(ui.px(76));
        // The size is given in raw pixels, which bypasses the system font scaling, so the
        // configured fontScale is multiplied in by hand.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, ui.px(28) * getResources()
                .getConfiguration().fontScale);
        view.setPadding(ui.px(12), 0, ui.px(10), 0);
        view.setMaxLines(1); view.setEllipsize(TextUtils.TruncateAt.END);
        view.setContentDescription(target == 1 ? "Шторка панорамы" : target == 8 ? "Голосовой помощник" : label);
        view.setOnClickListener(v -> showPage(target));
        return view;
    }

    /**
     * idle and selected are drawable resource ids for the normal and chosen states; several
     * entries pass the same id for both and rely on tinting instead.
     */
    private void updateMenu(TextView view, int target, int idle, int selected) {
        // Pages opened from "More" highlight the More entry; the phones page highlights CarPlay.
        boolean chosen = activePage == target
                || (activePage == 5 && target == 2) || (target == 12 && extraPage(activePage));
        view.setSelected(chosen);
        view.setBackground(ui.ripple(chosen ? ui.surface : Color.TRANSPARENT, 14));
        view.setTextColor(chosen ? ui.accent : ui.text);
        android.graphics.drawable.Drawable icon = getDrawable(chosen ? selected : idle);
        // The ADAS icon has its own colors; the other icons are tinted like the text.
        if (target == 2 || target == 4 || target == 6 || target == 7
                || target == 9 || target == 10 || target == 11 || target == 12) {
            // mutate gives this view its own drawable state, so tinting one entry does not recolor
            // other users of the same drawable.
            icon = icon.mutate(); icon.setTint(chosen ? ui.accent : ui.text);
        }
        icon.setBounds(0, 0, ui.px(56), ui.px(56));
        view.setCompoundDrawables(icon, null, null, null);
        view.setCompoundDrawablePadding(ui.px(12));
        // Posted so the view has been laid out and has a real width and height; the request
        // scrolls the sidebar menu so the chosen entry is visible.
        if (chosen) view.post(() -> view.requestRectangleOnScreen(
                new android.graphics.Rect(0, 0, view.getWidth(), view.getHeight()), true));
    }

    /**
     * Pages opened from the More page; Back from any of them returns to More and the More menu
     * entry stays highlighted while they are shown.
     */
    private static boolean extraPage(int page) {
        return page == 1 || page == 4 || page == 3 || page == 6
                || page == 8 || page == 9 || page == 10 || page == 11;
    }

    @Override
    public void onBackPressed() {
        // Pages reached from "More" return to "More"; elsewhere Back behaves normally.
        if (extraPage(activePage)) showPage(12);
        else super.onBackPressed();
    }

    private void showPage(int target) {
        // Targets outside 0–12, the CarPlay pages while CarPlay is not visible, and the voice page
        // without a voice app fall back to page 0.
        if (target < 0 || target > 12
                || ((target == 2 || target == 5) && !carPlay.state().visible())
                || (target == 8 && !VoiceApps.read(this).any())) target = 0;
        // Every page-specific reference is cleared before the new page is built, so refresh's null
        // checks skip widgets of the page being removed. The DVR and connections pages are closed
        // first, since dropping the reference alone would leave them running.
        voicePage = null;
        if (dvrPage != null) { dvrPage.close(); dvrPage = null; }
        // Clearing choices and results stops refresh from updating feature cards that are no
        // longer on screen; addFeature refills them for pages 0 and 10.
        activePage = target; choices.clear(); results.clear();
        settingsPage = null;
        if (connectionsPage != null) { connectionsPage.close(); connectionsPage = null; }
        // On the first call from onCreate resumed is still false, so the controller stays inactive
        // until onResume activates it.
        deviceSettings.active(resumed && activePage == 11);
        remember = null;
        shadeStatus = null;
        shadeMemory = null;
        shadeHint = null;
        shadePercent = null;
        shadeGo = null;
        shadeControlStatus = null;
        mirrorAdjustDriverBtn = null; mirrorAdjustPassengerBtn = null;
        mirrorTestStatus = null; mirrorGear = null; mirrorGearHint = null;
        carPlayEnabled = null; carPlayStatus = null; climatePage = null;
        phonesPage = null; notchPage = null; appsPage = null;
        // The phones controller is active only while its page is shown.
        carPlay.phonePage(target == 5);
        // Old page views are removed before the menu highlight and the new page are built, so only
        // one page's views are ever attached to the frame.
        page.removeAllViews();
        updateMenu(assistantMenu, 0, R.drawable.ic_icon_menu_adas_normal, R.drawable.ic_icon_menu_adas_selected);
        updateMenu(carPlayMenu, 2, R.drawable.oneoshmi_ic_link, R.drawable.oneoshmi_ic_link);
        updateMenu(appsMenu, 7, R.drawable.ic_apps, R.drawable.ic_apps);
        updateMenu(moreMenu, 12, R.drawable.ic_more, R.drawable.ic_more);
        // Page 3, and any target without its own entry, gets the generic "Настройки" title.
        title.setText(target == 12 ? "Ещё"
                : target == 11 ? "Подключения"
                : target == 10 ? "Зеркала"
                : target == 9 ? "Видеорегистратор DVR"
                : target == 8 ? "Голосовой помощник"
                : target == 7 ? "Приложения и обновления"
                : target == 6 ? "Настройки чёлки"
                : target == 0 ? "Ассистенты при запуске"
                : target == 1 ? "Шторка панорамы"
                : target == 5 ? "Телефоны и приоритеты"
                : target == 2 ? "Apple CarPlay" : target == 4 ? "Климат" : "Настройки");
        // Only the assistants page and the mirrors page show the apply button; its action is the
        // same on both, and only the accessibility description changes.
        apply.setVisibility(target == 0 || target == 10 ? View.VISIBLE : View.GONE); apply.setContentDescription(target == 10 ? "Применить настройки зеркал сейчас" : "Применить ассистентов сейчас");
        if (target == 0) showAssistants();
        else if (target == 1) showShade();
        else if (target == 2) showCarPlay();
        else if (target == 9) { dvrPage = new DvrPage(this, ui); page.addView(dvrPage.view); }
        else if (target == 8) { voicePage = new VoicePage(this, ui); page.addView(voicePage.view); }
        else if (target == 7) { appsPage = new AppsPage(this, ui); page.addView(appsPage.view); }
        else if (target == 6) { notchPage = new NotchPage(this, ui); page.addView(notchPage.view); }
        else if (target == 5) {
            phonesPage = new CarPlayPhonesPage(ui, carPlay, () -> showPage(2));
            page.addView(phonesPage.view);
        }
        else if (target == 4) { climatePage = new ClimatePage(this, ui, preferences); page.addView(climatePage.view); }
        else if (target == 10) showMirrors();
        else if (target == 12) page.addView(morePage.view);
        else if (target == 11) {
            connectionsPage = new ConnectionsPage(this, ui, deviceSettings);
            page.addView(connectionsPage.view);
        } else {
            settingsPage = new DeviceSettingsPage(this, ui, passengerDisplay,
                    this::showHelp, uninstallFlow::confirm);
            page.addView(settingsPage.view);
            passengerDisplay.refresh();
        }
        // Called last so the freshly built widgets are filled from preferences before the first
        // frame.
        refresh();
    }

    /**
     * Builds two scrollable columns: the mirror preset cards on the left, and the explanation,
     * gear readout and tilt motor test buttons on the right.
     */
    private void showMirrors() {
        LinearLayout row = new LinearLayout(this);
        LinearLayout controls = ui.column();
        controls.setPadding(0, ui.px(24), ui.px(40), ui.px(24));
        row.addView(ui.scroll(controls), new LinearLayout.LayoutParams(0, -1, 1f));
        View divider = new View(this);
        divider.setBackgroundColor(ui.divider);
        row.addView(divider, new LinearLayout.LayoutParams(Math.max(1, ui.px(1)), -1));
        LinearLayout explanation = ui.column();
        explanation.setPadding(ui.px(40), ui.px(24), 0, ui.px(24));
        row.addView(ui.scroll(explanation), new LinearLayout.LayoutParams(0, -1, 1f));
        page.addView(row);
        controls.addView(ui.text("Штатные настройки зеркал", 26, false, ui.secondary));
        ui.gap(controls, 20);
        // Mirror presets use the same addFeature cards as the assistants, so they are stored under
        // "config." keys and shown in refresh's per-feature loop.
        addFeature(controls, Feature.MIRROR_TILT);
        ui.gap(controls, 8);
        controls.addView(ui.text("При включении задней передачи выбранное зеркало опускается и возвращается обратно после выхода из неё.", 24, false, ui.secondary));
        ui.divider(controls);
        addFeature(controls, Feature.MIRROR_FOLD);
        ui.gap(controls, 8);
        controls.addView(ui.text("Наружные зеркала складываются при запирании автомобиля и раскладываются при отпирании.", 24, false, ui.secondary));

        explanation.addView(ui.text("Применение", 26, false, ui.secondary));
        ui.gap(explanation, 16);
        explanation.addView(ui.text("Как и ассистенты, предустановка применяется после запуска автомобиля в положении P — до трёх попыток с подтверждением свежим чтением. «Не менять» оставляет штатное поведение.", 26, false, ui.secondary));
        ui.gap(explanation, 24);
        explanation.addView(ui.text("Опускание при заднем ходе выполняет сам автомобиль: настройка только включает функцию. Доступность зависит от комплектации — недоступная функция будет видна по статусу применения и не изменит поведение зеркал.", 26, false, ui.secondary));
        ui.gap(explanation, 24);
        explanation.addView(ui.text("В штатном меню настроек Волги этот раздел скрыт; предустановка пишет ту же штатную настройку.", 23, false, ui.secondary));
        ui.divider(explanation);
        explanation.addView(ui.text("Проверка опускания при R", 26, false, ui.secondary));
        ui.gap(explanation, 16);
        LinearLayout gearRow = new LinearLayout(this);
        gearRow.setGravity(Gravity.CENTER_VERTICAL);
        gearRow.addView(ui.text("Передача по данным автомобиля", 26, false, ui.secondary),
                new LinearLayout.LayoutParams(0, -2, 1f));
        // Filled by refresh from the "sensor.gear" preference; the dash stays until a value is
        // stored.
        mirrorGear = ui.text("—", 56, true, ui.accent);
        gearRow.addView(mirrorGear);
        explanation.addView(gearRow);
        ui.gap(explanation, 10);
        mirrorGearHint = ui.text("", 23, false, ui.secondary);
        explanation.addView(mirrorGearHint);
        ui.gap(explanation, 12);
        explanation.addView(ui.text("Отдельной команды «опустить зеркала» у ГУ нет: опускание выполняет сам автомобиль при включении задней передачи. Включите предустановку выше, примените её, включите R — если BCM поддерживает функцию, выбранное зеркало опустится и вернётся при выходе из R.", 25, false, ui.secondary));
        ui.divider(explanation);
        explanation.addView(ui.text("Проверка мотора наклона", 26, false, ui.secondary));
        ui.gap(explanation, 16);
        LinearLayout adjustRow = new LinearLayout(this);
        mirrorAdjustDriverBtn = ui.button("Регулировка: водительское");
        mirrorAdjustDriverBtn.setContentDescription("Тест: режим регулировки водительского зеркала");
        mirrorAdjustDriverBtn.setOnClickListener(v -> {
            // Sends a one-off command through StartupService; refresh then disables both test
            // buttons while StartupService.mirrorBusy reports a running command.
            StartupService.mirrorCommand(this, "adjust", Contracts.MIRROR_ADJUST_DRIVER);
            refresh();
        });
        adjustRow.addView(mirrorAdjustDriverBtn, new LinearLayout.LayoutParams(0, ui.px(72), 1f));
        View adjustGap = new View(this);
        adjustGap.setLayoutParams(new LinearLayout.LayoutParams(ui.px(16), 1));
        adjustRow.addView(adjustGap);
        mirrorAdjustPassengerBtn = ui.button("Регулировка: пассажирское");
        mirrorAdjustPassengerBtn.setContentDescription("Тест: режим регулировки пассажирского зеркала");
        mirrorAdjustPassengerBtn.setOnClickListener(v -> {
            StartupService.mirrorCommand(this, "adjust", Contracts.MIRROR_ADJUST_PASSENGER);
            refresh();
        });
        // Layout params are set on the view itself before addView, which gives it the same
        // equal-weight slot as the driver button.
        mirrorAdjustPassengerBtn.setLayoutParams(new LinearLayout.LayoutParams(0, ui.px(72), 1f));
        adjustRow.addView(mirrorAdjustPassengerBtn);
        explanation.addView(adjustRow);
        ui.gap(explanation, 16);
        mirrorTestStatus = ui.text("", 25, true, ui.text);
        explanation.addView(mirrorTestStatus);
        ui.gap(explanation, 12);
        explanation.addView(ui.text("Разовая команда с проверкой доступности и включённого зажигания. Дальше зеркала двигаются штатным колесом (в том числе вниз — это тот же мотор, что опускает их при R); выход из режима — удержание OK. Команда не входит в предустановку запуска.", 23, false, ui.secondary));
    }

    /**
     * Builds the CarPlay page: the auto-connect toggle and action buttons on the left, connection
     * status and hints on the right; refresh fills the status texts and enables the buttons.
     */
    private void showCarPlay() {
        LinearLayout row = new LinearLayout(this);
        LinearLayout controls = ui.column();
        controls.setPadding(0, ui.px(24), ui.px(40), ui.px(24));
        row.addView(ui.scroll(controls), new LinearLayout.LayoutParams(0, -1, 1f));
        LinearLayout status = ui.column();
        status.setPadding(ui.px(40), ui.px(24), 0, ui.px(24));
        View divider = new View(this);
        divider.setBackgroundColor(ui.divider);
        row.addView(divider, new LinearLayout.LayoutParams(Math.max(1, ui.px(1)), -1));
        row.addView(ui.scroll(status), new LinearLayout.LayoutParams(0, -1, 1f));
        page.addView(row);

        LinearLayout toggle = new LinearLayout(this);
        toggle.setGravity(Gravity.CENTER_VERTICAL);
        toggle.addView(ui.text("Автоподключение", 32, true, ui.text),
                new LinearLayout.LayoutParams(0, -2, 1f));
        carPlayEnabled = ui.new Toggle("Автоматическое подключение CarPlay", carPlay.state().enabled);
        toggle.addView(carPlayEnabled);
        controls.addView(toggle);
        // Only user changes reach the controller; changes made by refresh() are ignored.
        carPlayEnabled.setOnCheckedChangeListener((button, checked) -> {
            if (!updating) carPlay.setEnabled(checked);
        });
        ui.gap(controls, 20);
        controls.addView(ui.text("Подключает CarPlay к сопряжённым телефонам в выбранном порядке.", 28, false, ui.secondary));
        ui.gap(controls, 28);
        carPlayOpen = ui.button("Открыть CarPlay");
        carPlayOpen.setOnClickListener(v -> carPlay.open());
        controls.addView(carPlayOpen, new LinearLayout.LayoutParams(-1, ui.px(72)));
        ui.gap(controls, 14);
        carPlayRetry = ui.button("Повторить подключение");
        carPlayRetry.setOnClickListener(v -> carPlay.retry());
        controls.addView(carPlayRetry, new LinearLayout.LayoutParams(-1, ui.px(72)));
        ui.gap(controls, 24);
        TextView phones = ui.button("Телефоны и приоритеты");
        // Page 5 is only shown while CarPlay is visible; otherwise showPage falls back to page 0.
        phones.setOnClickListener(v -> showPage(5));
        controls.addView(phones, new LinearLayout.LayoutParams(-1, ui.px(72)));
        ui.gap(controls, 24);
        TextView notchSettings = ui.button("Настройки чёлки");
        notchSettings.setOnClickListener(v -> showPage(6));
        controls.addView(notchSettings, new LinearLayout.LayoutParams(-1, ui.px(72)));

        status.addView(ui.text("Состояние подключения", 26, false, ui.secondary));
        ui.gap(status, 16);
        carPlayStatus = ui.text("", 30, true, ui.text);
        status.addView(carPlayStatus);
        ui.divider(status);
        carPlayVehicle = ui.button("Сведения о подключении");
        carPlayVehicle.setOnClickListener(v -> showCarPlayDetails());
        status.addView(carPlayVehicle, new LinearLayout.LayoutParams(-1, ui.px(72)));
        ui.gap(status, 24);
        carPlayHint = ui.text("", 26, false, ui.secondary);
        status.addView(carPlayHint);
        ui.gap(status, 24);
        externalGate = ui.button("Открыть отдельный CarPlay Gate");
        // The button is hidden by refresh unless the state reports the separate gate app as
        // installed.
        externalGate.setOnClickListener(v -> carPlay.openExternal());
        status.addView(externalGate, new LinearLayout.LayoutParams(-1, ui.px(72)));
    }

    private void showAssistants() {
        LinearLayout assistants = ui.column();
        // Cards are laid out two per row in this order; with nine features the last row gets one
        // real card and an empty one.
        Feature[] order = {
            Feature.SPEED_MODE, Feature.LDW,
            Feature.SPEED, Feature.LKA,
            Feature.ELKA, Feature.AEB,
            Feature.FCW, Feature.RCW,
            Feature.HDC
        };
        for (int i = 0; i < order.length; i += 2) {
            LinearLayout row = new LinearLayout(this);
            row.setBaselineAligned(false);
            // Both cells of a row are always added with equal weight so a lone last card keeps
            // half the width instead of stretching.
            for (int column = 0; column < 2; column++) {
            LinearLayout card = ui.column();
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, -1, 1f);
            if (column == 1) cp.leftMargin = ui.px(20);
            row.addView(card, cp);
            // The empty cell stays a bare column; it gets no padding or background because
            // addFeature is what sets them.
            if (i + column < order.length) addFeature(card, order[i + column]);
            }
            assistants.addView(row, new LinearLayout.LayoutParams(-1, -2));
            ui.gap(assistants, 20);
        }
        page.addView(ui.scroll(assistants), new LinearLayout.LayoutParams(-1, -1));
    }

    /**
     * Adds a heading, one choice button per state plus a leading "Не менять" button, and a status
     * line, and records the buttons and the status line for refresh.
     */
    private void addFeature(LinearLayout card, Feature feature) {
        card.setPadding(ui.px(20), ui.px(16), ui.px(20), ui.px(16));
        card.setBackground(ui.shape(ui.segment, 16));
        TextView heading = ui.text(shortTitle(feature), 26, true, ui.text);
        heading.setMinHeight(ui.px(58));
        card.addView(heading);
        ui.gap(card, 12);

        String[] states = labels(feature);
        // One extra slot for "Не менять" at index 0; index i maps to state i - 1.
        GeelyUi.Choice[] buttons = new GeelyUi.Choice[states.length + 1];
        // Example: three states give four buttons, so two columns and two rows; two states give
        // three buttons in a single row of three; four states give five buttons, so rows of two,
        // two and one plus a spacer.
        int columns = buttons.length > 3 ? 2 : 3;
        for (int i = 0; i < buttons.length; i += columns) {
            LinearLayout row = new LinearLayout(this);
            row.setBaselineAligned(false);
            for (int column = 0; column < columns; column++) {
                int index = i + column;
                LinearLayout.LayoutParams params =
                        new LinearLayout.LayoutParams(0, -1, 1f);
                if (column > 0) params.leftMargin = ui.px(10);
                if (index >= buttons.length)
                    row.addView(new View(this), params); // keep real states equally wide
                else {
                    // -1 marks "no preset"; refresh reads a stored negative value as the standard
                    // setting and selects button 0.
                    int state = index == 0 ? -1 : feature.values[index - 1];
                    String label = index == 0 ? "Не менять" : states[index - 1];
                    GeelyUi.Choice button = ui.new Choice(label,
                            feature.title + ": " + (index == 0 ? label : feature.labels[index - 1]));
                    button.cardStyle();
                    button.setOnClickListener(view -> {
                        // The preference key is "config." plus the feature's string form; refresh
                        // reads the same key, so both must stay in step.
                        preferences.set("config." + feature, state);
                        // Every choice restarts the service so the new preset can be applied
                        // without waiting for the next start.
                        StartupService.start(this, true);
                        refresh();
                    });
                    row.addView(button, params);
                    buttons[index] = button;
                }
            }
            card.addView(row, new LinearLayout.LayoutParams(-1, -2));
            // Gaps go only between rows, not after the last one.
            if (i + columns < buttons.length) ui.gap(card, 10);
        }
        choices.put(feature, buttons);
        TextView result = ui.text("", 20, false, ui.secondary);
        result.setMinHeight(ui.px(32)); result.setPadding(0, ui.px(12), 0, 0);
        card.addView(result);
        results.put(feature, result);
    }

    /**
     * Headings for the cards; features without a case fall back to feature.title.
     */
    private String shortTitle(Feature feature) {
        switch (feature) {
            case SPEED: return "Напоминание об изменении ограничения скорости";
            case SPEED_MODE: return "Предупреждение о превышении скорости";
            case LKA: return "LKA · удержание в полосе";
            case LDW: return "LDW · предупреждение о выезде из полосы";
            case ELKA: return "ELKA · экстренное удержание";
            case AEB: return "AEB · экстренное торможение";
            case FCW: return "FCW · столкновение спереди";
            case RCW: return "RCW · наезд сзади";
            case HDC: return "HDC · помощь на спуске";
            case MIRROR_TILT: return "Наклон при заднем ходе";
            case MIRROR_FOLD: return "Складывание при запирании";
            default: return feature.title;
        }
    }

    /**
     * Only these three features get display labels different from feature.labels; the count of
     * labels returned decides how many buttons addFeature creates.
     */
    private String[] labels(Feature feature) {
        if (feature == Feature.SPEED_MODE)
            return new String[] { "Без сигнала", "Индикатор", "Индикатор + звук" };
        if (feature == Feature.LDW)
            return new String[] { "Без сигнала", "Звук", "Вибрация" };
        if (feature == Feature.MIRROR_TILT)
            return new String[] { "Выкл", "Водитель", "Пассажир", "Оба" };
        return feature.labels;
    }

    /**
     * Builds the shade page: a position column with slider and move button, and a memory column
     * with the remember toggle, the saved value and status texts.
     */
    private void showShade() {
        LinearLayout row = new LinearLayout(this);
        LinearLayout positionColumn = ui.column();
        positionColumn.setPadding(0, ui.px(24), ui.px(40), ui.px(24));
        row.addView(ui.scroll(positionColumn), new LinearLayout.LayoutParams(0, -1, 1f));
        View divider = new View(this);
        divider.setBackgroundColor(ui.divider);
        row.addView(divider, new LinearLayout.LayoutParams(
                Math.max(1, ui.px(1)), -1));
        LinearLayout memoryColumn = ui.column();
        memoryColumn.setPadding(ui.px(40), ui.px(24), 0, ui.px(24));
        row.addView(ui.scroll(memoryColumn), new LinearLayout.LayoutParams(0, -1, 1f));
        page.addView(row);

        positionColumn.addView(ui.text("Выбранное положение",
                28, true, ui.text));
        ui.gap(positionColumn, 16);
        // Reads the last slider choice and falls back to the saved position, then to 0, when no
        // selection has been stored yet.
        long migratedSelection = preferences.number("shade.selection",
                preferences.number("shade.saved", 0L));
        // Stored values outside 0–100 are treated as 0 before being passed through
        // Contracts.shadeSelection, whose result is what the page shows and sends.
        selectedShade = Contracts.shadeSelection(migratedSelection >= 0
                && migratedSelection <= 100 ? (int) migratedSelection : 0);
        shadePercent = ui.text("", 72, true, ui.text);
        positionColumn.addView(shadePercent);
        ui.gap(positionColumn, 12);
        SeekBar slider = ui.shadeSlider();
        slider.setContentDescription("Процент открытия шторки");
        slider.setProgress(selectedShade);
        // The state description makes accessibility services read the chosen percentage rather
        // than the raw slider progress.
        slider.setStateDescription(selectedShade + "%");
        positionColumn.addView(slider, new LinearLayout.LayoutParams(-1, ui.px(72)));
        LinearLayout bounds = new LinearLayout(this);
        bounds.addView(ui.text("0% · закрыта", 23, false, ui.secondary),
                new LinearLayout.LayoutParams(0, -2, 1f));
        TextView fullOpen = ui.text("100% · открыта", 23, false, ui.secondary);
        fullOpen.setGravity(Gravity.END);
        bounds.addView(fullOpen, new LinearLayout.LayoutParams(0, -2, 1f));
        positionColumn.addView(bounds);
        ui.gap(positionColumn, 24);
        // Text is set by updateShadeSelection, which runs once the slider listener is in place.
        shadeGo = ui.button("");
        shadeGo.setContentDescription("Применить положение шторки");
        shadeGo.setOnClickListener(v -> {
            // Sends the current selection; refresh then disables the button while
            // StartupService.shadeBusy is true.
            StartupService.moveShade(this, selectedShade);
            refresh();
        });
        positionColumn.addView(shadeGo, new LinearLayout.LayoutParams(-1, ui.px(72)));
        ui.gap(positionColumn, 16);
        shadeControlStatus = ui.text("", 25, true, ui.text);
        positionColumn.addView(shadeControlStatus);
        ui.gap(positionColumn, 16);
        positionColumn.addView(ui.text(
                "Управление доступно при включённом зажигании.", 24, false, ui.secondary));
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Skips the programmatic setProgress made in onStopTrackingTouch, so only finger
                // moves change the selection.
                if (!fromUser) return;
                selectedShade = Contracts.shadeSelection(progress);
                // The selection is stored on every move, so reopening the page restores it even if
                // the move was never sent.
                preferences.set("shade.selection", selectedShade);
                seekBar.setStateDescription(selectedShade + "%");
                updateShadeSelection();
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Snap the slider to the allowed position that was selected.
                seekBar.setProgress(selectedShade);
            }
        });
        updateShadeSelection();

        LinearLayout toggleRow = new LinearLayout(this);
        toggleRow.setGravity(Gravity.CENTER_VERTICAL);
        toggleRow.addView(ui.text("Запоминать положение",
                        32, true, ui.text),
                new LinearLayout.LayoutParams(0, -2, 1f));
        // Initial state comes from preferences.config().shade; the listener writes
        // "shade.enabled", and refresh resets the toggle from config() on every pass.
        remember = ui.new Toggle("Запоминать и восстанавливать",
                preferences.config().shade);
        toggleRow.addView(remember);
        memoryColumn.addView(toggleRow);
        remember.setOnCheckedChangeListener((button, checked) -> {
            if (updating) return;
            preferences.set("shade.enabled", checked);
            // Started with false here, unlike the assistant and master toggles, which pass true.
            StartupService.start(this, false);
            refresh();
        });
        ui.gap(memoryColumn, 16);
        memoryColumn.addView(ui.text("После запуска автомобиля шторка вернётся в сохранённое положение.",
                26, false, ui.secondary));
        ui.divider(memoryColumn);
        LinearLayout memoryRow = new LinearLayout(this);
        memoryRow.setGravity(Gravity.CENTER_VERTICAL);
        memoryRow.addView(ui.text("Сохранённое положение", 25, false, ui.secondary),
                new LinearLayout.LayoutParams(0, -2, 1f));
        shadeMemory = ui.text("", 44, true, ui.text);
        memoryRow.addView(shadeMemory);
        memoryColumn.addView(memoryRow);
        shadeStatus = ui.text("", 23, false, ui.secondary);
        ui.gap(memoryColumn, 12);
        memoryColumn.addView(shadeStatus);
        ui.gap(memoryColumn, 16);
        shadeHint = ui.text("", 23, false, ui.secondary);
        memoryColumn.addView(shadeHint);
        ImageView car = new ImageView(this);
        car.setImageResource(R.drawable.icon_car_model_for_sunroof);
        car.setScaleType(ImageView.ScaleType.FIT_CENTER);
        car.setContentDescription("Панорама Geely · иллюстрация");
        memoryColumn.addView(car, new LinearLayout.LayoutParams(-1, ui.px(210)));
        memoryColumn.addView(ui.text("Положение запоминается после остановки шторки.", 23, false, ui.secondary));
    }

    /**
     * Example: 0 gives "Закрыть шторку", 100 gives "Открыть полностью", and 48 gives "Открыть на
     * 48%".
     */
    private void updateShadeSelection() {
        shadePercent.setText(selectedShade + "%");
        shadeGo.setText(selectedShade == 0 ? "Закрыть шторку"
                : selectedShade == 100 ? "Открыть полностью"
                : "Открыть на " + selectedShade + "%");
    }

    /**
     * Reads preferences and controller states and copies them into whatever widgets the current
     * page created; each page section is guarded by a null check on one of its fields.
     */
    private void refresh() {
        VoiceApps voiceApps = VoiceApps.read(this);
        morePage.refresh(voiceApps);
        // The two early returns happen before updating is set; showPage finishes by calling
        // refresh again, and on page 0 neither check fires, so the redraw does not loop.
        if (activePage == 8 && !voiceApps.any()) { showPage(0); return; }
        if (voicePage != null) voicePage.refresh(voiceApps);
        CarPlayController.State carPlayState = carPlay.state();
        // The CarPlay entry is dimmed and disabled when CarPlay is not available on this head unit.
        carPlayMenu.setEnabled(carPlayState.visible());
        carPlayMenu.setAlpha(carPlayState.visible() ? 1f : 0.4f);
        carPlayMenu.setContentDescription(carPlayState.visible() ? "CarPlay"
                : "CarPlay недоступен на этом ГУ");
        if ((activePage == 2 || activePage == 5) && !carPlayState.visible()) { showPage(0); return; }
        // Everything from here to the end writes widget state that listeners would otherwise treat
        // as user input.
        updating = true;
        boolean on = preferences.enabled();
        enabled.setChecked(on);
        if (climatePage != null) climatePage.refresh();
        if (dvrPage != null) dvrPage.refresh();
        if (notchPage != null) notchPage.refresh();
        if (phonesPage != null) phonesPage.refresh();
        // callStatus is the raw text; the sidebar line shows it through UserStatus.vehicle, and
        // the dialog opened by tapping shows it unchanged.
        String callStatus = on ? preferences.get("status.service", "Ожидание подключения")
                : "Автозапуск выключен";
        serviceStatus.setText(UserStatus.vehicle(callStatus));
        serviceStatus.setContentDescription("Состояние автозапуска: " + UserStatus.vehicle(callStatus));
        // The click listener is replaced on each pass so the dialog always shows the status read
        // in the latest refresh.
        serviceStatus.setOnClickListener(view -> new GeelyDialog.Builder(this)
                .setTitle("Состояние автозапуска").setMessage(callStatus)
                .setPositiveButton("Закрыть", null).show());
        // With the master toggle off the apply button is disabled and dimmed.
        apply.setEnabled(on); apply.setAlpha(on ? 1f : 0.4f);
        if (carPlayEnabled != null) {
            carPlayEnabled.setChecked(carPlayState.enabled);
            // The toggle stays usable while CarPlay auto-connect is on even if it can no longer be
            // enabled, so the user can always turn it off.
            carPlayEnabled.setEnabled(carPlayState.canEnable() || carPlayState.enabled);
            carPlayEnabled.setAlpha(carPlayEnabled.isEnabled() ? 1f : 0.4f);
            carPlayOpen.setEnabled(carPlayState.installed);
            carPlayOpen.setAlpha(carPlayState.installed ? 1f : 0.4f);
            carPlayRetry.setEnabled(carPlayState.enabled && carPlayState.canEnable());
            carPlayRetry.setAlpha(carPlayState.enabled && carPlayState.canEnable() ? 1f : 0.4f);
            // Checks run in this order: separate gate installed, stock CarPlay missing,
            // auto-connect off, then the controller's own status. A failed restoration skips the
            // "off" message so its status stays visible.
            carPlayStatus.setText(carPlayState.external
                    ? "Установлен отдельный CarPlay Gate"
                    : !carPlayState.installed
                    ? "Штатный CarPlay не найден"
                    : !carPlayState.enabled && !carPlayState.restorationFailed
                    ? "Автоподключение выключено"
                    : carPlayState.status);
            carPlayHint.setText(carPlayState.external
                    ? "Для автоподключения из Старт удалите отдельный CarPlay Gate: их одновременная работа вызывает конфликт."
                    : !carPlayState.installed
                    ? "Для этой функции нужен штатный CarPlay в прошивке ГУ."
                    : "Текущее соединение с телефоном сохраняется.");
            externalGate.setVisibility(carPlayState.external ? View.VISIBLE : View.GONE);
        }
        if (shadeGo != null) {
            boolean shadeBusy = StartupService.shadeBusy();
            shadeGo.setEnabled(!shadeBusy); shadeGo.setAlpha(shadeBusy ? .4f : 1f);
            // A manual move that was sent but is no longer running is reported as interrupted.
            String manualPhase = preferences.get("shade.manual.phase", "");
            String manualStatus = !shadeBusy
                    && (manualPhase.equals("sent") || manualPhase.equals("queued"))
                    ? "Проверка положения прервана · при необходимости повторите команду"
                    : preferences.get("shade.manual.status", "");
            // A confirmed move gets a "last command" prefix; visibility below depends on the
            // unprefixed text, so an empty status hides the line even when confirmed.
            shadeControlStatus.setText(!shadeBusy && manualPhase.equals("confirmed")
                    ? "Последняя команда · " + manualStatus : manualStatus);
            shadeControlStatus.setVisibility(manualStatus.isEmpty() ? View.GONE : View.VISIBLE);
        }
        if (remember != null) {
            boolean memoryOn = preferences.config().shade;
            remember.setChecked(memoryOn);
            // -1 means no position has been saved: the value shows a dash and the "not remembered
            // yet" status is made visible.
            long stored = preferences.number("shade.saved", -1L);
            shadeMemory.setText(stored < 0 ? "—" : stored + "%");
            shadeStatus.setText("Позиция ещё не запомнена");
            shadeStatus.setVisibility(stored < 0 ? View.VISIBLE : View.GONE);
            // The hint checks the master toggle first, then the remember setting, and only then
            // shows the service's "status.shade" text.
            shadeHint.setText(!on
                    ? "Включите «Ассистенты и шторка» слева, чтобы работала память положения."
                    : !memoryOn ? "Запоминание выключено"
                    : preferences.get("status.shade", "Ожидание первого чтения"));
        }
        if (mirrorTestStatus != null) {
            boolean busy = StartupService.mirrorBusy();
            TextView[] mirrorButtons = { mirrorAdjustDriverBtn, mirrorAdjustPassengerBtn };
            for (TextView mb : mirrorButtons) { mb.setEnabled(!busy); mb.setAlpha(busy ? .4f : 1f); }
            String mphase = preferences.get("mirror.test.phase", "");
            String mstatus = preferences.get("mirror.test.status", "");
            // A finished test gets the "last command" prefix; an empty status hides the line.
            mirrorTestStatus.setText(mphase.equals("done") ? "Последняя команда · " + mstatus : mstatus);
            mirrorTestStatus.setVisibility(mstatus.isEmpty() ? View.GONE : View.VISIBLE);
            String gear = preferences.get("sensor.gear", "");
            mirrorGear.setText(gear.isEmpty() ? "—" : gear);
            // An empty gear means no reading has been stored yet, which the hint ties to the
            // master toggle being off.
            mirrorGearHint.setText(gear.isEmpty()
                    ? "Передача появится при включённом автозапуске"
                    : gear.equals("R") ? "Задняя передача включена · зеркала должны опуститься"
                    : "Включите R для проверки опускания");
        }
        for (Map.Entry<Feature, GeelyUi.Choice[]> entry : choices.entrySet()) {
            Feature feature = entry.getKey();
            // A missing preset reads as -1. feature.index maps the stored value to a position in
            // feature.values, and the +1 shifts it past the "Не менять" button at index 0.
            int configured = (int) preferences.number("config." + feature, -1L);
            int selected = feature.index(configured) + 1;
            for (int i = 0; i < entry.getValue().length; i++) entry.getValue()[i].select(i == selected);
            String applied = preferences.get("done." + feature, "");
            // Example: with preset 1, master on, "plan." also 1 and "done." holding "Подтверждено:
            // X", the line reads "Последнее применение: X". If the plan differs from the preset,
            // the line waits for readiness instead.
            String localizedFeatureStatus = configured < 0 ? "Штатные настройки"
                    : !on ? "Предустановка сохранена"
                    : configured != preferences.number("plan." + feature, -1L)
                    ? "Ожидание готовности настройки"
                    : !applied.isEmpty() ? "Последнее применение: "
                    + applied.replace("Подтверждено: ", "")
                    : preferences.get("result." + feature, "Ожидание запуска");
            // An empty stored result is replaced by the generic "waiting for apply" text, so the
            // line never goes blank.
            results.get(feature).setText(localizedFeatureStatus.isEmpty()
                    ? "Ожидание применения" : localizedFeatureStatus);
        }
        updating = false;
    }

    /**
     * Shows the controller's detail text, the stored vehicle subtype or "не определён" when it is
     * null, and a note about the temporary change only when the state is gated.
     */
    private void showCarPlayDetails() {
        CarPlayController.State state = carPlay.state();
        new GeelyDialog.Builder(this)
                .setTitle("Сведения о подключении")
                .setMessage(state.detail + "\n\nИсходный subtype автомобиля: "
                        + (state.stock == null ? "не определён" : state.stock)
                        + (state.gated ? "\n\nДля подключения Старт временно меняет этот параметр, затем восстанавливает его. При неудаче восстановление выполняется по таймауту."
                        : ""))
                .setPositiveButton("Закрыть", null).show();
    }

    // Modal help dialog describing the startup settings.
    private void showHelp() {
        // A plain Dialog without a title, so the rounded body background set below forms the whole
        // visible box.
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout body = ui.column();
        body.setPadding(ui.px(40), ui.px(32), ui.px(40), ui.px(32));
        body.setBackground(ui.shape(ui.color(R.color.geely_dialog), 32));
        body.addView(ui.text("Настройки при запуске", 36, true, ui.text));
        ui.gap(body, 24);
        body.addView(ui.text("Переключатель «Ассистенты и шторка» включает их автоматическое применение. Остальные функции включаются в своих разделах.\n\nВыберите состояния ассистентов. «Не менять» сохраняет штатное поведение. Настройки применяются при запуске Старт и после изменения выбора, когда включено зажигание и автомобиль готов. «Применить сейчас» повторяет только настройки ассистентов.\n\nДля шторки включите «Запоминать положение». При первом запуске сохраняется текущее положение. Если восстановление не подтверждено, прежняя память сохраняется. Доступные позиции: 0% и 12–100% с шагом 4%.", 28, false, ui.secondary));
        ui.gap(body, 24);
        TextView close = ui.button("Понятно"); close.setOnClickListener(view -> dialog.dismiss());
        body.addView(close);
        dialog.setContentView(ui.scroll(body));
        Window window = dialog.getWindow();
        if (window != null) {
            // The transparent window background lets the rounded body corners show; the dim keeps
            // the page behind visible at 40% darkening.
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(.4f);
        }
        dialog.show();
        // The size is capped by the screen minus a margin on each axis. Example: on a
        // 1920-pixel-wide screen the width is the smaller of px(920) and 1920 minus px(48).
        if (window != null) window.setLayout(
                Math.min(ui.px(920), getResources().getDisplayMetrics().widthPixels - ui.px(48)),
                Math.min(ui.px(610), getResources().getDisplayMetrics().heightPixels - ui.px(32)));
    }

    private void observeVoicePackages() {
        if (voicePackagesObserved) return;
        // Listens for both installs and removals; the package data scheme is needed for these
        // broadcasts to match the filter.
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        registerReceiver(voicePackagesChanged, filter);
        voicePackagesObserved = true;
    }

    private void stopObservingVoicePackages() {
        if (!voicePackagesObserved) return;
        unregisterReceiver(voicePackagesChanged);
        voicePackagesObserved = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The DVR is armed only when automatic recording is enabled.
        if (new DvrSettings(this).automatic()) DvrService.arm(this);
        // Registered only while resumed and removed in onPause, so voice package changes redraw
        // the screen only while it is in the foreground.
        observeVoicePackages();
        // resumed is set after refresh; any showPage called before that line keeps the device
        // settings controller inactive, and the call below activates it.
        refresh(); StartupService.start(this, true); resumed = true;
        // Starts the polling loop at once; onPause removes it, which is the only thing that stops
        // it because it reposts itself.
        handler.post(update); carPlay.resume();
        deviceSettings.active(activePage == 11);
        // Page 3 is the device settings page, so its passenger display data is reloaded on every
        // return to the foreground.
        if (activePage == 3) passengerDisplay.refresh();
    }

    @Override
    public void onPause() { stopObservingVoicePackages(); resumed = false; deviceSettings.active(false); carPlay.pause(); handler.removeCallbacks(update); super.onPause(); }
    @Override
    public void onDestroy() { uninstallFlow.onActivityDestroyed(); if (dvrPage != null) dvrPage.close(); stopObservingVoicePackages(); if (connectionsPage != null) connectionsPage.close(); deviceSettings.close(); passengerDisplay.close(); carPlay.close(); super.onDestroy(); }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        // Only the first result is checked for each request. The DVR and connections pages get
        // results only when they are the current page; the CarPlay controller always gets its
        // result.
        if (code == DvrPage.CAMERA_PERMISSION && dvrPage != null)
            dvrPage.permissionResult(results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED);
        if (code == CarPlayController.BLUETOOTH_PERMISSION)
            carPlay.permissionResult(results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED);
        if (code == ConnectionsPage.WIFI_PERMISSION && connectionsPage != null)
            connectionsPage.permissionResult(results.length > 0
                    && results[0] == PackageManager.PERMISSION_GRANTED);
    }

    @Override
    protected void onActivityResult(int code, int result, Intent data) {
        // The uninstall flow sees every result, before the DVR check below.
        super.onActivityResult(code, result, data); uninstallFlow.onActivityResult(code, result);
        if (code == DvrPage.DIRECTORY) {
            // The activity may have been recreated while the directory picker was open.
            if (dvrPage == null) showPage(9);
            if (dvrPage != null) dvrPage.directoryResult(result, data);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        // The page number saved here is what onCreate prefers over the intent extra when the
        // activity is recreated.
        out.putInt("page", activePage); uninstallFlow.save(out);
        super.onSaveInstanceState(out);
    }
}
