/*
 * Appends CMake commands to the CMakeLists.txt of one directory through a single buffered writer
 * that stays open for the object's lifetime. Each add or link method writes one complete command
 * block. I/O errors are printed rather than thrown, so the caller's later calls still run.
 */
package pl.quavalix.nordicplus.cmake;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Set;

import pl.quavalix.nordicplus.Module;

public class CMakeListsWriter implements AutoCloseable
{
    private BufferedWriter writer;

    private final Path dir;

    public CMakeListsWriter(Path folderPath)
    {
        // Opening the file here empties any existing CMakeLists.txt as soon as the object is
        // built, even if no builder writes to it; if opening fails, writer stays null and each
        // later call tries again through createWriter.
        this.dir = folderPath;
        try {
            createWriter();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void addSubdirectory(Path p)
    {
        try {
            createWriter();
            writer.write("add_subdirectory(");
            // The path is written relative to this directory with '/' separators, e.g. dir /sdk
            // and child /sdk/components/libs give add_subdirectory(components/libs).
            writer.write(dir.relativize(p).toString().replace(File.separatorChar, '/'));
            writer.write(")");
            writer.newLine();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void createWriter() throws IOException {
        // The null check keeps a single open stream, however many commands are written.
        if(writer == null)
        {
            File file = new File(dir.toString(),"CMakeLists.txt");
            // FileWriter without the append flag truncates, so the file holds only what this
            // writer produces.
            writer = new BufferedWriter(new FileWriter(file));
        }
    }

    @Override
    public void close() throws Exception
    {
        // Skipped when the file was never opened.
        if(writer != null)
            writer.close();
    }

    public void addLibraryInterface(String name)
    {
        try {
            createWriter();
            writer.write("add_library(");
            writer.write(name);
            writer.write(" INTERFACE)");
            writer.newLine();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void addInterfaceIncludeDir(String name, Set<String> dirs)
    {
        try {
            createWriter();
            writer.write("target_include_directories(");
            writer.write(name);
            writer.write(" INTERFACE");
            writer.newLine();
            // The module's own source directory is always listed first, then each given directory
            // below it, e.g. {inc/} adds $<BUILD_INTERFACE:${CMAKE_CURRENT_SOURCE_DIR}/inc/>.
            writer.write("  $<BUILD_INTERFACE:${CMAKE_CURRENT_SOURCE_DIR}>");
            writer.newLine();
            for(String src : dirs)
            {
                writer.write("  $<BUILD_INTERFACE:${CMAKE_CURRENT_SOURCE_DIR}/");
                writer.write(src);
                writer.write(">");
                writer.newLine();
            }
            writer.write(")");
            writer.newLine();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void addInterfaceSources(String name, Set<String> sources)
    {
        try {
            createWriter();
            writer.write("target_sources(");
            writer.write(name);
            writer.write(" INTERFACE");
            writer.newLine();
            // An empty set still produces an empty target_sources block, so InterfaceBuilder calls
            // this only when sources exist.
            for(String src : sources)
            {
                writer.write("  $<BUILD_INTERFACE:${CMAKE_CURRENT_SOURCE_DIR}/");
                writer.write(src);
                writer.write(">");
                writer.newLine();
            }
            writer.write(")");
            writer.newLine();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void linkLibraries(String name, Set<Module> dependencies)
    {
        try {
            createWriter();
            writer.write("target_link_libraries(");
            writer.write(name);
            writer.write(" INTERFACE");
            writer.newLine();
            for(Module m : dependencies)
            {
                writer.write("  ");
                // Each dependency is referenced by its module name, the same string that
                // InterfaceBuilder passes to addLibraryInterface.
                writer.write(m.name);
                writer.newLine();
            }
            writer.write(")");
            writer.newLine();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
