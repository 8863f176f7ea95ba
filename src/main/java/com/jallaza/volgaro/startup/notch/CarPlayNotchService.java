/*
 * Accessibility service that shows a small black bar at the top centre of the screen while the
 * active application window belongs to the package in CARPLAY, with fuel and/or Wi-Fi text chosen
 * through NotchPreferences. On the main thread, a one-second watch loop, accessibility events and
 * preference changes all go through updateVisibility, which adds or removes the overlay only when
 * the wanted state changes. A worker thread owns the OemFuelPort, reads it every three seconds and
 * posts the text back to the main thread. The generation counter, raised on every visibility or
 * settings change, lets stale reads and posted updates see that they are out of date and stop.
 */
package com.jallaza.volgaro.startup.notch;

import android.accessibilityservice.AccessibilityService;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;
import android.widget.TextView;

public final class CarPlayNotchService extends AccessibilityService {
    private static final String CARPLAY = "com.desaysv.vehicle.carplayapp";
    /**
     * Static so other code can ask connected() without a service instance; set on connect, cleared
     * on unbind and destroy.
     */
    private static volatile boolean connected;
    private final Handler main = new Handler(Looper.getMainLooper());
    private WindowManager windows;
    private HandlerThread thread;
    private Handler worker;
    /**
     * Created, read and closed only by tasks run on the worker thread.
     */
    private OemFuelPort fuel;
    private TextView notch;
    private SharedPreferences preferences;
    /**
     * Used until the stored preferences are read in onServiceConnected.
     */
    private volatile NotchConfig config = new NotchConfig(true, true, true);
    private volatile boolean visible;
    private volatile int generation;
    private volatile boolean destroyed;

    public static boolean connected() { return connected; }

    @Override protected void onServiceConnected() {
        connected = true;
        // A non-null thread means setup already ran, so a repeated connect only sets the flag
        // again.
        if (thread != null) return;
        windows = getSystemService(WindowManager.class);
        thread = new HandlerThread("CarPlayNotchFuel");
        thread.start();
        worker = new Handler(thread.getLooper());
        preferences = NotchPreferences.store(this);
        config = NotchPreferences.read(preferences);
        preferences.registerOnSharedPreferenceChangeListener(settingsChanged);
        main.post(watch);
    }

    private final SharedPreferences.OnSharedPreferenceChangeListener settingsChanged =
            (prefs, key) -> reloadSettings(prefs);

    /**
     * Forcing visible to false and hiding makes the following updateVisibility rebuild the bar
     * with the new width and text instead of seeing no change; the read loop is dropped and the
     * port closed in case fuel was turned off.
     */
    private void reloadSettings(SharedPreferences prefs) {
        if (destroyed || worker == null) return;
        config = NotchPreferences.read(prefs);
        visible = false;
        generation++;
        hide();
        worker.removeCallbacks(read);
        worker.post(this::closeFuel);
        updateVisibility();
    }

    @Override public void onAccessibilityEvent(AccessibilityEvent event) {
        if (worker != null && !destroyed) updateVisibility();
    }

    /**
     * Only the first active application window is checked; a screen that is off, a locked keyguard
     * or a null root all count as not showing.
     */
    private boolean carPlayVisible() {
        PowerManager power = getSystemService(PowerManager.class);
        KeyguardManager keys = getSystemService(KeyguardManager.class);
        if (power == null || !power.isInteractive() || (keys != null && keys.isKeyguardLocked()))
            return false;
        for (AccessibilityWindowInfo window : getWindows()) {
            try {
                if (!window.isActive()
                        || window.getType() != AccessibilityWindowInfo.TYPE_APPLICATION) continue;
                AccessibilityNodeInfo root = window.getRoot();
                if (root == null) return false;
                try {
                    CharSequence packageName = root.getPackageName();
                    return CARPLAY.contentEquals(packageName == null ? "" : packageName);
                } finally {
                    // The finally blocks recycle the node and window even when the loop returns
                    // early.
                    root.recycle();
                }
            } finally {
                window.recycle();
            }
        }
        return false;
    }

