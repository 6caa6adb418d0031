package pl.quavalix.nordicplus.legacy;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import pl.quavalix.nordicplus.helpers.PathHelper;

/**
 * Indexes every .h/.hpp file under topDir by bare file name, so an include can be resolved to one
 * or more paths relative to topDir.
 */
public class HeaderCollector {
    public Map<String, List<String>> fileToPath;
    private HashSet<String> exclusions;
    private Map<String, List<String>> pathToFiles;
    private File topDir;

    public void dumpStats() {
        System.out.println("Found headers:" + fileToPath.size());
    }

    public HeaderCollector(final @NotNull File dir) {
        fileToPath = new HashMap<>();
        // Matched exactly against the relative path, so only these paths are skipped; a same-named
        // directory deeper in the tree is still scanned.
        exclusions = new HashSet<>(Arrays.asList("examples/", "config/", "modules/nrfx/templates/"));
        pathToFiles = new HashMap<>();
        topDir = dir;
        final File[] f = dir.listFiles();
        if (f != null) for (final File c : f) {
            if (c.isDirectory() && isNotExcluded(c)) {
                enumerateHeaders(c);
            }
        }
    }

    private boolean isNotExcluded(final File file) {
        final String rel = PathHelper.getRelative(topDir, file);
        return !exclusions.contains(rel);
    }

    private void enumerateHeaders(final @NotNull File dir) {
        final File[] f = dir.listFiles();
        if (f != null) for (final File c : f) {
            if (c.isFile()) {
                final String filename = c.getName();
                final int i = filename.lastIndexOf('.');
                // Skips names with no dot, a leading dot (".h" itself) or a trailing dot. For
                // "a.h", i is 1 and the extension is ".h".
                if (i <= 0 || i == filename.length() - 1) continue;
                if (filename.substring(i).equals(".h") || filename.substring(i).equals(".hpp")) {
                    addToMap(filename, c);
                }
            }
            if (c.isDirectory() && isNotExcluded(c)) {
                enumerateHeaders(c);
            }
        }
    }

    private void addToMap(final String filename, final File c) {
        final String relPath = PathHelper.getRelative(topDir, c);
        // The same header name may sit at several paths. List order follows File.listFiles, which
        // guarantees no order.
        fileToPath.computeIfAbsent(filename, k -> new ArrayList<>()).add(relPath);
        pathToFiles.computeIfAbsent(relPath, k -> new ArrayList<>()).add(filename);
    }

    /**
     * Goes through the list of paths for matching filename,
     * and moves to the front the path that shares the longest directory prefix
     * @param includeName name of header
     * @param dir the directory of file that issues the include request
     * @return list of matched paths, where first is the best match.
     */
    public List<String> getBestMatchFor(String includeName, final Path dir) {
        // only the file name of an include with a path is looked up
        if (includeName != null && includeName.indexOf("/") > 0) {
            // Only the last path element is looked up, e.g. "nrf/drv/foo.h" becomes "foo.h". A
            // name that starts with "/" is looked up whole.
            final Path includePath = Paths.get(includeName);
            includeName = includePath.getName(includePath.getNameCount() - 1).toString();
        }
        final List<String> list = fileToPath.get(includeName);
        // Returns null for an unknown header. A single path needs no ranking.
        if (list == null || list.size() == 1) return list;

        int bestMatchIndex = 0;
        // Starting at 0 means ties keep the earlier entry, and index 0 stays first when no path
        // shares a prefix.
        int bestScore = 0;
        for (int t = 0; t < list.size(); t++) {
            final Path p = Paths.get(list.get(t));
            final int score = getMatchScore(dir, p);
            if (score > bestScore) {
                bestScore = score;
                bestMatchIndex = t;
            }
        }
        // This swaps the list stored in fileToPath itself, so the new order carries over to later
        // lookups of the same name.
        Collections.swap(list, 0, bestMatchIndex);
        return list;
    }

    /**
     * Counts the equal leading path elements. For "a/b/c.c" and "a/b/d/x.h" the score is 2.
     */
    private int getMatchScore(final Path dirToMatch, final Path dir) {
        final int count = Math.min(dirToMatch.getNameCount(), dir.getNameCount());
        for (int t = 0; t < count; t++) {
            if (!dirToMatch.getName(t).equals(dir.getName(t))) {
                return t;
            }
        }
        return count;
    }
}
