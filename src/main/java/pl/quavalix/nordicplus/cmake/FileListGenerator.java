/*
 * Maintains a file of CMake SET(...) lists of file paths. The constructor parses an existing file
 * into named lists, addFile appends paths, and commit rewrites the whole file from memory. Parsing
 * works line by line, and currentList is the list being filled between a line that starts with
 * set( and its closing parenthesis. Lists keep insertion order and drop duplicate paths. A list
 * may carry a PUBLIC, PRIVATE, SHARED or INTERFACE keyword, which commit writes back after the
 * name.
 */
package pl.quavalix.nordicplus.cmake;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FileListGenerator
{
    enum ListType
    {
        /**
         * Means no keyword follows the list name, so commit writes none.
         */
        NONE,
        PRIVATE,
        PUBLIC,
        SHARED,
        INTERFACE,
    }

    private static class FileList
    {
        public String name;
        final ListType type;
        Set<String> files;

        FileList(ListType type)
        {
            this.type = type;
            files = new LinkedHashSet<>();
        }
    }

    /**
     * Keys begin with a space so a keyword only matches after a separator; toMap guarantees no
     * order, so when a line has several keywords it is not fixed which one wins.
     */
    private final Map<String, ListType> typesMatch = Stream.of(
            new AbstractMap.SimpleEntry<>(" public", ListType.PUBLIC),
            new AbstractMap.SimpleEntry<>(" private", ListType.PRIVATE),
            new AbstractMap.SimpleEntry<>(" shared", ListType.SHARED),
            new AbstractMap.SimpleEntry<>(" interface", ListType.INTERFACE))
            .collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue));

    /**
     * LinkedHashMap keeps lists in the order they were first seen, which is the order commit
     * writes them.
     */
    private Map<String, FileList> lists = new LinkedHashMap<>();

    private File                    workFile;
    private FileList                currentList;
    private boolean                 isWindows;

    public FileListGenerator(File workFile)
    {
        this.workFile = workFile;

        isWindows = System.getProperty("os.name")
                .toLowerCase().startsWith("windows");

        // A missing file starts with no lists, and commit creates it.
        if(workFile.exists())
            parseFile();
    }

    public void commit()
    {
        // FileOutputStream truncates, so the file is fully regenerated, and anything outside SET
        // blocks is lost, including lines that start with '!'.
        try(BufferedWriter writer
                    = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(workFile))))
        {
            for(Map.Entry<String, FileList> entry : lists.entrySet())
            {
                FileList fileList = entry.getValue();
                // Example: list SRC of type PUBLIC holding a.c is written as "SET(SRC PUBLIC", "
                // a.c", ")" and a blank line.
                writer.write("SET(");
                writer.write(entry.getKey());
                if(fileList.type != ListType.NONE)
                {
                    writer.write(' ');
                    writer.write(fileList.type.name());
                }
                writer.newLine();
                for(String f : fileList.files)
                {
                    writer.write("  ");
                    writer.write(f);
                    writer.newLine();
                }
                writer.write(")");
                writer.newLine();
                writer.newLine();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public void addFile(String listName, String filePath)
    {
        // Only on Windows are backslashes turned into '/' and doubled slashes collapsed, and each
        // change is printed.
        if(isWindows)
        {
            System.out.print(filePath + " -> ");
            filePath = filePath.replace('\\','/');
            filePath = filePath.replace("//", "/");
            System.out.println(filePath);
        }
        // An unknown list name is created with no keyword; adding a path the list already holds
        // changes nothing, because files is a set.
        lists.computeIfAbsent(listName, k -> new FileList(ListType.NONE)).files.add(filePath);
    }

    private void parseFile()
    {
        try(BufferedReader reader
                    = new BufferedReader(new InputStreamReader(new FileInputStream(workFile))))
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                if(!line.startsWith("!"))
                    processLine(line);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    private void processLine(String line)
    {
        String lcLine = line.toLowerCase();
        // Matching ignores case but the line must begin with set( exactly; an indented line counts
        // as a file entry while a list is open and is ignored otherwise.
        if(lcLine.startsWith("set("))
        {
            currentList = extractListDefinition(line);
            // A repeated name reuses the existing list, so later entries join the first list and
            // the new keyword is dropped.
            if(lists.containsKey(currentList.name))
            {
                System.out.println("Multiple lists with this same name! Lists will be merged!");
                currentList = lists.get(currentList.name);
            }
            else
                lists.put(currentList.name, currentList);
        }
        else if(currentList != null)
        {
            // A ')' in the first column ends the list and adds nothing; text before a later ')' is
            // added as the final entry and then the list ends, e.g. "  b.c)" adds b.c.
            int i = line.indexOf(")");

            if(i >= 0)
            {
                if(i == 0)
                {
                    currentList = null;
                    return;
                }
                line = line.substring(0, i);
            }

            // Trimming removes indentation, and blank lines add nothing.
            line = line.trim();

            if(line.length() > 0)
                currentList.files.add(line);

            if(i > 0)
                currentList = null;
        }
    }

    private FileList extractListDefinition(String line)
    {
        String lcLine = line.toLowerCase();
        ListType foundType = ListType.NONE;

        int i = 0;
        for(Map.Entry<String, ListType> entry : typesMatch.entrySet())
        {
            i = lcLine.indexOf(entry.getKey());
            if(i > 0)
            {
                foundType = entry.getValue();
                break;
            }
        }

        // With no keyword found, i is -1 or 0 after the loop, so the name runs to the end of the
        // line, e.g. "set(HDR" gives HDR with NONE while "SET(SRC PUBLIC" gives SRC with PUBLIC.
        i = i > 0 ? i : lcLine.length();

        FileList result = new FileList(foundType);

        // Cutting from the original line keeps the name's case, while the keyword search used the
        // lowercased copy.
        result.name = line.substring("set(".length(), i).trim();

        return result;
    }
}
