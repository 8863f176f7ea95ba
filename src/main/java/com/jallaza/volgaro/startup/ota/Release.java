/*
 * Parses one catalog entry from JSON into an immutable release and rejects entries that break
 * format rules. Required fields are read first, so a missing key fails with the JSON exception
 * before the format check runs.
 */
package com.jallaza.volgaro.startup.ota;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Release {
    public final String packageName;
    public final String title;
    public final String versionName;
    public final long versionCode;
    public final String sha256;
    public final String signerSha256;
    public final String path;
    public final String notes;
    public final long size;
    public final int minSdk;
    public final String[] abis;

    public Release(JSONObject item) throws Exception {
        packageName = item.getString("packageName");
        // Known package names get a fixed display title; any other package keeps the catalog
        // title.
        title = displayTitle(packageName, item.getString("title"));
        versionName = item.getString("versionName");
        versionCode = item.getLong("versionCode");
        sha256 = item.getString("sha256");
        signerSha256 = item.getString("signerSha256");
        path = item.getString("path");
        notes = item.optString("notes");
        size = item.getLong("size");
        minSdk = item.getInt("minSdk");
        JSONArray value = item.optJSONArray("abis");
        // A missing abis array gives an empty array rather than null.
        abis = new String[value == null ? 0 : value.length()];
        for (int i = 0; i < abis.length; i++) {
            abis[i] = value.getString(i);
        }
        // Requires a dotted package name with at least two segments, two 64-character lowercase
        // hex digests, a path built from the content hash such as "/apks/" + sha256 + ".apk", a
        // positive version code, a size from 1 byte up to 0x80000000 (2,147,483,648 bytes) and
        // minSdk of at least 1.
        if (!packageName.matches(
                "[a-zA-Z][a-zA-Z0-9_]*(\\.[a-zA-Z][a-zA-Z0-9_]*)+")
                || !sha256.matches("[a-f0-9]{64}")
                || !signerSha256.matches("[a-f0-9]{64}")
                || !path.equals("/apks/" + sha256 + ".apk")
                || versionCode <= 0L
                || size <= 0L
                || size > 0x80000000L
                || minSdk < 1) {
            throw new IllegalArgumentException("Некорректный релиз в каталоге");
        }
    }

    private static String displayTitle(String packageName, String title) {
        switch (packageName) {
            case "com.jallaza.volgaro.startup":
                return "Штурман Старт";
            case "com.jallaza.volgaro.widgets":
                return "Штурман Виджеты";
            case "ru.dimones.volgaro.voice":
                return "Штурман Голос";
            case "ru.dimones.carplaylauncher":
                return "Штурман Коннект";
            case "ru.dimones.carplaygate":
                return "Штурман CarPlay";
            default:
                return title;
        }
    }
}
