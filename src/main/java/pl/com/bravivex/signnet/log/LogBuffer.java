/*
 * Keeps every formatted log line in a static in-memory list; getEntries hands out that same live
 * list.
 */
package pl.com.bravivex.signnet.log;

import java.util.ArrayList;
import java.util.List;

public final class LogBuffer {

    private static final List<String> entries = new ArrayList<>();

    public static void add(final String entry) {
        entries.add(entry);
    }

    public static List<String> getEntries() {
        return entries;
    }
}
