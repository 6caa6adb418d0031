/*
 * Rewrites #include lines in C/C++ sources and headers found during a directory crawl, and reports
 * what each folder depends on. Folders push and pop their relative path on dirStack, so the
 * innermost folder gives context for every include, and each accepted file gets a writer onto a
 * sibling "_proc" file. processLine resolves a quoted or bracketed header from a fixed table or
 * through the HeaderCollector and records a module or raw dependency. When remapping, it writes
 * the commented original plus the replacement includes and copies all other lines verbatim;
 * onFileEnd then closes the writer and moves the temp file over the original.
 */
package pl.quavalix.nordicplus.processors;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.AbstractMap;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FilenameUtils;
import org.jetbrains.annotations.NotNull;

import pl.quavalix.nordicplus.HeaderCollector;
import pl.quavalix.nordicplus.ModulesCollector;
import pl.quavalix.nordicplus.helpers.CrawlerConsumer;
import pl.quavalix.nordicplus.helpers.DirectoryCrawlerFilter;
import pl.quavalix.nordicplus.helpers.PathHelper;

public class IncludeProcessor implements CrawlerConsumer, DirectoryCrawlerFilter, StreamLineProcessor {
    /**
     * Relative folder paths excluded outright by an exact match in isExcluded.
     */
    private Set<String> exclusions;
    /**
     * Folder names excluded when they are the last segment of a nested relative path.
     */
    private Set<String> exclusionsEnds;
    private Map<String,HeaderInfo> specialIncludes;

    /**
     * Replacement path for a fixed include, with an optional component marker; a null marker makes
     * the dependency raw instead of a module dependency.
     */
    private static class HeaderInfo {
        HeaderInfo(String include) {
            finalInclude = include;
            componentMarker = null;
        }
        HeaderInfo(String include, String marker) {
            finalInclude = include;
            componentMarker = marker;
        }
        final String finalInclude;
        final String componentMarker;
    }

    /**
     * Resolved form of one include: from a HeaderInfo it has a single quoted choice carrying that
     * marker; from a collector list it has all listed choices in angle brackets and no marker.
     */
    private static class RemapEntry {
        RemapEntry(HeaderInfo info) {
            choices = Collections.singletonList(info.finalInclude);
            sharpInclude = false;
            marker = info.componentMarker;
        }
        RemapEntry(List<String> choiceList) {
            choices = choiceList;
            sharpInclude = true;
            marker = null;
        }

        final List<String> choices;
        final boolean sharpInclude;
        final String marker;
    }

    private static final String SD_MODULE = "components_softdevice";

    private File topDir;
    private final HeaderCollector headerCollector;
    /**
     * Open only between prepareTmp and onFileEnd while remapping, otherwise null, and in that case
     * processLine writes nothing.
     */
    private BufferedWriter writer;
    private Deque<Path> dirStack;
    private ModulesCollector modulesCollector;
    /**
     * Set for every accepted file even without remapping; onFileEnd uses it to decide whether to
     * call renameTmpToDest.
     */
    private File fileBeingProcessed;
    private boolean remapFiles;


