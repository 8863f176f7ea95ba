/*
 * Plays one to four recorded camera clips from content URIs, either one selected camera or all of
 * them in a grid, kept on a shared timeline. Views are built on the main thread, while every
 * MediaPlayer call and the shared playback state (tracks, ready, seeking, generation) live on a
 * dedicated handler thread; results return through volatile snapshot fields that render reads.
 * rebuild lays out the surfaces under a new generation token, each created surface then tries to
 * open players, and players open only once all surfaces exist. prepared waits for every track,
 * takes the shortest duration and seeks all players to the saved position; seekComplete starts
 * them together once every seek is done. A half-second poll tracks the position and reseeks when
 * cameras drift apart.
 */
package com.jallaza.volgaro.startup;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

public final class DvrPlayerActivity extends Activity {
    /**
     * Main-thread handler used for render, fit, the storage timeout and the rebuild that follows a
     * destroyed surface.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Serializes all MediaPlayer work; it is started in onCreate before anything is posted and
     * quit in onDestroy after the players are released.
     */
    private final HandlerThread playbackThread = new HandlerThread("DvrPlayback");
    private Handler playback;
    private GeelyUi ui;
    private LinearLayout videos;
    /**
     * One choice per camera in index order, so rebuild can look one up by camera index.
     */
    private final List<GeelyUi.Choice> cameraChoices = new ArrayList<>();
    /**
     * Created only when there is more than one camera, so it stays null otherwise and rebuild
     * checks for that.
     */
    private GeelyUi.Choice all;
    private TextView play;
    private SeekBar timeline;
    private TextView time, status;
    private String[] ids;
    private String[] sources;
    private final List<Track> tracks = new ArrayList<>();
    /**
     * Token of the track set installed on the playback thread; callbacks from tracks with another
     * token are dropped by current().
     */
    private int generation;
    /**
     * Main-thread counter raised by each rebuild; it becomes the token of that build's tracks and
     * is copied into generation once those tracks are installed.
     */
    private int viewGeneration;
    /**
     * Cancellation signal of the latest rebuild; a newer rebuild, onStop and onDestroy cancel it
     * so a pending open is abandoned.
     */
    private volatile CancellationSignal opening;
    private volatile int durationMs;
    /**
     * queuedSeek holds the last seek requested while another seek was running, or -1 for none.
     */
    private int selectedCamera, queuedSeek = -1;
    private boolean allCameras;
    private boolean ready, seeking, dragging;
    /**
     * True on a fresh launch so playback starts by itself after the first seek; false after a
     * restore or a stop, so playback stays paused.
     */
    private boolean playRequested = true;
    private volatile boolean visible;
    private volatile boolean destroyed;
    /**
     * Elapsed-realtime moment of the last drift check, used to space checks at least 2 seconds
     * apart.
     */
    private long lastCorrection;
    /**
     * Written on the playback thread and read on the main thread by render, onSaveInstanceState
     * and the check accessors, hence volatile.
     */
    private volatile int positionMs;
    private volatile int decoderCount;
    private volatile boolean readySnapshot;
    private volatile boolean playingSnapshot;
    private volatile String errorSnapshot = "";
    private final Runnable poll = this::pollPlayback;
    /**
     * Armed for 15 seconds after the players open and after each seek; if by then the players are
     * still not ready or a seek has not finished, playback fails with a message. seekComplete and
     * closePlayers disarm it.
     */
    private final Runnable operationTimeout = () -> {
        if (visible && !tracks.isEmpty() && (!ready || seeking)) {
            fail("Видео не отвечает. Попробуйте открыть одну камеру или подключить носитель заново.", "Playback operation timeout");
        }
    };

