/*
 * Scans lines of C/C++ sources and headers during a directory crawl for "#if NRF_MODULE_ENABLED("
 * and reports each switch name, with the file it appears in, to the collector. onCrawlBegin starts
 * collection at the top directory. onFileBegin accepts only .c, .cpp, .h and .hpp files and
 * remembers the path that processLine reports; onFileEnd clears it again.
 */
package pl.quavalix.nordicplus.processors;

import java.io.File;
import java.nio.file.Path;

import pl.quavalix.nordicplus.config.ConfigSwitchCollector;
import pl.quavalix.nordicplus.helpers.CrawlerConsumer;

public class ConfigSwitchProcessor implements CrawlerConsumer, StreamLineProcessor {
    private final ConfigSwitchCollector collector;
    private Path currentFilePath;

    public ConfigSwitchProcessor(ConfigSwitchCollector collector) {
        this.collector = collector;
    }

    @Override
    public void onCrawlBegin(File topDir) {
        collector.beginCollect(topDir.toPath());
    }

    @Override
    public void onCrawlEnd() {

    }

    @Override
    public boolean onFileBegin(File file) {
        String filename = file.getAbsolutePath();
        boolean willProcess = filename.endsWith(".c")||filename.endsWith(".cpp")|| filename.endsWith(".h") || filename.endsWith(".hpp");
        if (willProcess) {
            currentFilePath = file.toPath();
        }
        return willProcess;
    }

    @Override
    public void onFileEnd() {
        currentFilePath = null;
    }

    @Override
    public void onFolderBegin(File file) {

    }

    @Override
    public void onFolderEnd(File file) {

    }

    @Override
    public void processLine(String line) {
        final String MATCH = "#if NRF_MODULE_ENABLED(";
        int i = line.indexOf(MATCH);
        if (i>=0) {
            i += MATCH.length();
            // For "#if NRF_MODULE_ENABLED(TWI)", i moves past the prefix to the 'T' and end finds
            // the ')', giving "TWI"; a missing ')' (end is -1) or an empty name (end equals i)
            // adds nothing.
            int end = line.indexOf(')', i);
            if (end > i) {
                collector.addSwitchDependency(line.substring(i, end), currentFilePath);
            }
        }
    }
}
