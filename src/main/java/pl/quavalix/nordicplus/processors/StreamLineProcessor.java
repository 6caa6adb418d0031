/*
 * Callback receiving text lines one at a time, in reading order.
 */
package pl.quavalix.nordicplus.processors;

public interface StreamLineProcessor {
    void processLine(String line);
}
