/*
 * Relativizes a file against a top directory, either through URIs as a '/'-separated string or
 * through Path.relativize.
 */
package pl.quavalix.nordicplus.helpers;

import java.io.File;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

public class PathHelper {
    public static String getRelative(@NotNull File topDir, @NotNull  File file){
        return topDir.toURI().relativize(file.toURI()).getPath();
    }

    public static Path getRelativePath(@NotNull Path topDir, @NotNull File file) {
        return topDir.relativize(file.toPath());
    }
}
