/*
 * Maps each config switch name to the SDK files that depend on it, stored as paths relative to a
 * top directory. The map is filled either by beginCollect followed by addSwitchDependency calls,
 * or read whole from a file that saveDB wrote with Java object serialization. A load or save
 * failure is rethrown as IllegalStateException. getFilesFor answers switch-to-files lookups, and
 * getSymbolsForFile answers the reverse, which UndefinedSymbolsResolver uses to learn a chosen
 * source's switches.
 */
package pl.quavalix.nordicplus.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigSwitchCollector {
    public static final String DEFAULT_DB_FILENAME = "configSwitches.bin";
    private Path topDir;
    private Map<String, List<String>>  switches = new HashMap<>();

    public ConfigSwitchCollector() {
    }

    /**
     * Leaves topDir null, so addSwitchDependency can be used only after beginCollect.
     */
    public ConfigSwitchCollector(File switchesDB) {
        topDir = null;
        loadDB(switchesDB);
    }

    public void saveDB(File file) {
        try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file))){
            oos.writeObject(switches);
        } catch (IOException e) {
            throw new IllegalStateException("Can't save config switches database: " + file, e);
        }
    }

    private void loadDB(File file) {
        try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file))){
            switches = (Map<String, List<String>>)(ois.readObject());
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("Can't load config switches database: " + file, e);
        }
    }

    public void beginCollect(Path topDir) {
        this.topDir = topDir;
        // Clearing first makes each collection pass start empty, which also drops anything loaded
        // from a file.
        switches.clear();
    }

    public void addSwitchDependency(String id, Path filePath) {
        filePath = topDir.relativize(filePath);
        String relPath = filePath.toString();
        // Repeating a call for the same switch and file appends the path again; each list keeps
        // call order.
        switches.computeIfAbsent(id, (key)-> new ArrayList<>()).add(relPath);
    }

    public void dumpSwitches() {
        System.out.println("Collected config switches:");
        for (String s : switches.keySet()) {
            System.out.println("  " + s);
        }
        System.out.println("Count of switches:" + switches.size());
    }

    public List<String> getFilesFor(String symbol) {
        // Returns the stored list itself, or null for an unknown switch.
        return switches.get(symbol);
    }

    public Set<String> getSymbolsForFile(String filePath) {
        Set<String> result = new HashSet<>();
        // Paths are compared as exact strings, so the caller must pass the same relative form that
        // addSwitchDependency stored.
        for (Map.Entry<String, List<String>> entry : switches.entrySet()) {
            for (String inListPath : entry.getValue()) {
                if (inListPath.equals(filePath)) {
                    result.add(entry.getKey());
                    break;
                }
            }
        }
        return result;
    }
}