    /**
     * Passes copies of both arrays, so later changes by the caller do not reach the extras; ids[i]
     * is the label for the clip at sources[i].
     */
    public static Intent intent(Context context, String title, String[] ids, String[] sources) {
        return new Intent(context, DvrPlayerActivity.class).putExtra("title", title)
                .putExtra("cameraIds", ids.clone()).putExtra("uris", sources.clone());
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        ids = getIntent().getStringArrayExtra("cameraIds");
        sources = getIntent().getStringArrayExtra("uris");
        ui = new GeelyUi(this);
        playbackThread.start();
        playback = new Handler(playbackThread.getLooper());
        if (saved != null) {
            positionMs = saved.getInt("position");
            selectedCamera = saved.getInt("camera");
            allCameras = saved.getBoolean("all");
            playRequested = false;
        }
        // In night mode the system bars keep light icons (flag 0); otherwise dark icons are
        // requested for the light background.
        boolean night = (getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        getWindow().getDecorView().setSystemUiVisibility(night ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        LinearLayout root = ui.column();
        root.setBackgroundColor(ui.background);
        root.setPadding(ui.px(24), ui.px(16), ui.px(24), ui.px(16));
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = ui.button("Назад");
        back.setOnClickListener(view -> finish());
        header.addView(back, new LinearLayout.LayoutParams(ui.px(150), ui.px(64)));
        TextView title = ui.text(getIntent().getStringExtra("title") == null ? "Запись DVR"
                : getIntent().getStringExtra("title"), 30, true, ui.text);
        title.setMaxLines(1);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setPadding(ui.px(24), 0, 0, 0);
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(header);
        status = ui.text("Подготовка записи…", 22, false, ui.secondary);
        ui.gap(root, 8);
        root.addView(status);
        videos = ui.column();
        ui.gap(root, 8);
        root.addView(videos, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout choices = new LinearLayout(this);
        choices.setBaselineAligned(false);
        ui.gap(root, 10);
        root.addView(choices);
        if (validInput()) {
            // Keeps a restored camera index inside 0..ids.length-1.
            selectedCamera = Math.max(0, Math.min(selectedCamera, ids.length - 1));
            for (int i = 0; i < ids.length; i++) {
                // Copied into a final local so each click listener keeps its own camera index.
                int index = i;
                GeelyUi.Choice checker = ui.new Choice("Камера " + ids[i],
                        "Показать только камеру " + ids[i]);
                checker.filledStyle();
                checker.setOnClickListener(view -> selectCamera(index));
                cameraChoices.add(checker);
                addChoice(choices, checker, i > 0);
            }
            if (ids.length > 1) {
                all = ui.new Choice("Все камеры", "Показать все камеры одновременно");
                all.filledStyle();
                all.setOnClickListener(view -> selectAll());
                addChoice(choices, all, true);
            }
        }
        LinearLayout controls = new LinearLayout(this);
        controls.setGravity(Gravity.CENTER_VERTICAL);
        ui.gap(root, 10);
        root.addView(controls);
        play = ui.button("Пауза");
        play.setOnClickListener(view -> togglePlayback());
        controls.addView(play, new LinearLayout.LayoutParams(ui.px(220), ui.px(64)));
        timeline = ui.shadeSlider();
        // The slider is scaled in thousandths of the duration, not in milliseconds.
        timeline.setMax(1000);
        controls.addView(timeline, new LinearLayout.LayoutParams(0, ui.px(64), 1));
        time = ui.text("00:00 / 00:00", 24, true, ui.text);
        time.setGravity(Gravity.CENTER);
        controls.addView(time, new LinearLayout.LayoutParams(ui.px(260), ViewGroup.LayoutParams.WRAP_CONTENT));
        timeline.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                dragging = true;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Previews the time while dragging without seeking, e.g. durationMs 90000 and
                    // progress 250 give 22500 ms, shown as "00:22 / 01:30"; the long cast prevents
                    // int overflow in the product.
                    time.setText(clock((int) ((long) durationMs * progress / 1000)) + " / " + clock(durationMs));
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                dragging = false;
                // The seek happens only on release, so a drag costs one seek instead of one per
                // step.
                seekToPosition((int) ((long) durationMs * seekBar.getProgress() / 1000));
            }
        });
        setContentView(root);
        // With bad input no camera choices were built and onStart never rebuilds, so only the
        // error text is shown.
        if (!validInput()) {
            showFailure("Не удалось открыть фрагмент. Вернитесь к списку записей.");
        }
    }