    public IncludeProcessor(@NotNull HeaderCollector collector, boolean remapFiles) {
        exclusions = new HashSet<>(Arrays.asList("config"));
        exclusionsEnds = new HashSet<>(Arrays.asList("Output", "hex", "ses", "iar", "arm4", "arm5_no_packs"));

        // sdk_config.h keeps its name and has no marker, while each other entry maps to a path
        // under headers/ tagged with SD_MODULE, so it becomes a module dependency and its
        // rewritten line carries a component tag. Collectors.toMap throws on duplicate keys, so
        // each name may appear only once.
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
                new AbstractMap.SimpleEntry<>("nrf_svc.h", new HeaderInfo("headers/nrf_svc.h", SD_MODULE))
        ).collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue));


        dirStack = new ArrayDeque<>();
        this.headerCollector = collector;
        this.remapFiles = remapFiles;
    }

    public void setModulesCollector(ModulesCollector modulesCollector) {
        this.modulesCollector = modulesCollector;
    }

    private void renameTmpToDest() {
        if (fileBeingProcessed==null) {
            throw new IllegalStateException("fileBeingProcessed shouldn't be null here!");
        }
        if (!remapFiles) {
            return;
        }
        String tmpPath = fileBeingProcessed.getAbsolutePath()+"_proc";
        try {
            Files.move(Paths.get(tmpPath), Paths.get(fileBeingProcessed.getAbsolutePath()), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            e.printStackTrace();
        }
        fileBeingProcessed = null;
    }

    @Override
    public void processLine(String line) {
        // matches needs the whole line to match, hence the lazy .*? on both sides; the word
        // boundaries accept "#include" but reject "# include" and "#included", while a
        // commented-out "// #include" still matches.
        if (line.matches(".*?[#]\\binclude\\b.*?")) {
            String includeName = extractIncludeFile(line);
            // includeName is null when neither the quoted form nor the bracketed form names a .h
            // or .hpp file.
            RemapEntry possibleIncludes = remapSingleInclude(includeName, dirStack.peek());
            // A null choice list means the header was not resolved, so the line falls through and
            // is copied unchanged.
            if (possibleIncludes.choices != null) {
                if (modulesCollector!=null) {
                    if (possibleIncludes.marker != null) {
                        modulesCollector.addModuleDependency(dirStack.peek(), possibleIncludes.marker);
                    }
                    else {
                        modulesCollector.addRawDependency(dirStack.peek(), possibleIncludes.choices.get(0));
                    }
                }
                if (remapFiles && writer!=null) {
                    try {
                        writeProcessedLine(line, possibleIncludes);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Returning here keeps the original line from also being copied verbatim below.
                return;
            }
        }
        if (remapFiles && writer!=null) {
            try {
                writer.write(line);
                writer.newLine();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void writeProcessedLine(String line, RemapEntry possibleIncludes) throws IOException {
        writer.write("// ");
        writer.write(line);
        writer.newLine();
        boolean afterFirst = false;
        for (String s : possibleIncludes.choices) {
            if (afterFirst) {
                writer.write("//  ");
            }
            writer.write("#include ");
            writer.write(possibleIncludes.sharpInclude?'<':'"');
            writer.write(s);
            writer.write(possibleIncludes.sharpInclude?'>':'"');
            if (possibleIncludes.marker != null) {
                writer.write("    /* ~component:");
                writer.write(possibleIncludes.marker);
                writer.write("*/");
            }
            writer.newLine();
            afterFirst = true;
        }
        writer.newLine();
    }

    /**
     * The fixed table wins over the collector, so "ble.h" becomes "headers/ble.h" whichever folder
     * includes it.
     */
    private RemapEntry remapSingleInclude(String includeName, Path dir) {
        HeaderInfo newValue = specialIncludes.get(includeName);
        if (newValue != null) {
            return new RemapEntry(newValue);
        }
        return new RemapEntry(headerCollector.getBestMatchFor(includeName, dir));
    }

    /**
     * Quotes are tried first and angle brackets only if that gives nothing, including when the
     * quoted name is not a header.
     */
    private String extractIncludeFile(String line) {
        String result = extractIncludeFile(line, '"', '"');
        return result!=null?result:extractIncludeFile(line, '<', '>');
    }

    /**
     * The name runs from the first startChar to the last endChar: for "#include <nrf/gpio.h>"
     * index is 9 and index2 is 20, giving "nrf/gpio.h". A single quote char makes index2 equal
     * index, and any name not ending in .h or .hpp returns null.
     */
    private String extractIncludeFile(String line, char startChar, char endChar) {
        int index = line.indexOf(startChar);
        if (index < 0 ) {
            return null;
        }
        int index2 = line.lastIndexOf(endChar);
        if (index2 <= index) {
            return null;
        }
        line = line.substring(index+1, index2);
        if (!line.endsWith(".h") && !line.endsWith(".hpp")) {
            return null;
        }
        return line;
    }

    /**
     * The file is recorded before the remap check so onFileEnd still sees it. Any stale "_proc"
     * file is deleted first, and a writer still open here means the previous file never reached
     * onFileEnd. If opening fails, writer stays null and nothing is written for this file.
     */
    private void prepareTmp(File f) {
        fileBeingProcessed = f;
        if (!remapFiles) {
            return;
        }

        File outFile = new File(f.getAbsolutePath()+"_proc");
        if (outFile.exists()) {
            outFile.delete();
        }
        if (writer!=null) {
            throw new IllegalStateException("Writer should be null!");
        }
        try {
            writer = new BufferedWriter(new FileWriter(outFile));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The last character of the relative path is dropped, then the rest is matched exactly against
     * exclusions, and otherwise its segment after the last separator is matched against
     * exclusionsEnds. For "a/b/Output/" this gives "a/b/Output", i is 3 and "Output" is excluded.
     * When there is no separator (i is -1), or it sits at index 0, only the exact match applies.
     */
    @Override
    public boolean isExcluded(File dir) {
        String relPath = PathHelper.getRelative(topDir, dir);
        relPath = relPath.substring(0, relPath.length()-1);
        boolean isExcluded = exclusions.contains(relPath);
        if (!isExcluded) {
            int i = FilenameUtils.indexOfLastSeparator(relPath);
            if (i>0) {
                String last = relPath.substring(i+1);
                isExcluded = exclusionsEnds.contains(last);
            }
        }
        return isExcluded;
    }

    @Override
    public void onCrawlBegin(File topDir) {
        this.topDir = topDir;
    }

    @Override
    public void onCrawlEnd() {

    }

    @Override
    public boolean onFileBegin(File file) {
        String filename = file.getAbsolutePath();
        boolean willProcess = filename.endsWith(".c")||filename.endsWith(".cpp")|| filename.endsWith(".h") || filename.endsWith(".hpp");
        if (willProcess) {
            prepareTmp(file);
        }
        return willProcess;
    }

    /**
     * Closing first flushes the buffered output to disk before the temp file replaces the
     * original.
     */
    @Override
    public void onFileEnd() {
        if (writer!=null) {
            try {
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            writer=null;
        }
        if (fileBeingProcessed!=null) {
            renameTmpToDest();
        }
    }

    /**
     * Each push must be paired with the pop in onFolderEnd, so peek always yields the folder that
     * holds the current file.
     */
    @Override
    public void onFolderBegin(File file) {
        dirStack.push(Paths.get(PathHelper.getRelative(topDir, file)));
    }

    @Override
    public void onFolderEnd(File file) {
        dirStack.pop();
    }
}
