/*
 * Builds an index from C and assembly symbol names to the files that define them. It runs ctags
 * over a directory and parses the tab-separated output line by line. A name seen once lives in
 * symbols; when it is seen again it moves to multiSymbols together with every path, so collect
 * keeps each name in at most one of the two maps. saveDB serializes both maps to a file and loadDB
 * reads them back; the File constructor calls loadDB instead of scanning.
 */
package pl.quavalix.nordicplus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.quavalix.nordicplus.processors.StreamLineProcessor;
import pl.quavalix.nordicplus.processors.StreamProcessor;

public class SymbolCollector implements StreamLineProcessor
{
    public static final String DEFAULT_DB_FILENAME = "symbols.bin";
    private Map<String, String>         symbols = new HashMap<>();

    /**
     * some symbol can be defined twice in various file so we store such symbols separatelly
     */
    private Map<String, List<String>>   multiSymbols = new HashMap<>();

    /**
     * Length of the scanned directory string; processLine skips that many characters plus one
     * separator at the start of each reported path.
     */
    private int     cutPoint;
    private boolean isWindows;

    /**
     * Directory that holds the ctags executable; when it is empty, the bare executable name is run
     * and looked up on the PATH.
     */
    private String  CTagsPath = "";

    public SymbolCollector()
    {
        // Selects the executable name, the separator appended to CTagsPath and whether backslashes
        // in ctags output are turned into forward slashes.
        isWindows = System.getProperty("os.name")
                .toLowerCase().startsWith("windows");
    }

    public SymbolCollector(File dbFile)
    {
        loadDB(dbFile);
    }

    public void collect(Path dirToScan)
    {
        // Each scan starts from empty maps, so results from an earlier scan or a loaded database
        // are dropped.
        symbols.clear();
        multiSymbols.clear();
        System.out.println("Collecting symbols...");
        cutPoint = dirToScan.toString().length();

        if(dirToScan.toString().endsWith("/"))
            ++cutPoint;

        if(CTagsPath != null && CTagsPath.length() > 0)
        {
            String endChar = isWindows ? "\\" : "/";

            // The separator is appended only once so the executable name can be joined directly,
            // e.g. C:\tools becomes C:\tools\ and then C:\tools\ctags.exe.
            if(!CTagsPath.endsWith(endChar))
                 CTagsPath += endChar;
        }

        String exeName = isWindows ? "ctags.exe" : "ctags";
        // Header files are excluded and "-f -" makes ctags write the tags to standard output,
        // which is streamed into processLine.
        String[] ctagCmd = { CTagsPath + exeName, "-R", "--exclude=*.h", "--languages=c,asm", "-f", "-", dirToScan.toString() };

        ProcessBuilder builder = new ProcessBuilder(ctagCmd);

        // With stderr merged, ctags error text also reaches processLine, which ignores any line
        // that lacks two tabs.
        builder.redirectErrorStream(true);

        System.out.println("CTags cmd: " + String.join(" ", ctagCmd));
        try
        {
            Process process = builder.start();

            StreamProcessor processor = new StreamProcessor(this);
            processor.process(process.getInputStream());
        }
        catch (IOException e)
        {
            System.out.println("Collecting failed, please check if you have 'ctags' installed in " +
                    "system");
            e.printStackTrace();
        }
        // A name defined in several files counts once, however many files define it.
        int count = symbols.size() + multiSymbols.size();
        System.out.println("Collected " + count + " symbols.");
    }

    public void saveDB(File file)
    {
        try( ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file)) )
        {
            // The maps are written in this order, and loadDB reads them back in the same order.
            oos.writeObject(symbols);
            oos.writeObject(multiSymbols);
        }
        catch (IOException e)
        {
            throw new IllegalStateException("Can't save symbols database: " + file, e);
        }
    }

    public void loadDB(File file)
    {
        try( ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file)) )
        {
            symbols = (Map<String, String>)ois.readObject();
            multiSymbols = (Map<String, List<String>>)ois.readObject();
        }
        catch (IOException | ClassNotFoundException e)
        {
            throw new IllegalStateException("Can't load symbols database: " + file, e);
        }
    }

    @Override
    public void processLine(String line)
    {
        // lines starting with '!' are ctags pseudo-tags, not symbols
        if(!line.startsWith("!"))
        {
            if(isWindows)
            {
                // Backslashes become forward slashes and doubled slashes are collapsed, so the
                // stored paths use '/'.
                line = line.replace('\\','/');
                line  = line.replaceAll("//", "/");
            }
            // A ctags line is name, tab, file, tab, pattern; only the first two fields are used.
            int tabIndex = line.indexOf('\t');
            int secondTabIndex = line.indexOf('\t', tabIndex + 1);

            if(tabIndex >= 0 && secondTabIndex >= 0)
            {
                String symbol = line.substring(0, tabIndex);
                // Example: scanning /sdk gives cutPoint 4, and for the line
                // "foo<TAB>/sdk/lib/a.c<TAB>..." tabIndex is 3, so the path starts at 3+1+4+1 = 9
                // and reads lib/a.c.
                String path = line.substring(tabIndex + 1 + cutPoint + 1, secondTabIndex);
                collect(symbol, path);
            }
        }
    }

    private void collect(String symbol, String path)
    {
        // This check comes first, so a third or later definition is appended to the list and never
        // goes back into symbols.
        List<String> multi = multiSymbols.get(symbol);

        if(multi != null)
        {
            multi.add(path);
            return;
        }

        // On a second definition both paths move into a new list and the name is removed from
        // symbols, e.g. foo in a.c and then b.c gives multiSymbols foo=[a.c, b.c].
        String old = symbols.put(symbol, path);

        if(old != null)
        {
            List<String> list = new ArrayList<>(4);
            list.add(old);
            list.add(path);
            multiSymbols.put(symbol, list);
            symbols.remove(symbol);
        }
    }

    /**
     * Returns a new one-element list for a name defined once, the stored list itself for a name
     * defined several times, and null for an unknown name.
     */
    public List<String> getFilesFor(String symbol)
    {
        List<String> result;
        String path = symbols.get(symbol);

        if(path != null)
        {
            result = new ArrayList<>();
            result.add(path);
        }
        else
        {
            result = multiSymbols.get(symbol);
        }
        return result;
    }

    public void setCTagsPath(String CTagsPath)
    {
        this.CTagsPath = CTagsPath;
    }

    public String getCTagsPath()
    {
        return this.CTagsPath;
    }
}