    /**
     * Choices share the row equally; every choice but the first gets a left margin.
     */
    private void addChoice(LinearLayout row, View choice, boolean gap) {
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, ui.px(60), 1);
        if (gap) {
            layout.leftMargin = ui.px(10);
        }
        row.addView(choice, layout);
    }

    private boolean validInput() {
        if (ids == null || sources == null || ids.length < 1 || ids.length > 4 || ids.length != sources.length) {
            return false;
        }
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == null || sources[i] == null || !ContentResolver.SCHEME_CONTENT.equals(Uri.parse(sources[i]).getScheme())) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Set before rebuild, since rebuild does nothing while the activity is not visible.
        visible = true;
        if (validInput()) {
            rebuild();
        }
    }

    @Override
    protected void onStop() {
        // Cleared first so that current() rejects every callback still in flight; the player
        // shutdown then runs on the playback thread after saving the position and clearing the
        // play request, so returning to the screen stays paused.
        visible = false;
        cancelOpening();
        playback.post(() -> {
            capturePosition();
            playRequested = false;
            closePlayers();
        });
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The release and quitSafely are queued behind pending playback work, so the thread stops
        // only after the players are closed.
        destroyed = true;
        cancelOpening();
        playback.post(() -> {
            closePlayers();
            playbackThread.quitSafely();
        });
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        // Saves the last published position together with the camera mode, which onCreate reads
        // back.
        state.putInt("position", positionMs);
        state.putInt("camera", selectedCamera);
        state.putBoolean("all", allCameras);
        super.onSaveInstanceState(state);
    }

    private void cancelOpening() {
        CancellationSignal current = opening;
        if (current != null) {
            current.cancel();
        }
    }

    /**
     * Ignores out-of-range indices and invalid input, and rebuilds the views for the chosen single
     * camera.
     */
    void selectCamera(int index) {
        if (!validInput() || index < 0 || index >= ids.length) {
            return;
        }
        selectedCamera = index;
        allCameras = false;
        rebuild();
    }

    void selectAll() {
        if (validInput()) {
            allCameras = true;
            rebuild();
        }
    }

    /**
     * Runs on the playback thread and is ignored until the players are ready or after an error.
     * Resuming within 100 ms of the end restarts from 0: with durationMs 60000 and positionMs
     * 59950, 59950 >= 59900, so seekAll(0) runs and seekComplete starts playback because
     * playRequested is true. If a seek is already running, seekComplete does the start.
     */
    void togglePlayback() {
        playback.post(() -> {
            if (!ready || !errorSnapshot.isEmpty()) {
                return;
            }
            playRequested = !playRequested;
            if (playRequested) {
                // Restart from the beginning when resuming near the end
                if (positionMs >= durationMs - 100) {
                    seekAll(0);
                } else if (!seeking) {
                    startTogether();
                }
            } else {
                // Pausing saves the current position so that a stop or rebuild resumes from it.
                pausePlayers();
                capturePosition();
                publish();
            }
        });
    }

    void seekToPosition(int value) {
        playback.post(() -> seekAll(value));
    }

    /**
     * These accessors read the volatile snapshots without touching the players, so any thread can
     * call them.
     */
    int decoderCountForCheck() {
        return decoderCount;
    }

    int positionForCheck() {
        return positionMs;
    }

    int durationForCheck() {
        return durationMs;
    }

    boolean readyForCheck() {
        return readySnapshot;
    }

    boolean playingForCheck() {
        return playingSnapshot;
    }

    String errorForCheck() {
        return errorSnapshot;
    }

    /**
     * Gathers each track's player position on the playback thread, -1 for unprepared tracks, and
     * invokes the callback on that thread.
     */
    void positionsForCheck(Consumer<int[]> callback) {
        playback.post(() -> {
            int[] values = new int[tracks.size()];
            for (int i = 0; i < tracks.size(); i++) {
                values[i] = tracks.get(i).prepared ? tracks.get(i).player.getCurrentPosition() : -1;
            }
            callback.accept(values);
        });
    }

    /**
     * Runs on the main thread: it cancels any pending open, takes a new view generation, rebuilds
     * the panels, then hands the new tracks to the playback thread. Panel callbacks compare
     * against that generation, so views from an older build are ignored.
     */
    private void rebuild() {
        if (!visible || destroyed) {
            return;
        }
        cancelOpening();
        CancellationSignal signal = new CancellationSignal();
        opening = signal;
        int localGeneration = ++viewGeneration;
        List<Track> newTracks = new ArrayList<>();
        for (int i = 0; i < ids.length; i++) {
            cameraChoices.get(i).select(!allCameras && i == selectedCamera);
        }
        if (all != null) {
            all.select(allCameras);
        }
        videos.removeAllViews();
        // One panel for a single camera, otherwise one per camera.
        int count = allCameras ? ids.length : 1;
        // Three or four panels use two rows; e.g. three cameras give rows 2 and columns 2, with
        // slots 0 and 1 in the first row and slot 2 alone in the second.
        int rows = count > 2 ? 2 : 1;
        int slot = 0;
        for (int row = 0; row < rows; row++) {
            LinearLayout line = new LinearLayout(this);
            LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
            if (row > 0) {
                lineParams.topMargin = ui.px(6);
            }
            videos.addView(line, lineParams);
            // Two columns whenever all cameras are shown, so two cameras sit side by side in one
            // row.
            int columns = allCameras && count > 1 ? 2 : 1;
            for (int column = 0; column < columns && slot < count; column++, slot++) {
                // In all-cameras mode the slot is the camera index; otherwise each panel shows the
                // selected camera.
                int cameraIndex = allCameras ? slot : selectedCamera;
                FrameLayout panel = new FrameLayout(this);
                panel.setBackgroundColor(Color.BLACK);
                SurfaceView view = new SurfaceView(this);
                panel.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
                TextView label = ui.text("Камера " + ids[cameraIndex], 22, true, Color.WHITE);
                label.setPadding(ui.px(12), ui.px(6), ui.px(12), ui.px(6));
                label.setBackgroundColor(0x99000000);
                panel.addView(label, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));
                LinearLayout.LayoutParams cell = new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.MATCH_PARENT, 1);
                if (column > 0) {
                    cell.leftMargin = ui.px(6);
                }
                line.addView(panel, cell);
                Track track = new Track(cameraIndex, localGeneration, panel, view);
                newTracks.add(track);
                view.getHolder().addCallback(new SurfaceHolder.Callback() {
                    @Override
                    public void surfaceCreated(SurfaceHolder holder) {
                        // The surface is read on the main thread, then stored on the playback
                        // thread, which owns every Track's mutable fields.
                        Surface surface = holder.getSurface();
                        playback.post(() -> {
                            if (!current(track)) {
                                return;
                            }
                            track.surface = surface;
                            openWhenSurfacesReady(signal);
                        });
                    }

                    @Override
                    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    }

                    @Override
                    public void surfaceDestroyed(SurfaceHolder holder) {
                        playback.post(() -> {
                            if (!current(track)) {
                                return;
                            }
                            capturePosition();
                            closePlayers();
                            main.post(() -> {
                                if (visible && !destroyed && track.token == viewGeneration) {
                                    rebuild();
                                }
                            });
                        });
                    }
                });
            }
        }
        // Saves the old position, releases the old players and installs the new tracks under the
        // new generation in one step on the playback thread; a surface callback that arrives
        // before this step fails current() and is dropped. Any old error is cleared for the fresh
        // attempt.
        playback.post(() -> {
            capturePosition();
            closePlayers();
            generation = localGeneration;
            tracks.addAll(newTracks);
            errorSnapshot = "";
            publish();
        });
        // Shows the preparing text at once, before the playback thread publishes anything.
        renderStatus("Подготовка записи…");
    }

    /**
     * A track is live only while the activity is visible, not destroyed, from the installed
     * generation and still in the list; closePlayers empties the list, which makes every older
     * track stale.
     */
    private boolean current(Track track) {
        return visible && !destroyed && track.token == generation && tracks.contains(track);
    }

    private void openWhenSurfacesReady(CancellationSignal signal) {
        // Every surfaceCreated calls this, so a player already on the first track means opening
        // has started and must not run again.
        if (tracks.isEmpty() || tracks.get(0).player != null) {
            return;
        }
        // Players are created only once every surface is available
        for (Track track : tracks) {
            if (track.surface == null || !track.surface.isValid()) {
                return;
            }
        }
        try {
            // For each track it makes a muted player bound to that surface, opens the source under
            // the cancellation signal and starts asynchronous preparation; decoderCount counts the
            // players created.
            for (Track track : tracks) {
                if (!current(track) || signal.isCanceled()) {
                    return;
                }
                MediaPlayer player = new MediaPlayer();
                track.player = player;
                decoderCount++;
                player.setVolume(0, 0);
                player.setSurface(track.surface);
                player.setOnPreparedListener(value -> prepared(track));
                player.setOnSeekCompleteListener(value -> seekComplete(track));
                player.setOnCompletionListener(value -> {
                    // An end reached during a seek is ignored; otherwise the position jumps to the
                    // end and every player pauses.
                    if (!current(track) || seeking) {
                        return;
                    }
                    positionMs = durationMs;
                    playRequested = false;
                    pausePlayers();
                    publish();
                });
                player.setOnErrorListener((value, what, extra) -> {
                    if (current(track)) {
                        fail("Не удалось воспроизвести запись. Файл может быть повреждён или носитель отключён.",
                                "MediaPlayer " + what + "/" + extra);
                    }
                    // Returning true marks the error handled, so MediaPlayer does not also report
                    // completion.
                    return true;
                });
                player.setOnVideoSizeChangedListener((value, width, height) -> fit(track, width, height));
                // The descriptor is closed when the block ends, after setDataSource has taken it.
                try (AssetFileDescriptor descriptor = openSource(track, signal)) {
                    if (descriptor == null) {
                        throw new IOException("Missing video descriptor");
                    }
                    // The open may have been abandoned by the storage timeout or a newer rebuild
                    // while it was blocked.
                    if (signal.isCanceled()) {
                        closePlayers();
                        return;
                    }
                    // A negative declared length means the length is unknown, so the whole
                    // descriptor is used instead of an offset and length.
                    if (descriptor.getDeclaredLength() < 0) {
                        player.setDataSource(descriptor.getFileDescriptor());
                    } else {
                        player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                                descriptor.getDeclaredLength());
                    }
                }
                if (!current(track) || signal.isCanceled()) {
                    closePlayers();
                    return;
                }
                player.prepareAsync();
            }
            // The operation timeout is armed only after every track has started preparing.
            playback.removeCallbacks(operationTimeout);
            playback.postDelayed(operationTimeout, 15_000);
        } catch (Exception error) {
            // A failure caused by cancellation or by leaving the screen is not an error for the
            // user; the players are just closed.
            if (!signal.isCanceled() && visible) {
                fail("Запись недоступна. Возможно, она уже удалена циклической записью или носитель отключён.",
                        error.toString());
            } else {
                closePlayers();
            }
        }
    }

    /**
     * Opens the clip for reading while a 15-second main-thread timer waits; if the storage has not
     * answered, it shows a failure and cancels the signal, which aborts the blocked open. The
     * timer is removed in every case once the call returns or throws.
     */
    private AssetFileDescriptor openSource(Track track, CancellationSignal signal) throws IOException {
        // Cancels the open if the storage does not respond in time
        Runnable timeout = () -> {
            if (visible && !destroyed && track.token == viewGeneration && !signal.isCanceled()) {
                showFailure("Носитель не отвечает. Подключите его заново и откройте запись ещё раз.");
                signal.cancel();
            }
        };
        main.postDelayed(timeout, 15_000);
        try {
            return getContentResolver().openAssetFileDescriptor(Uri.parse(sources[track.index]), "r", signal);
        } finally {
            main.removeCallbacks(timeout);
        }
    }

    /**
     * Playback becomes ready only when every track is prepared. The common duration is the
     * shortest one, so a target always fits every clip: durations 60000 and 59500 give 59500. A
     * zero or negative result, as from a clip of unknown length, fails. The final seek restores
     * the saved position, and seekComplete starts playback if requested.
     */
    private void prepared(Track track) {
        if (!current(track)) {
            return;
        }
        track.prepared = true;
        for (Track item : tracks) {
            if (!item.prepared) {
                return;
            }
        }
        durationMs = Integer.MAX_VALUE;
        for (Track item : tracks) {
            durationMs = Math.min(durationMs, item.player.getDuration());
        }
        if (durationMs <= 0) {
            fail("В этом фрагменте нет доступного видео.", "Zero duration");
            return;
        }
        ready = true;
        seekAll(positionMs);
    }

    private void seekAll(int value) {
        // Clamps to 0..durationMs; e.g. durationMs 30000 and value 45000 give 30000, which also
        // clears playRequested below so playback does not restart at the end.
        int target = Math.max(0, Math.min(value, Math.max(0, durationMs)));
        // Before the players are ready the request is only stored, and prepared seeks to it later.
        if (!ready) {
            positionMs = Math.max(0, value);
            return;
        }
        // While a seek runs only the latest request is kept; seekComplete runs it afterwards.
        if (seeking) {
            queuedSeek = target;
            return;
        }
        pausePlayers();
        seeking = true;
        positionMs = target;
        playback.removeCallbacks(operationTimeout);
        playback.postDelayed(operationTimeout, 15_000);
        if (target >= durationMs) {
            playRequested = false;
        }
        try {
            // Every track is flagged before seeking so that seekComplete waits for all of them.
            for (Track track : tracks) {
                track.seeking = true;
            }
            for (Track track : tracks) {
                // SEEK_CLOSEST seeks to the exact time rather than a nearby key frame, so the
                // cameras line up.
                track.player.seekTo(target, MediaPlayer.SEEK_CLOSEST);
            }
            publish();
        } catch (RuntimeException error) {
            fail("Не удалось перейти к выбранному времени.", error.toString());
        }
    }

    /**
     * Ignores stale tracks and completions outside a seek. When the last track finishes it disarms
     * the timeout, then runs a queued seek, starts playback if requested, or just publishes.
     */
    private void seekComplete(Track track) {
        if (!current(track) || !seeking) {
            return;
        }
        track.seeking = false;
        for (Track item : tracks) {
            if (item.seeking) {
                return;
            }
        }
        seeking = false;
        playback.removeCallbacks(operationTimeout);
        if (queuedSeek >= 0) {
            int next = queuedSeek;
            queuedSeek = -1;
            seekAll(next);
        } else if (playRequested) {
            startTogether();
        } else {
            publish();
        }
    }

    /**
     * Starts the players one after another in list order and polls every 500 ms; it does nothing
     * before ready, during a seek, off screen or without tracks.
     */
    private void startTogether() {
        if (!ready || seeking || !visible || tracks.isEmpty()) {
            return;
        }
        try {
            for (Track track : tracks) {
                track.player.start();
            }
            playingSnapshot = true;
            playback.removeCallbacks(poll);
            playback.postDelayed(poll, 500);
            publish();
        } catch (RuntimeException error) {
            fail("Не удалось запустить видео. Попробуйте выбрать одну камеру.", error.toString());
        }
    }

    /**
     * Stops polling and pauses only prepared players that are playing; errors from a player in a
     * bad state are ignored so the rest still pause.
     */
    private void pausePlayers() {
        playback.removeCallbacks(poll);
        for (Track track : tracks) {
            if (track.prepared && track.player != null) {
                try {
                    if (track.player.isPlaying()) {
                        track.player.pause();
                    }
                } catch (RuntimeException ignored) {
                }
            }
        }
        playingSnapshot = false;
    }

    /**
     * The first track is the reference clock, capped at the common duration. Nothing is read
     * before ready or during a seek, so positionMs keeps the seek target.
     */
    private void capturePosition() {
        if (!ready || seeking || tracks.isEmpty()) {
            return;
        }
        try {
            positionMs = Math.min(durationMs, tracks.get(0).player.getCurrentPosition());
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Each poll refreshes the position and either stops at the end or schedules the next poll.
     */
    private void pollPlayback() {
        if (!visible || !ready || !playingSnapshot || seeking) {
            return;
        }
        try {
            capturePosition();
            // Within 40 ms of the common end counts as finished, because the shorter duration may
            // end before a longer clip completes.
            if (positionMs >= durationMs - 40) {
                positionMs = durationMs;
                playRequested = false;
                pausePlayers();
                publish();
                return;
            }
            long now = SystemClock.elapsedRealtime();
            // Resynchronize all cameras when one drifts too far from the first
            if (tracks.size() > 1 && now - lastCorrection >= 2_000) {
                lastCorrection = now;
                for (Track track : tracks) {
                    if (Math.abs(track.player.getCurrentPosition() - positionMs) > 250) {
                        seekAll(positionMs);
                        return;
                    }
                }
            }
            publish();
            playback.postDelayed(poll, 500);
        } catch (RuntimeException error) {
            fail("Воспроизведение прервано. Попробуйте открыть запись снова.", error.toString());
        }
    }

    /**
     * Releases every player, empties the track list so current() rejects their callbacks, and
     * resets all playback state. errorSnapshot is kept, so a failure message survives the
     * shutdown.
     */
    private void closePlayers() {
        playback.removeCallbacks(poll);
        playback.removeCallbacks(operationTimeout);
        for (Track track : tracks) {
            if (track.player != null) {
                try {
                    track.player.release();
                } catch (RuntimeException ignored) {
                }
                track.player = null;
            }
        }
        tracks.clear();
        decoderCount = 0;
        ready = seeking = false;
        queuedSeek = -1;
        readySnapshot = false;
        playingSnapshot = false;
        publish();
    }

    /**
     * Logs the detail, keeps the message for render and shuts playback down; a new attempt needs a
     * rebuild, which clears the message.
     */
    private void fail(String message, String detail) {
        Log.w("RenlenorDvrPlayer", detail);
        errorSnapshot = message;
        playRequested = false;
        closePlayers();
    }

    /**
     * Scales the surface to fit the panel while keeping the aspect ratio: a 1920x1080 video in an
     * 800x600 panel uses min(0.4167, 0.5556), giving 800x450 centred. It is skipped until the
     * panel has a size or if the view generation has changed.
     */
    private void fit(Track track, int width, int height) {
        if (width <= 0 || height <= 0) {
            return;
        }
        main.post(() -> {
            if (!visible || destroyed || track.token != viewGeneration) {
                return;
            }
            int viewWidth = track.panel.getWidth();
            int viewHeight = track.panel.getHeight();
            if (viewWidth <= 0 || viewHeight <= 0) {
                return;
            }
            float scale = Math.min((float) viewWidth / width, (float) viewHeight / height);
            track.view.setLayoutParams(new FrameLayout.LayoutParams(Math.max(1,
                    Math.round(width * scale)), Math.max(1, Math.round(height * scale)), Gravity.CENTER));
        });
    }

    /**
     * The snapshot is computed on the playback thread, and rendering is posted to the main thread.
     */
    private void publish() {
        readySnapshot = ready && !seeking;
        main.post(this::render);
    }

    /**
     * Copies the snapshots into the views. While the user drags, the time and slider are left
     * alone; e.g. positionMs 15000 of 60000 sets progress 250. The screen is kept on only while
     * playing.
     */
    private void render() {
        if (!visible || destroyed) {
            return;
        }
        play.setEnabled(readySnapshot);
        timeline.setEnabled(readySnapshot);
        play.setText(playingSnapshot ? "Пауза" : "Воспроизвести");
        if (!dragging) {
            time.setText(clock(positionMs) + " / " + clock(durationMs));
            timeline.setProgress(durationMs > 0 ? (int) ((long) positionMs * 1000 / durationMs) : 0);
        }
        // An error comes first, then the preparing text, then a hint for the chosen mode.
        renderStatus(!errorSnapshot.isEmpty() ? errorSnapshot : !readySnapshot
                ? "Подготовка записи…" : allCameras
                ? "Общее время фрагмента для всех камер"
                : "Одна камера — меньше нагрузка на ГУ");
        if (playingSnapshot) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private void renderStatus(String value) {
        status.setText(value);
    }

    /**
     * Main-thread error display that disables the controls without touching the players.
     */
    private void showFailure(String message) {
        errorSnapshot = message;
        renderStatus(message);
        play.setEnabled(false);
        timeline.setEnabled(false);
    }

    /**
     * Minutes are not wrapped into hours: 3725000 ms gives 3725 s, shown as "62:05"; negative
     * input shows 00:00.
     */
    private static String clock(int millis) {
        int seconds = Math.max(0, millis) / 1000;
        return String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * One panel of the current build: index selects the entry in ids and sources, token is the
     * view generation, and the mutable fields are used on the playback thread.
     */
    private final class Track {
        final int index;
        final int token;
        final FrameLayout panel;
        final SurfaceView view;
        MediaPlayer player;
        Surface surface;
        boolean prepared;
        boolean seeking;

        Track(int index, int token, FrameLayout panel, SurfaceView view) {
            this.index = index;
            this.token = token;
            this.panel = panel;
            this.view = view;
        }
    }
}
