/*
 * Callbacks a directory walk fires around the crawl, each folder and each file.
 */
package pl.quavalix.nordicplus.helpers;

import java.io.File;

public interface CrawlerConsumer {
    void onCrawlBegin(File topDir);
    void onCrawlEnd();
    void onFolderBegin(File dir);
    void onFolderEnd(File dir);

    boolean onFileBegin(File dir);
    void onFileEnd();
}
