/*
 * Runs a recirculation state machine through repeated tick calls. Phase, phase start time,
 * ownership, the applied boot and config generation, and command attempts are kept in the store,
 * while lowSince and lastTick live only in memory. Each tick does several things in order: it
 * checks power, restarts the cycle when the boot, ignition or generation changes, and hands
 * ownership back when the mode is changed from outside. It then moves between the opening,
 * closing, closed, air and paused phases based on the defrost and speed readings. open() commands
 * fresh air at most three times, 5 s apart, and confirms it once it has held for 2 s.
 */
package com.jallaza.volgaro.startup;

import java.util.Map;

/** Автоматика рециркуляции, состояние которой сохраняется в хранилище. */
public final class ClimateEngine {
  private final RestoreEngine.Store store;
  private final Port port;
  /**
   * Time low speed began, or -1 when it is not being counted; a restart loses it, so low-speed
   * timing starts over.
   */
  private long lowSince = -1L;
  /**
   * Time of the previous tick, used to detect gaps between ticks.
   */
  private long lastTick = -1L;

  public ClimateEngine(RestoreEngine.Store store, Port port) {
    this.store = store;
    this.port = port;
  }

  /**
   * Ownership is stored as a string, and a missing key counts as not owned.
   */
  public static boolean owns(RestoreEngine.Store store) {
    return "true".equals(store.get("climate.owned", "false"));
  }

  private String phase() {
    return store.get("climate.phase", "idle");
  }

  private long at() {
    return store.number("climate.at", 0L);
  }

  /**
   * Writes the phase and its start time together, and resets attempts and openObserved, so every
   * phase change starts retry counting afresh.
   */
  private void phase(String value, long now) {
    store.save(Map.of("climate.phase", value, "climate.at", now + "", "climate.attempts", "0",
        "climate.openObserved", "false"));
  }

  private void status(String value) {
    store.status("status.climate", value);
  }

  public void unavailable(String reason) {
    lowSince = -1L;
    lastTick = -1L;
    status("Нет актуальных данных · " + reason);
  }

  /**
   * Only off values clear the stored ignition flag, which makes the next powered tick see a
   * changed cycle.
   */
  public void powerEvent(int raw) {
    if (Contracts.off(raw)) {
      store.set("climate.ignition", "false");
      lowSince = -1L;
      lastTick = -1L;
    }
  }

