/*
 * Decides which directories a DirectoryCrawler skips; returning true excludes that directory and
 * everything under it.
 */
package pl.quavalix.nordicplus.helpers;

import java.io.File;

public interface DirectoryCrawlerFilter {
    boolean isExcluded(File dir);
}
