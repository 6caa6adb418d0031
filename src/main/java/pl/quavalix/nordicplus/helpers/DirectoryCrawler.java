/*
 * Walks the subdirectories of a top directory depth-first and notifies registered consumers at the
 * start and end of the crawl, of each folder and of each file. For each file, every consumer's
 * onFileBegin is asked whether it wants the contents. If at least one says yes and file processing
 * is enabled, the file is streamed through all line processors before onFileEnd. A filter prunes
 * directories from the walk.
 */
package pl.quavalix.nordicplus.helpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pl.quavalix.nordicplus.processors.StreamLineProcessor;
import pl.quavalix.nordicplus.processors.StreamProcessor;

public class DirectoryCrawler {
    private final List<CrawlerConsumer> consumers = new ArrayList<>();
    private final List<StreamLineProcessor> processors= new ArrayList<>();
    private final File topDir;
    private final DirectoryCrawlerFilter filter;
    private final boolean shouldProcessFiles;

    public DirectoryCrawler(File topDir, DirectoryCrawlerFilter filter, boolean processFiles) {
        this.topDir = topDir;
        // A null filter becomes one that excludes nothing.
        this.filter = filter == null ? (f)-> false : filter;
        this.shouldProcessFiles = processFiles;
    }

    public DirectoryCrawler addConsumer(CrawlerConsumer consumer) {
        // Registering the same object twice is ignored, so it is notified only once per event.
        if (!consumers.contains(consumer)) {
            consumers.add(consumer);
        }
        return this;
    }

    public DirectoryCrawler addFileProcessor(StreamLineProcessor processor) {
        if (!processors.contains(processor)) {
            processors.add(processor);
        }
        return this;
    }

    public void process() {
        File[] files = topDir.listFiles();
        consumers.forEach( (c) -> c.onCrawlBegin(topDir));
        if (files != null) {
            for (File f: files) {
                // Only subdirectories are visited here; plain files directly inside topDir are
                // never passed to consumers.
                if (f.isDirectory() && !filter.isExcluded(f)) {
                    processFiles(f);
                }
            }
        }
        consumers.forEach(CrawlerConsumer::onCrawlEnd);
    }

    private void processFiles(File dir) {
        boolean open = false;
        consumers.forEach( (c) -> c.onFolderBegin(dir));

        File[] files = dir.listFiles();
        if (files != null) {
            for (File f: files) {
                if (f.isFile()) {
                    open = false;
                    for (CrawlerConsumer cc: consumers) {
                        // onFileBegin is called before the OR, so every consumer sees each file
                        // even after another has already said yes.
                        boolean b = cc.onFileBegin(f);
                        open = open || b;
                    }
                    //if we've opened - process file
                    if (open && shouldProcessFiles) {
                        StreamProcessor.processFile(f, processors);
                    }
                    consumers.forEach(c->c.onFileEnd());
                }
                if (f.isDirectory() && !filter.isExcluded(f)) {
                    processFiles(f);
                }
            }
        }
        consumers.forEach( (c) -> c.onFolderEnd(dir));
    }
}
