/*
 * Rewrites the #include lines of C and C++ sources under a top directory so each header points at
 * a resolved path, and can optionally build a module tree with dependencies from the walk. process
 * walks each non-excluded subdirectory of the top directory, and processFiles recurses through it,
 * creating one module per directory when a modules collector is set. Each .c, .cpp, .h or .hpp
 * file goes through remapIncludes, while .s and .S files are only collected into the module. A
 * file is copied line by line into a sibling "_proc" file, with processLine replacing matched
 * includes, and the copy then replaces the original. currentModule is shared state, set just
 * before a file is rewritten so that the dependencies processLine finds go to that file's
 * directory module.
 */
package pl.quavalix.nordicplus.legacy;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FilenameUtils;
import org.jetbrains.annotations.NotNull;

import pl.quavalix.nordicplus.Module;
import pl.quavalix.nordicplus.ModulesCollector;
import pl.quavalix.nordicplus.config.ConfigSwitchCollector;
import pl.quavalix.nordicplus.helpers.PathHelper;

public class IncludeProcessor {
    /**
     * Compared with a directory's whole relative path, not just its name, so only a directory at
     * exactly that relative path is skipped.
     */
    private Set<String> exclusions;
    /**
     * Compared with the last component of the relative path, and only when a separator follows the
     * first character, so these names are skipped below the first level.
     */
    private Set<String> exclusionsEnds;
    /**
     * Bare header names as written in the include, mapped to a fixed target path and an optional
     * component marker; consulted before the header collector.
     */
    private Map<String, HeaderInfo> specialIncludes;
    private static final String SD_MODULE = "components_softdevice";
    private final File topDir;
    private final HeaderCollector headerCollector;

    private ModulesCollector modulesCollector;
    /**
     * Module of the file currently being rewritten; processLine adds dependencies to it, so it
     * must be assigned before remapIncludes runs.
     */
    private Module currentModule;
    private ConfigSwitchCollector configSwitchCollector;

    /**
     * One resolved include. Special-table hits give one quoted choice with a marker, collector
     * results give angle-bracket choices without a marker, and a null choice list leaves the line
     * unchanged.
     */
    private static class RemapEntry {
        final List<String> choices;
        final boolean sharpInclude;
        final String marker;

        RemapEntry(final HeaderInfo info) {
            choices = Arrays.asList(info.finalInclude);
            sharpInclude = false;
            marker = info.componentMarker;
        }

        RemapEntry(final List<String> list) {
            choices = list;
            sharpInclude = true;
            marker = null;
        }
    }

    /**
     * A null marker, as for sdk_config.h, makes processLine record a raw dependency on the target
     * path instead of a component dependency.
     */
    private static class HeaderInfo {
        final String finalInclude;
        final String componentMarker;

        HeaderInfo(final String include) {
            finalInclude = include;
            componentMarker = null;
        }

        HeaderInfo(final String include, final String marker) {
            finalInclude = include;
            componentMarker = marker;
        }

    }

