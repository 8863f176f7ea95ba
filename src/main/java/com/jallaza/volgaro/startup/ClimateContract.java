package com.jallaza.volgaro.startup;

/** Контракт автоматики климата: коды свойств и проверка сырых значений. */
public final class ClimateContract {
  public static final int FUNCTION = 268632320;
  public static final int INNER = 268632321;
  public static final int OUTSIDE = 268632322;
  public static final int SPEED_SIGNAL = 557874765;
  public static final int MODE_PA = 561023350;
  public static final int MAX_DEFROST_PA = 561023358;
  public static final int DISTANCE_UNIT_PA = 561023615;

  private ClimateContract() {
  }

  /** Скорость: единицы 0 км/ч, 1 миль/ч с переводом по коэффициенту 1,609344. */
  public static double speedKph(int raw, int unit) {
    // The raw range is checked before conversion, and the unit must be exactly 0 or 1.
    if (raw < 0 || raw > 400 || (unit != 0 && unit != 1))
      throw new IllegalStateException("Неизвестная скорость или единицы приборной панели");
    double converted = raw * (unit == 0 ? 1.0 : 1.609344);
    // A raw value within 400 can still exceed it after conversion: 300 mph gives about 482.8 km/h
    // and is rejected.
    if (converted > 400.0) throw new IllegalStateException("Недостоверная скорость");
    return converted;
  }

  /** Положение рециркуляции: 0 свежий воздух, 1 штатный AUTO, 2 рециркуляция. */
  public static int mode(int raw) {
    if (raw < 0 || raw > 2) throw new IllegalStateException("Неизвестное положение рециркуляции");
    return raw;
  }

  /** Максимальный обдув стекла: 0 выключено, 1 включено. */
  public static boolean defrost(int raw) {
    if (raw != 0 && raw != 1) throw new IllegalStateException("Неизвестное состояние обдува стекла");
    return raw == 1;
  }
}