    private void updateVisibility() {
        boolean activeWindow;
        // Any failure from system services or window queries is treated as hidden.
        try { activeWindow = config.visible() && carPlayVisible(); }
        catch (RuntimeException ignored) { activeWindow = false; }
        // Frequent calls from watch and events cost nothing unless the state changes.
        if (activeWindow == visible) return;
        visible = activeWindow;
        generation++;
        if (activeWindow) {
            notch = new TextView(this);
            notch.setTextColor(Color.WHITE);
            notch.setTextSize(16);
            notch.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            notch.setGravity(Gravity.CENTER);
            notch.setSingleLine(true);
            notch.setText(config.label("Топливо: — л", "Wi-Fi: —"));
            GradientDrawable background = new GradientDrawable();
            background.setColor(Color.BLACK);
            float radius = dp(18);
            // Radii come in top-left, top-right, bottom-right, bottom-left pairs, so only the
            // bottom corners are rounded.
            background.setCornerRadii(new float[] {0, 0, 0, 0, radius, radius, radius, radius});
            notch.setBackground(background);
            // Capped at the screen width; 340 dp at density 2.0 is 680 px.
            int width = Math.min(dp(config.widthDp()), getResources().getDisplayMetrics().widthPixels);
            // The flags let touches pass through and keep focus away from the bar, and the cutout
            // mode allows it to sit in the display cutout area.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, dp(42),
                    WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            params.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            params.setFitInsetsTypes(0);
            // On failure the state stays not visible, so the next watch tick tries again.
            try { windows.addView(notch, params); } catch (RuntimeException failed) {
                Log.w("CarPlayNotch", "Overlay unavailable", failed);
                notch = null; visible = false; return;
            }
            // Removing first keeps at most one read loop queued.
            worker.removeCallbacks(read);
            worker.post(read);
        } else {
            hide();
            worker.removeCallbacks(read);
            worker.post(this::closeFuel);
        }
    }

    /**
     * Reports connected only when the supplicant state is COMPLETED; any exception gives the
     * unknown dash.
     */
    private String wifiLabel() {
        try {
            WifiManager manager = getApplicationContext().getSystemService(WifiManager.class);
            if (manager == null) return "Wi-Fi: —";
            int state = manager.getWifiState();
            if (state == WifiManager.WIFI_STATE_DISABLED) return "Wi-Fi выкл.";
            if (state != WifiManager.WIFI_STATE_ENABLED) return "Wi-Fi: —";
            WifiInfo info = manager.getConnectionInfo();
            return info != null && info.getSupplicantState() == SupplicantState.COMPLETED
                    ? "Wi-Fi подключён" : "Wi-Fi нет сети";
        } catch (RuntimeException ignored) {
            return "Wi-Fi: —";
        }
    }

    /**
     * Runs on the main thread and reschedules itself every second; onDestroy ends it by clearing
     * the main queue.
     */
    private final Runnable watch = new Runnable() {
            @Override public void run() {
                if (destroyed) return;
                updateVisibility();
                main.postDelayed(this, 1_000);
            }
        };

    /**
     * Snapshots generation and config so one pass uses consistent settings; the port opens lazily,
     * and any failure, including a LinkageError, closes it so the next pass reopens it.
     */
    private final Runnable read = new Runnable() {
            @Override public void run() {
                if (!visible || destroyed) return;
                int activeGeneration = generation;
                NotchConfig current = config;
                String label = "Топливо: — л";
                if (current.fuel) {
                    try {
                        if (fuel == null) {
                            fuel = new OemFuelPort(CarPlayNotchService.this);
                            fuel.open();
                        }
                        Float[] values = fuel.read();
                        // The three values go in as level, percentage and capacity.
                        label = FuelReading.from(values[0], values[1], values[2]).label();
                    } catch (Exception | LinkageError failed) {
                        Log.w("RenlenorFuel", "Не удалось прочитать топливо для панели", failed);
                        closeFuel();
                    }
                } else {
                    closeFuel();
                }
                String displayed = current.label(label, current.wifi ? wifiLabel() : "");
                // The view is only touched on the main thread, and the generation check drops text
                // from a pass that began before a hide or settings change.
                main.post(() -> {
                    if (!destroyed && visible && generation == activeGeneration
                            && notch != null) notch.setText(displayed);
                });
                // Only the current generation reschedules; a newer updateVisibility has already
                // posted its own read.
                if (visible && !destroyed && generation == activeGeneration)
                    worker.postDelayed(this, 3_000);
            }
        };

    /**
     * Converts dp to pixels using the display density, rounded to the nearest pixel.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
    private void hide() { if (notch != null) { windows.removeView(notch); notch = null; } }
    private void closeFuel() { if (fuel != null) { fuel.close(); fuel = null; } }
    /**
     * Hides the bar at once and closes the port on the worker.
     */
    @Override public void onInterrupt() { visible = false; generation++; hide();
        if (worker != null) { worker.removeCallbacks(read); worker.post(this::closeFuel); } }
    @Override public boolean onUnbind(Intent intent) { connected = false; return super.onUnbind(intent); }
    @Override public void onDestroy() {
        connected = false;
        destroyed = true;
        visible = false;
        generation++;
        if (preferences != null)
            preferences.unregisterOnSharedPreferenceChangeListener(settingsChanged);
        // Clears the watch loop and any pending text updates.
        main.removeCallbacksAndMessages(null);
        hide();
        if (worker != null) worker.removeCallbacksAndMessages(null);
        // Closing runs on the worker after its queue is cleared, so the port is closed on the
        // thread that uses it; quitSafely lets this last task finish.
        if (worker != null) worker.post(() -> { closeFuel(); thread.quitSafely(); });
        super.onDestroy();
    }
}