  public void tick(long now, int boot, ClimateConfig c) throws Exception {
    if (!c.enabled && !owns(store)) {
      status("Автоматика климата выключена");
      lowSince = -1L;
      return;
    }
    if (boot < 0) throw new IllegalStateException("Не удалось определить загрузку ГУ");
    int power = port.power();
    if (!Contracts.on(power)) {
      powerEvent(power);
      lowSince = -1L;
      lastTick = -1L;
      status("Ожидание включения зажигания");
      return;
    }
    // The cycle changes on a different boot number, on ignition not recorded as on, or on an
    // unapplied config generation. An owned automation then restarts by opening; otherwise it goes
    // idle.
    boolean cycleChanged = store.number("climate.boot", -1L) != boot
        || !"true".equals(store.get("climate.ignition", "false"))
        || store.number("climate.appliedGeneration", -1L) != c.generation;
    if (cycleChanged) {
      phase(owns(store) ? "opening" : "idle", now);
      store.save(Map.of("climate.boot", boot + "", "climate.ignition", "true",
          "climate.appliedGeneration", c.generation + ""));
      lowSince = -1L;
    }
    // Низкая скорость должна держаться непрерывно между соседними циклами; разрыв больше 5 с сбрасывает отсчёт.
    if (lastTick < 0 || now < lastTick || now - lastTick > 5000L) lowSince = -1L;
    lastTick = now;

    int mode = ClimateContract.mode(port.circulation());
    String phase = phase();
    // && binds tighter than ||, so this tests two separate cases: closed expects mode 2 and air
    // expects mode 0.
    if (phase.equals("closed") && mode != 2 || phase.equals("air") && mode != 0) {
      // Режим изменён извне: автоматика отдаёт владение.
      store.set("climate.owned", false);
      phase("paused", now);
      phase = "paused";
    } else if (phase.equals("opening")) {
      // While opening, native AUTO (1) ends the automation's ownership instead of being
      // overridden.
      if (mode == 1) {
        store.set("climate.owned", false);
        phase("paused", now);
        phase = "paused";
      } else if (mode == 2 && "true".equals(store.get("climate.openObserved", "false"))) {
        // Рециркуляция вернулась после уже замеченного открытия: её включили извне.
        store.set("climate.owned", false);
        phase("paused", now);
        phase = "paused";
      }
    }
    if (phase.equals("fault")) {
      // Пока рециркуляция закрыта, владение сохраняется.
      if (mode != 2) store.set("climate.owned", false);
      status("Команда не подтверждена · выключите и включите автоматику для повтора");
      return;
    }
    // When disabled but still owning the mode, the code keeps opening until recirculation is
    // released, and only then drops ownership.
    if (!c.enabled) {
      if (mode == 2 || phase.equals("closing")) open(now, mode);
      else {
        store.set("climate.owned", false);
        phase("idle", now);
        status("Автоматика климата выключена");
      }
      return;
    }
    if (phase.equals("opening")) {
      open(now, mode);
      return;
    }
    if (phase.equals("closing")) {
      // Closing is confirmed only by reading mode 2; with no confirmation within 10 s the code
      // reopens.
      if (mode == 2) {
        store.set("climate.phase", "closed");
        phase = "closed";
      } else if (now - at() >= 10_000L) {
        open(now, mode);
        return;
      }
    }
    // Максимальный обдув стекла или ошибка чтения возвращают приток воздуха, если автоматика владеет режимом.
    boolean defrost;
    try {
      defrost = port.maxDefrost();
    } catch (Exception e) {
      lowSince = -1L;
      if (owns(store)) open(now, mode);
      else unavailable(e.getMessage());
      return;
    }
    if (defrost) {
      lowSince = -1L;
      if (owns(store)) open(now, mode);
      else status("Пауза · максимальный обдув лобового стекла");
      return;
    }
    double kph;
    try {
      kph = port.speedKph();
      if (!Double.isFinite(kph) || kph < 0 || kph > 400) throw new IllegalStateException("Неизвестная скорость");
    } catch (Exception e) {
      lowSince = -1L;
      if (owns(store)) open(now, mode);
      else unavailable(e.getMessage());
      return;
    }
    // Example: with a 30 km/h threshold and lowSeconds 20, the first low tick at 100000 sets
    // lowSince. low becomes true from 120000 on if speed stays below 30 and no tick gap exceeds 5
    // s.
    lowSince = kph < c.speed ? (lowSince < 0 ? now : lowSince) : -1L;
    boolean low = lowSince >= 0 && now - lowSince >= c.lowSeconds * 1000L;
    String speed = Math.round(kph) + " км/ч";
    // A paused automation returns to idle only after sustained low speed.
    if (phase.equals("paused")) {
      if (low) phase("idle", now);
      status(low ? "Ручной режим сохранён · ждём превышения порога"
          : "Режим изменён вручную или климатом · ждём снижения скорости");
      return;
    }
    if (phase.equals("closed") || phase.equals("closing")) {
      // Recirculation ends on sustained low speed or after closedMinutes since the phase began;
      // for example, 15 minutes gives 900000 ms.
      if (low || now - at() >= c.closedMinutes * 60000L) open(now, mode);
      else status((phase.equals("closing") ? "Проверяем закрытие" : "Рециркуляция")
          + " · " + speed + " · проветривание через "
          + remaining(c.closedMinutes * 60000L - now + at()));
      return;
    }
    // Once freshMinutes have elapsed, control falls through and the closing decision is made
    // again.
    if (phase.equals("air") && now - at() < c.freshMinutes * 60000L) {
      status("Свежий воздух · " + speed + " · ещё "
          + remaining(c.freshMinutes * 60000L - now + at()));
      return;
    }
    if (mode == 2) {
      status("Ручная рециркуляция сохранена · " + speed);
      return;
    }
    // Closing needs speed strictly above the threshold. At exactly the threshold the speed is
    // neither low nor high enough to close.
    if (kph > c.speed) {
      // Ownership is claimed before the command, so the open() calls below still act if the
      // command fails.
      store.save(Map.of("climate.phase", "closing", "climate.at", now + "", "climate.owned", "true",
          "climate.attempts", "0"));
      try {
        if (!port.setCirculation(true)) {
          int actual = ClimateContract.mode(port.circulation());
          open(now, actual);
          return;
        }
      } catch (Exception ignored) {
        status("Закрытие не подтверждено · ждём чтения состояния");
        return;
      }
      status("Проверяем рециркуляцию · " + speed);
    } else status((mode == 0 ? "Свежий воздух" : "Штатный AUTO") + " · " + speed);
  }

  private void open(long now, int mode) throws Exception {
    if (!owns(store)) return;
    if (mode == 1) {
      store.set("climate.owned", false);
      phase("paused", now);
      status("Штатный AUTO сохранён");
      return;
    }
    // An existing opening phase keeps its start time, so the 2 s confirmation and the retry
    // windows keep counting.
    if (!phase().equals("opening")) phase("opening", now);
    if (mode == 0) {
      store.set("climate.openObserved", true);
      // Свежий воздух считается подтверждённым, только если держится 2 с с начала открытия.
      if (now - at() < 2_000L) {
        status("Проверяем открытие притока воздуха");
        return;
      }
      store.set("climate.owned", false);
      phase("air", now);
      status("Свежий воздух · режим подтверждён");
      return;
    }
    long attempts = store.number("climate.attempts", 0L);
    long last = store.number("climate.lastCommand", -10000L);
    // Example: a command at 50000 means ticks before 55000 only wait. After three commands,
    // attempts is 3 and the phase becomes fault.
    if (attempts > 0 && now - last < 5000L) {
      status("Проверяем открытие притока воздуха");
      return;
    }
    if (attempts >= 3) {
      phase("fault", now);
      status("Открытие не подтверждено · проверьте штатный климат");
      return;
    }
    store.save(Map.of("climate.attempts", (attempts + 1L) + "", "climate.lastCommand", now + ""));
    try {
      port.setCirculation(false);
    } catch (Exception ignored) {
      // Фактическое состояние проверяется на следующих циклах.
    }
    status("Открываем приток · ждём подтверждения");
  }

  private static String remaining(long ms) {
    // Rounds up to whole seconds and clamps negatives to zero; for example, 61001 ms gives 62 s,
    // shown as "1:02".
    long s = Math.max(0L, (ms + 999L) / 1000L);
    return (s / 60L) + ":" + ((s % 60L) < 10L ? "0" : "") + (s % 60L);
  }

  /**
   * Readings and commands for the vehicle. setCirculation(true) requests recirculation, and a
   * false result is treated as a rejected command.
   */
  public interface Port {
    double speedKph() throws Exception;

    int circulation() throws Exception;

    boolean maxDefrost() throws Exception;

    int power() throws Exception;

    boolean setCirculation(boolean on) throws Exception;
  }
}
