/*
 * Decides which finished recording segments to delete so that the next segment fits both the byte
 * limit and the free space on the volume. entry() turns a session directory name and a clip file
 * name into an Entry, or returns null for names that do not match, so callers can skip other
 * files. plan() groups entries by session and segment number, then picks whole groups in ascending
 * session-name and segment order until both conditions hold, and returns them in that order.
 * Groups containing any unfinished clip are never picked, and handle is carried through untouched
 * for the caller.
 */
package com.jallaza.volgaro.startup.dvr;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class DvrQuota {
    /**
     * Extra free space, 64 MiB, demanded beyond the next segment's size whenever required is
     * non-zero.
     */
    static final long FREE_FLOOR = 64L * 1024L * 1024L;
    private static final String UUID = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";
    /**
     * A session name is digits shaped as yyyy-MM-dd_HH-mm-ss, an underscore and a lowercase UUID;
     * since it cannot contain "/", the group key built in plan() is unambiguous.
     */
    private static final Pattern SESSION = Pattern.compile("[0-9]{4}-[0-9]{2}-[0-9]{2}_[0-9]{2}-[0-9]{2}-[0-9]{2}_" + UUID);
    /**
     * Group 1 captures the segment number, at least five digits; group 2 is present only for a
     * trailing .partial, which marks the clip as incomplete.
     */
    private static final Pattern CLIP = Pattern.compile(
            "camera-[a-zA-Z0-9_-]{1,48}_([0-9]{5,})_" + UUID + "\\.mp4(\\.partial)?");

    static final class Entry {
        final String session;
        final long segment;
        final boolean complete;
        final long bytes;
        final Object handle;

        Entry(String session, long segment, boolean complete, long bytes, Object handle) {
            this.session = session;
            this.segment = segment;
            this.complete = complete;
            this.bytes = bytes;
            this.handle = handle;
        }
    }

    /**
     * Collects every file sharing one session and segment; bytes is their sum and partial becomes
     * true if any of them is incomplete.
     */
    static final class Group {
        final String session;
        final long segment;
        long bytes;
        boolean partial;
        final List<Entry> entries = new ArrayList<>();
        Group(Entry e) { session = e.session; segment = e.segment; }
    }

    static boolean ownsSession(String name) {
        return name != null && SESSION.matcher(name).matches();
    }

    /**
     * For example "camera-front_00012_<uuid>.mp4.partial" gives segment 12 with complete false; a
     * matching name with a negative size, or a segment number too long for a long, is an
     * IOException instead of null.
     */
    static Entry entry(String session, String name, long bytes, Object handle) throws IOException {
        if (!ownsSession(session)) return null;
        Matcher m = CLIP.matcher(name);
        if (!m.matches()) return null;
        if (bytes < 0) throw new IOException("Не удалось определить размер записи DVR");
        try {
            return new Entry(session, Long.parseLong(m.group(1)), m.group(2) == null, bytes, handle);
        } catch (NumberFormatException e) {
            throw new IOException("Неверный номер фрагмента DVR", e);
        }
    }

    static List<Group> plan(List<Entry> entries, long limit, long required, long availableAfter)
            throws IOException {
        // availableAfter of -1 means free space is unknown and turns the free-space check off;
        // required may not exceed limit, since no amount of deletion could then make room.
        if (limit <= 0 || required < 0 || required > limit || availableAfter < -1) {
            throw new IOException("Лимита DVR недостаточно для следующего фрагмента");
        }
        long used = 0;
        Map<String, Group> groups = new LinkedHashMap<>();
        try {
            for (Entry entry : entries) {
                if (entry.bytes < 0) throw new IOException("Неизвестный размер записи DVR");
                // Overflow raises ArithmeticException, which the outer catch reports as an
                // IOException.
                used = Math.addExact(used, entry.bytes);
                Group group = groups.computeIfAbsent(entry.session + "/" + entry.segment,
                        ignored -> new Group(entry));
                group.entries.add(entry);
                group.bytes = Math.addExact(group.bytes, entry.bytes);
                group.partial |= !entry.complete;
            }
            // With required 100 MiB the free target is 164 MiB; with required 0 there is no
            // free-space floor.
            long freeTarget = required == 0 ? 0 : Math.addExact(required, FREE_FLOOR);
            List<Group> eligible = new ArrayList<>(groups.values());
            eligible.removeIf(group -> group.partial);
            eligible.sort(Comparator.<Group, String>comparing(group -> group.session)
                    .thenComparingLong(group -> group.segment));
            List<Group> selected = new ArrayList<>();
            for (Group group : eligible) {
                // Stops once used fits in limit - required and known free space reaches
                // freeTarget; with limit 8 GiB, required 1 GiB and used 7.5 GiB, groups totalling
                // at least 0.5 GiB are picked.
                if (used <= limit - required && (availableAfter < 0 || availableAfter >= freeTarget)) {
                    break;
                }
                selected.add(group);
                used -= group.bytes;
                if (availableAfter >= 0) {
                    // Deleting a group is assumed to free its bytes; the sum saturates at
                    // Long.MAX_VALUE instead of wrapping.
                    availableAfter = availableAfter > Long.MAX_VALUE - group.bytes
                            ? Long.MAX_VALUE : availableAfter + group.bytes;
                }
            }
            // Running out of eligible groups still short of room throws rather than returning a
            // selection that would not be enough.
            if (used > limit - required || (availableAfter >= 0 && availableAfter < freeTarget)) {
                throw new IOException("Недостаточно места для DVR. Сохранённые незавершённые записи "
                        + "и чужие файлы не удаляются");
            }
            return selected;
        } catch (ArithmeticException e) {
            throw new IOException("Размер записей DVR слишком велик", e);
        }
    }
}
