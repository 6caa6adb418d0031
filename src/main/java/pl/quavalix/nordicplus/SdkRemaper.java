/*
 * Crawls an SDK directory tree in two passes and then writes CMake files from the modules it
 * found. processSdkStruct first crawls with a HeaderCollector alone, then crawls again with
 * include, config-switch and module consumers attached. It stores the new ConfigSwitchCollector
 * and ModulesCollector in static fields. collectDB runs that step itself; generateCMake only reads
 * modulesCollector, so processSdkStruct must have run before it. duplicateSdk copies a tree,
 * optionally deleting the target first.
 */
package pl.quavalix.nordicplus;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

import pl.quavalix.nordicplus.cmake.CMakeGenerator;
import pl.quavalix.nordicplus.cmake.ComponentBuilder;
import pl.quavalix.nordicplus.cmake.ExamplesBuilder;
import pl.quavalix.nordicplus.cmake.InterfaceBuilder;
import pl.quavalix.nordicplus.cmake.UmbrellaBuilder;
import pl.quavalix.nordicplus.config.ConfigSwitchCollector;
import pl.quavalix.nordicplus.helpers.DirectoryCrawler;
import pl.quavalix.nordicplus.processors.ConfigSwitchProcessor;
import pl.quavalix.nordicplus.processors.IncludeProcessor;

public class SdkRemaper
{
    /**
     * Null until the first processSdkStruct call, which replaces it with a new collector on every
     * call.
     */
    public static ConfigSwitchCollector configSwitchCollector;

    public  static ModulesCollector modulesCollector;

    private static void collectDB(File sdkDir)
    {
        System.out.println("Collecting SDK artifacts...");

        // This call rebuilds configSwitchCollector, which the next two lines read.
        processSdkStruct(sdkDir, false); //at this point only collecting artifacts is necessary

        // The database file is written into the SDK root under the collector's default name.
        configSwitchCollector.saveDB(new File(sdkDir.toString(), ConfigSwitchCollector.DEFAULT_DB_FILENAME));
        configSwitchCollector.dumpSwitches();

        System.out.println("Done, time to cry :)");
    }

    public static void duplicateSdk(File inDir, File outDir, boolean doClean)
    {
        // Deletion happens only when doClean is set and the target exists; a failed delete returns
        // before copying, so nothing is copied onto a partly deleted tree.
        if(doClean && outDir.exists())
        {
            System.out.println("Deleting existing destination: \n" + outDir.getAbsolutePath());

            try {
                FileUtils.deleteDirectory(outDir);
            } catch (IOException e) {e.printStackTrace(); return;}

            System.out.println("Done.");
        }
        System.out.println("Making copy\nfrom:" + inDir + "\nto:" + outDir);
        try {
            // When outDir is kept, copyDirectory copies into it and overwrites files of the same
            // name, while files already there that have no counterpart stay.
            FileUtils.copyDirectory(inDir, outDir);
        } catch (IOException e) {e.printStackTrace(); return;}
        System.out.println("Done.");
    }

    public static void processSdkStruct(File sdkDir, boolean modifyFiles)
    {
        System.out.println("Collecting headers...");
        HeaderCollector headerCollector = new HeaderCollector();
        // The first crawl only gathers headers, so the include pass below can look up headers from
        // anywhere in the tree.
        DirectoryCrawler directoryCrawler = new DirectoryCrawler(sdkDir, headerCollector,false);
        directoryCrawler.addConsumer(headerCollector);
        directoryCrawler.process();

        System.out.println("Processing files...");
        configSwitchCollector = new ConfigSwitchCollector();
        ConfigSwitchProcessor configSwitchProcessor = new ConfigSwitchProcessor(configSwitchCollector);

        modulesCollector = new ModulesCollector();

        IncludeProcessor includeProcessor = new IncludeProcessor(headerCollector, modifyFiles);
        includeProcessor.setModulesCollector(modulesCollector);

        directoryCrawler = new DirectoryCrawler(sdkDir, includeProcessor, true);

        directoryCrawler.addConsumer(modulesCollector);
        directoryCrawler.addConsumer(includeProcessor);
        directoryCrawler.addConsumer(configSwitchProcessor);
        directoryCrawler.addFileProcessor(configSwitchProcessor);
        directoryCrawler.addFileProcessor(includeProcessor);

        directoryCrawler.process();

        System.out.println("Resolving modules dependencies...");
        // Dependencies are resolved only after the second crawl has visited every module.
        modulesCollector.resolveDependencies();
    }

    public static void generateCMake(File sdkDir)
    {
        System.out.println("Generating CMakes...");
        CMakeGenerator cMakeGenerator = new CMakeGenerator();

        // Builders are kept in a HashSet, so the order given here is not the order in which they
        // run.
        cMakeGenerator
                .addBuilder(new InterfaceBuilder())
                .addBuilder(new UmbrellaBuilder())
                .addBuilder(new ComponentBuilder())
                .addBuilder(new ExamplesBuilder());

        // Each module from the collector's iterator goes to the generator's accept, which writes
        // that module's CMakeLists.txt.
        modulesCollector.getModules().forEachRemaining(cMakeGenerator);

        System.out.println("Done, time to cry :)");
    }

}
