/*
 * Scans compiler output line by line for missing-header errors, finds the header inside the SDK
 * tree, and records the directory it resolves from as an extra include search directory.
 * processLine takes the header name from the "fatal error:" part of a line. findDirForMissingFile
 * then walks the SDK for that name. A hit is passed to the shared FileListGenerator under
 * SDK_SEARCH_DIRECTORIES, prefixed with the SDK root variable reference. The two counters let
 * callers compare errors seen with errors resolved.
 */
package pl.quavalix.nordicplus.compilation;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;

import pl.quavalix.nordicplus.cmake.FileListGenerator;
import pl.quavalix.nordicplus.processors.StreamLineProcessor;

/**
 * We're observing compilation log from command-line
 * the log should contain information about missing files like:
 *
 * components/boards/pca20006_patch.c:41:10: fatal error: app_error.h: No such file or directory
 *  #include "app_error.h"
 *           ^~~~~~~~~~~~~
 * compilation terminated.
 */
public class FileNotFoundResolver implements StreamLineProcessor {
    private final String SDK_ROOT;

    private static final String INCLUDE_DIR_VARIABLE = "SDK_SEARCH_DIRECTORIES";
    private final FileListGenerator extraFiles;
    private final Path sdkDir;
    //statistics
    private int errorsFound;
    private int errorsResolved;



    public FileNotFoundResolver(Path sdkDir,
                                FileListGenerator extraFiles,
                                String rootVarName) {
        this.extraFiles = extraFiles;
        this.sdkDir = sdkDir;
        // Turns the variable name into a reference such as "${ROOT}", so recorded directories are
        // written against the SDK root variable rather than the local sdkDir path.
        this.SDK_ROOT = "${" + rootVarName + "}";

    }

    public int getErrorsFound() {
        return errorsFound;
    }

    public int getErrorsResolved() {
        return errorsResolved;
    }

    @Override
    public void processLine(String line) {
        final String MATCH= "No such file or directory";
        int i = line.indexOf(MATCH);
        // The phrase must appear after position zero. A matching line is counted as found even if
        // extractFile then yields no name, so errorsFound can exceed errorsResolved.
        if (i > 0) {
            errorsFound++;
            //process line
            String fileName = extractFile(line);
            if (fileName == null) {
                return;
            }
            //find dir for file in question
            String includeDir = findDirForMissingFile(fileName);
            if (includeDir != null) {
                //got it!
                errorsResolved++;
                extraFiles.addFile(INCLUDE_DIR_VARIABLE, SDK_ROOT + "/"+includeDir);
            }
        }
    }

    private String findDirForMissingFile(String fileName) {
        ArrayList<Path> results = new ArrayList<>();
        // the include dir is the folder from which the include name, subfolders and all, resolves
        final int depth = Paths.get(fileName).getNameCount();
        try {
            Files.walk(sdkDir)
                    .filter((path) -> path.endsWith(fileName))
                    .forEach((path)->{
                        for (int i = depth; i > 0; i--) {
                            path = path.getParent();
                        }
                        results.add(sdkDir.relativize(path));
                    });
        } catch (IOException e) {
            e.printStackTrace();
        }

        // When several copies exist, the walk order decides which directory is used; the others
        // are only printed.
        if (results.size() > 1) {
            System.out.println("Multiple directories for file "+ fileName + " found:");
            results.forEach((path)->System.out.println("  " + path));
            System.out.println("Using first one!");
        }
        return  results.size()>0 ? results.get(0).toString() : null;
    }

    private String extractFile(String line) {
        final String MATCH = "fatal error:";
        int i = line.indexOf(MATCH);
        if (i < 0) {
            return null;
        }
        // For "pca20006_patch.c:41:10: fatal error: app_error.h: No such file or directory", the
        // trimmed text between "fatal error:" and the next colon is "app_error.h".
        i+=MATCH.length();
        int i2 = line.indexOf(":", i);
        if (i2 < 0){
            return null;
        }
        return line.substring(i, i2).trim();
    }
}
