/*
 * Recognizes dash-cam recordings by their folder and file names, parses them into clips, and
 * groups clips that share a session folder and segment number into sets of up to four cameras,
 * newest first. A ".partial" file in progress maps to the same session/segment key, so callers can
 * pass such keys to groups to leave those groups out. nearest then picks the group whose time is
 * closest to a target.
 */
package com.jallaza.volgaro.startup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class DvrArchive {
    /**
     * Matches lowercase hex only, so an uppercase UUID fails both patterns.
     */
    private static final String UUID = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";
    private static final Pattern SESSION = Pattern.compile(
            "[0-9]{4}-[0-9]{2}-[0-9]{2}_[0-9]{2}-[0-9]{2}-[0-9]{2}_" +
            UUID);
    /**
     * Group 1 is the camera id of 1 to 48 characters; group 2 is the segment number of at least
     * five digits.
     */
    private static final Pattern FILE = Pattern.compile(
            "camera-([a-zA-Z0-9_-]{1,48})_([0-9]{5,})_" + UUID + "\\.mp4");

    /**
     * Returns "session/segment" with the segment parsed as a long, so "00042" gives "…/42", the
     * same key that groups builds from a clip's numeric segment; a digit run too long for a long
     * returns null.
     */
    static String partialGroup(String session, String displayName) {
        if (!session(session) || !displayName.endsWith(".partial")) return null;
        Matcher file = FILE.matcher(displayName.substring(0,
                displayName.length() - ".partial".length()));
        if (!file.matches()) return null;
        try {
            return session + '/' + Long.parseLong(file.group(2));
        } catch (NumberFormatException ignored) { return null; }
    }

    static boolean session(String session) {
        return SESSION.matcher(session).matches();
    }

    static List<Group> groups(List<Clip> clips) {
        return groups(clips, Collections.emptySet());
    }

    /**
     * Clips whose key is in hiddenGroups are skipped before any group is made for them.
     */
    static List<Group> groups(List<Clip> clips, Set<String> hiddenGroups) {
        Map<String, Group> grouped = new LinkedHashMap<>();
        for (Clip clip : clips) {
            String key = clip.session + '/' + clip.segment;
            if (hiddenGroups.contains(key)) continue;
            Group group = grouped.computeIfAbsent(key, ignored -> new Group(clip));
            boolean duplicateCamera = false;
            // Within a group a second clip for the same camera is dropped and the first one is
            // kept; once four clips are in, later ones are dropped and do not add to modified or
            // size.
            for (Clip current : group.clips) if (current.camera.equals(clip.camera)) { duplicateCamera = true; break; }
            if (!duplicateCamera && group.clips.size() < 4) {
                group.clips.add(clip); group.modified = Math.max(group.modified, clip.modified); group.size += clip.size;
            }
        }
        List<Group> result = new ArrayList<>(grouped.values());
        for (Group group : result) group.clips.sort(Comparator.comparing(a -> a.camera));
        // Orders groups by latest modification time, newest first; ties fall back to session name
        // descending, then to segment descending.
        result.sort(Comparator.<Group>comparingLong(g -> g.modified).reversed()
                .thenComparing(g -> g.session, Comparator.reverseOrder())
                .thenComparing(Comparator.comparingLong((Group g) -> g.segment).reversed()));
        return result;
    }

    /**
     * Skips groups whose modified time is not positive; a strict comparison keeps the earlier
     * index on ties, and -1 means no group had a usable time.
     */
    static int nearest(List<Group> groups, long targetMillis) {
        int best = -1; long bestDelta = Long.MAX_VALUE;
        for (int index = 0; index < groups.size(); index++) {
            long modified = groups.get(index).modified; if (modified <= 0) continue;
            long delta = Math.abs(modified - targetMillis);
            if (delta < bestDelta) { best = index; bestDelta = delta; }
        }
        return best;
    }

    static final class Group {
        /**
         * modified is the latest modification time and size is the summed size of the clips
         * accepted into the group.
         */
        final String session; final long segment; long modified; long size;
        final List<Clip> clips = new ArrayList<>();
        Group(Clip first) { session = first.session; segment = first.segment; }
        String cameras() {
            List<String> ids = new ArrayList<>();
            for (Clip clip : clips) ids.add(clip.camera);
            return String.join(", ", ids);
        }
    }

    static final class Clip {
        final String uri; final String camera; final String session; final long segment;
        final long modified; final long size;
        private Clip(String uri, String camera, String session,
                     long segment, long modified, long size) {
            this.uri = uri; this.camera = camera; this.session = session; this.segment = segment;
            this.modified = modified; this.size = size;
        }
        static Clip parse(String uri, String session,
                          String displayName, long modified, long size) {
            Matcher file = FILE.matcher(displayName);
            // Returns null when the session or file name does not match or the size is not
            // positive, so empty files never become clips.
            if (!DvrArchive.session(session) || !file.matches() || size <= 0) return null;
            try { return new Clip(uri, file.group(1), session, Long.parseLong(file.group(2)), modified, size); }
            catch (NumberFormatException ignored) { return null; }
        }
    }
}