    public IncludeProcessor(final @NotNull File inDir, final @NotNull HeaderCollector collector) {
        exclusions = new HashSet<>(Arrays.asList("config"));
        exclusionsEnds = new HashSet<>(Arrays.asList("Output", "hex", "ses", "iar", "arm4", "arm5_no_packs"));
        // Collectors.toMap throws on a duplicate key, so each header name may appear only once in
        // this table.
        specialIncludes = Stream.of(
                new AbstractMap.SimpleEntry<>("sdk_config.h", new HeaderInfo("sdk_config.h")),
                new AbstractMap.SimpleEntry<>("ble_err.h", new HeaderInfo("headers/ble_err.h", SD_MODULE)),
                new AbstractMap.SimpleEntry<>("ble_gattc.h", new HeaderInfo("headers/ble_gattc.h", SD_MODULE)),
                new AbstractMap.SimpleEntry<>("ble_gatts.h", new HeaderInfo("headers/ble_gatts.h", SD_MODULE)),
                new AbstractMap.SimpleEntry<>("ble_hci.h", new HeaderInfo("headers/ble_hci.h", SD_MODULE)),
                new AbstractMap.SimpleEntry<>("ble_types.h", new HeaderInfo("headers/ble_types.h", SD_MODULE)),
                new AbstractMap.SimpleEntry<>("nrf_error.h", new HeaderInfo("headers/nrf_error.h", SD_MODULE)),
                new AbstractMap.SimpleEntry<>("nrf_error_soc.h", new HeaderInfo("headers/nrf_error_soc.h", SD_MODULE)),
                new AbstractMap.SimpleEntry<>("nrf_sd_def.h", new HeaderInfo("headers/nrf_sd_def.h", SD_MODULE)),
                new AbstractMap.SimpleEntry<>("nrf_soc.h", new HeaderInfo("headers/nrf_soc.h", SD_MODULE)),
                new AbstractMap.SimpleEntry<>("ble_gap.h", new HeaderInfo("headers/ble_gap.h", SD_MODULE)),
                new AbstractMap.SimpleEntry<>("ble_gatt.h", new HeaderInfo("headers/ble_gatt.h", SD_MODULE)),
                new AbstractMap.SimpleEntry<>("ble.h", new HeaderInfo("headers/ble.h", SD_MODULE)),
                new AbstractMap.SimpleEntry<>("ble_ranges.h", new HeaderInfo("headers/ble_ranges.h", SD_MODULE)),
                new AbstractMap.SimpleEntry<>("nrf_error_sdm.h", new HeaderInfo("headers/nrf_error_sdm.h", SD_MODULE)),
                new AbstractMap.SimpleEntry<>("nrf_nvic.h", new HeaderInfo("headers/nrf_nvic.h", SD_MODULE)),
                new AbstractMap.SimpleEntry<>("nrf_sdm.h", new HeaderInfo("headers/nrf_sdm.h", SD_MODULE)),
                new AbstractMap.SimpleEntry<>("nrf_svc.h", new HeaderInfo("headers/nrf_svc.h", SD_MODULE)))
                .collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue));

        topDir = inDir;
        headerCollector = collector;
    }

    public void setModulesCollector(final ModulesCollector m) {
        modulesCollector = m;
    }

    public void setConfigSwitchCollector(final ConfigSwitchCollector col) {
        this.configSwitchCollector = col;
    }

    public void process() {
        final File[] f = topDir.listFiles();
        // Files lying directly in the top directory are never rewritten; only its subdirectories
        // are walked, each with a null parent so its module is marked top-level.
        if (f != null) for (final File c : f) {
            if (c.isDirectory() && isNotExcluded(c)) {
                processFiles(c, null);
            }
        }
    }

    private void processFiles(final @NotNull File dir, Module parentModule) {
        File[] f = dir.listFiles();
        if (f != null) {
            // m stays null without a modules collector; every use of m below sits behind the same
            // null check.
            Module m = null;
            if (modulesCollector != null) {
                m = modulesCollector.createModuleForPath(dir.toPath());
                if (parentModule != null) {
                    parentModule.addChild(m);
                } else {
                    m.isTopLevel = true;
                }
            }

            for (File c : f) {
                if (c.isFile()) {
                    String filename = c.getName();
                    final int i = filename.lastIndexOf('.');
                    // Skips names with no dot, a leading dot or a trailing dot; for "main.c" the
                    // dot is at 4 and the extension compared is ".c".
                    if (i <= 0 || i == filename.length() - 1) continue;
                    if (filename.substring(i).equals(".c") || filename.substring(i).equals(".cpp") ||
                            filename.substring(i).equals(".h") || filename.substring(i).equals(".hpp")) {
                        if (modulesCollector != null) {
                            m.collectFile(c);
                            // Assigned before remapIncludes so dependencies from this file land on
                            // this directory's module.
                            currentModule = m;
                        }
                        remapIncludes(c);
                    } else if (filename.substring(i).equals(".s") || filename.substring(i).equals(".S")) {
                        if (modulesCollector != null) {
                            m.collectFile(c);
                        }
                    }
                }
                // Recursion passes this directory's module as parent, so the module tree mirrors
                // the directory tree.
                if (c.isDirectory() && isNotExcluded(c)) {
                    processFiles(c, m);
                }
            }
        }


    }


    private void remapIncludes(final File f) {
        // Both streams are closed by try-with-resources before the rename. On an IOException the
        // original file is left as it was and no rename is attempted.
        try (BufferedWriter writer = prepareTmp(f); BufferedReader reader = new BufferedReader(new FileReader(f))) {
            String line;
            while ((line = reader.readLine()) != null) {
                processLine(line, writer, PathHelper.getRelative(topDir, f));
                if (configSwitchCollector != null) {
                }
            }
        } catch (IOException ex) {
            System.err.println("Error while processing: " + f.getAbsolutePath());
            ex.printStackTrace();
            return;
        }
        renameTmpToDest(f);
    }

    private void renameTmpToDest(final File f) {
        final String tmpPath = f.getAbsolutePath() + "_proc";
        try {
            // Overwrites the source with the rewritten copy.
            Files.move(Paths.get(tmpPath), Paths.get(f.getAbsolutePath()), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void processLine(final String line, final BufferedWriter writer, final String dir) throws IOException {
        // The '#' must be followed directly by the word include, so a line written as "# include"
        // is copied unchanged.
        if (line.matches(".*?[#]\\binclude\\b.*?")) {
            final String includeName = extractIncludeFile(line);
            final RemapEntry possibleIncludes = remapSingleInclude(includeName, Paths.get(dir));
            if (possibleIncludes.choices != null) {
                //we have found match, continue;
                if (modulesCollector != null) {
                    // Special headers add a dependency on their component marker; any other match
                    // adds a raw dependency on its first candidate path.
                    if (possibleIncludes.marker != null) {
                        currentModule.addModuleDependency(possibleIncludes.marker);
                    } else {
                        currentModule.addRawDependency(possibleIncludes.choices.get(0));
                    }
                }
                // For ble.h this writes "// #include "ble.h"", then the include of "headers/ble.h"
                // followed by the component comment, then a blank line. A second or later
                // candidate is written with a "//  " prefix, so only the first stays active.
                writer.write("// ");
                writer.write(line);
                writer.newLine();
                boolean afterFirst = false;
                for (final String s : possibleIncludes.choices) {
                    if (afterFirst) {
                        writer.write("//  ");
                    }
                    writer.write("#include ");
                    writer.write(possibleIncludes.sharpInclude ? '<' : '"');
                    writer.write(s);
                    writer.write(possibleIncludes.sharpInclude ? '>' : '"');
                    if (possibleIncludes.marker != null) {
                        writer.write("    /* ~component:");
                        writer.write(possibleIncludes.marker);
                        writer.write("*/");
                    }
                    writer.newLine();
                    afterFirst = true;
                }
                writer.newLine();
                return;
            }
        }
        writer.write(line);
        writer.newLine();
    }

    /**
     * The special table wins over the collector, whose match is looked up relative to the source
     * file's directory.
     */
    private RemapEntry remapSingleInclude(final String includeName, final Path dir) {
        //first try to look if this particular file needs special canges
        final HeaderInfo newValue = specialIncludes.get(includeName);
        if (newValue != null) {
            return new RemapEntry(newValue);
        }
        //otherwise use the known headers, best matching the directory of the source first
        return new RemapEntry(headerCollector.getBestMatchFor(includeName, dir));
    }


    /**
     * Quotes are tried first, so a line with both quote characters and angle brackets yields the
     * quoted name.
     */
    private String extractIncludeFile(final String line) {
        String result = extractIncludeFile(line, '"', '"');
        return result != null ? result : extractIncludeFile(line, '<', '>');
    }

    /**
     * Takes the text between the first start character and the last end character; for #include
     * <nrf.h> the quote pass returns null and the angle pass gives "nrf.h".
     */
    private String extractIncludeFile(String line, final char startChar, final char endChar) {
        int index = line.indexOf(startChar);
        if (index < 0) {
            return null;
        }
        int index2 = line.lastIndexOf(endChar);
        // A lone quote character makes both indexes equal, which counts as no match.
        if (index2 <= index) {
            return null;
        }
        line = line.substring(index + 1, index2);
        // Names not ending in .h or .hpp give null.
        if (line.endsWith(".h") || line.endsWith(".hpp")) {
            return line;
        }
        return null;
    }


    private BufferedWriter prepareTmp(File f) throws IOException {
        File outFile = new File(f.getAbsolutePath() + "_proc");
        // A leftover copy from an earlier failed run is removed before writing.
        if (outFile.exists()) {
            outFile.delete();
        }
        return new BufferedWriter(new FileWriter(outFile));
    }

    private boolean isNotExcluded(final File file) {
        String rel = PathHelper.getRelative(topDir, file);
        // The last character is dropped before comparing, so a relative path given as "config/"
        // matches the "config" entry.
        rel = rel.substring(0, rel.length() - 1);
        boolean isExcluded = exclusions.contains(rel);
        if (!isExcluded) {
            final int i = FilenameUtils.indexOfLastSeparator(rel);
            if (i > 0) {
                final String last = rel.substring(i + 1);
                isExcluded = exclusionsEnds.contains(last);
            }
        }
        return !isExcluded;
    }
}
