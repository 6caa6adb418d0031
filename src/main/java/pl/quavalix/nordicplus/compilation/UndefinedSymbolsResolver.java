/*
 * Turns linker "undefined reference to `name'" lines and compiler "implicit declaration of
 * function 'name'" lines into SDK source files to add to the build. Each symbol is looked up
 * through SymbolCollector. The first file found is written under EXTRA_SDK_SOURCE_FILES as a plain
 * entry, and any further candidates are written prefixed with "#", all against the SDK root
 * variable reference. Config switches tied to each chosen file accumulate across lines, so
 * dumpRequiredSwitches can print them once the output is consumed. The counters report symbols
 * seen versus symbols located.
 */
package pl.quavalix.nordicplus.compilation;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pl.quavalix.nordicplus.SymbolCollector;
import pl.quavalix.nordicplus.cmake.FileListGenerator;
import pl.quavalix.nordicplus.config.ConfigSwitchCollector;
import pl.quavalix.nordicplus.processors.StreamLineProcessor;

/**
 * translates undefined symbols to files
 */
public class UndefinedSymbolsResolver implements StreamLineProcessor {

    private static final String EXTRA_FILES_VARIABLE = "EXTRA_SDK_SOURCE_FILES";

    private final String SDK_ROOT;
    private final ConfigSwitchCollector cfgSwitchCollector;
    private SymbolCollector symbolCollector;
    private int foundCount;
    private int undefinedCount;
    private FileListGenerator extraFiles;

    /**
     * Holds the union of switches over every resolved file; being a HashSet, it prints each switch
     * once and in no fixed order.
     */
    private final Set<String> cfgSwitches = new HashSet<>();

    public int getFoundCount() {
        return foundCount;
    }

    public int getUndefinedCount() {
        return undefinedCount;
    }

    public UndefinedSymbolsResolver(SymbolCollector symbolCollector,
                                    ConfigSwitchCollector cfgSwitchCollector,
                                    FileListGenerator extraFiles,
                                    String sdkRootVarName) {
        this.symbolCollector=symbolCollector;
        this.extraFiles = extraFiles;
        this.cfgSwitchCollector = cfgSwitchCollector;
        this.SDK_ROOT = "${" + sdkRootVarName +"}";
    }

    @Override
    public void processLine(String line) {
        // Both checks run on every line, so a line carrying both phrases is counted twice.
        processUndefinedSymbol(line);
        processImplicitDeclaration(line);
    }

    private void processImplicitDeclaration(String line) {
        final String MATCH = "implicit declaration of function '";
        int i = line.indexOf(MATCH);
        if (i > 0) {
            i+=MATCH.length();
            int i2 = line.indexOf('\'', i);
            // indexOf from i returns either -1 or a position at or after i, so this throws only
            // when the closing quote is missing.
            if (i2 < i) {
                throw new IllegalArgumentException("Malformed line: "+line);
            }
            String symbol = line.substring(i, i2);
            undefinedCount++;
            processMissingSymbol(symbol);
        }
    }

    private void processUndefinedSymbol(String line) {
        final String MATCH = "undefined reference to `";
        int i = line.indexOf(MATCH);
        if (i > 0) {
            i+=MATCH.length();
            // The name opens with a backtick and closes with an apostrophe, so "undefined
            // reference to `foo'" yields "foo".
            int i2 = line.indexOf('\'', i);
            if (i2 < i) {
                throw new IllegalArgumentException("Malformed line: "+line);
            }
            String symbol = line.substring(i, i2);
            undefinedCount++;
            processMissingSymbol(symbol);
        }
    }

    private void processMissingSymbol(String symbol) {
        //resolve symbols using symbol collector!
        List<String> files = symbolCollector.getFilesFor(symbol);
        // A null list means the symbol is unknown. It is only reported, and foundCount and the
        // file list stay unchanged.
        if (files == null) {
            System.out.println("Unable to locate symbol:" + symbol);
        }
        else {
            //get switches for file
            Set<String> switches =
                cfgSwitchCollector.getSymbolsForFile(files.get(0));
            cfgSwitches.addAll(switches);

            dumpSymbolMap(symbol, files.get(0), switches);
            foundCount ++;

            //add first file with no #
            extraFiles.addFile(EXTRA_FILES_VARIABLE, SDK_ROOT + "/"+files.get(0));

            //add rest with #
            for (int t=1;t<files.size();t++) {
                extraFiles.addFile(EXTRA_FILES_VARIABLE, "#"+SDK_ROOT + "/"+files.get(t));
            }
        }
    }

    private void dumpSymbolMap(String symbol, String destPath, Set<String> switches ) {
        System.out.println(symbol +" -> "+ destPath);
    }

    public void dumpRequiredSwitches() {
        if (cfgSwitches.size()>0) {
            System.out.println("Following switches should be enabled in app_config.h");
            for (String s : cfgSwitches) {
                // Prints switches in the same "#define X_ENABLED 1" form that ConfigParser
                // recognizes, so switch FOO becomes "#define FOO_ENABLED 1".
                System.out.println("#define " + s + "_ENABLED 1");
            }
        }
    }
}
