/*
 * Filters phone candidates from Bluetooth data, merges them with DesayDevicesProtocol history
 * entries, and decides which phones may receive a connect request. fromBluetooth turns one device
 * into a Phone or null, and merge keeps only bonded addresses. canRequestCarPlay allows a phone
 * with a stored payload, or a candidate on the bootstrap subtype whose address is in
 * establishedHfp.
 */
package com.jallaza.volgaro.startup.carplay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class PhoneCatalog {
    private static final int PHONE_CLASS = 0x200;
    private static final String IAP1 = "2d8d2466-e14d-451c-88bc-7301abea291a";
    private static final String IAP2 = "00000000-deca-fade-deca-deafdecacafe";

    private PhoneCatalog() { }

    /**
     * A device is accepted when its address is valid and either its major class equals PHONE_CLASS
     * or hfpConnected is true. appleCandidate also needs PHONE_CLASS and one of the two UUIDs
     * among cachedUuids, compared without regard to case.
     */
    public static DesayDevicesProtocol.Phone fromBluetooth(String name, String address,
            Integer majorDeviceClass, List<String> cachedUuids, boolean hfpConnected) {
        if (!validAddress(address) || (majorDeviceClass == null
                || majorDeviceClass != PHONE_CLASS) && !hfpConnected) return null;
        boolean apple = majorDeviceClass != null && majorDeviceClass == PHONE_CLASS
                && cachedUuids != null && cachedUuids.stream().anyMatch(value ->
                IAP1.equalsIgnoreCase(value) || IAP2.equalsIgnoreCase(value));
        return DesayDevicesProtocol.Phone.bluetooth(name, address, apple);
    }

    /**
     * A null bonded set yields an empty list. History entries are added after Bluetooth ones, so
     * on a shared address the history Phone replaces the other but keeps its position. For
     * example, Bluetooth [A, B] and history [B] give [A, B from history].
     */
    public static List<DesayDevicesProtocol.Phone> merge(List<DesayDevicesProtocol.Phone> history,
            List<DesayDevicesProtocol.Phone> bluetooth, Set<String> bonded) {
        if (bonded == null) return Collections.emptyList();
        Set<String> paired = new HashSet<>();
        for (String value : bonded) if (validAddress(value)) paired.add(value.toUpperCase(Locale.ROOT));
        Map<String, DesayDevicesProtocol.Phone> merged = new LinkedHashMap<>();
        if (bluetooth != null) for (DesayDevicesProtocol.Phone phone : bluetooth)
            if (paired.contains(phone.address)) merged.put(phone.address, phone);
        if (history != null) for (DesayDevicesProtocol.Phone phone : history)
            if (paired.contains(phone.address)) merged.put(phone.address, phone);
        return new ArrayList<>(merged.values());
    }

    public static boolean canBootstrap(String stockSubtype) {
        return "n165".equalsIgnoreCase(stockSubtype);
    }

    public static boolean canRequestCarPlay(DesayDevicesProtocol.Phone phone,
            Set<String> establishedHfp, String stockSubtype) {
        return phone.knownCarPlay || phone.appleCandidate && canBootstrap(stockSubtype)
                && establishedHfp != null && establishedHfp.contains(phone.address);
    }

    /**
     * Requires six colon-separated hex pairs in either case and rejects the all-22 and all-zero
     * addresses.
     */
    static boolean validAddress(String address) {
        return address != null && address.matches("(?i)([0-9a-f]{2}:){5}[0-9a-f]{2}")
                && !address.equalsIgnoreCase("22:22:22:22:22:22")
                && !address.equalsIgnoreCase("00:00:00:00:00:00");
    }
}
