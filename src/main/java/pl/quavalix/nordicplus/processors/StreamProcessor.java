/*
 * Reads a file or stream line by line and hands every line not starting with "!" to each processor
 * in list order, so all processors see a line before the next one is read. The static processFile
 * helpers open the file, run one pass and print I/O errors instead of throwing them.
 */
package pl.quavalix.nordicplus.processors;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class StreamProcessor {
    private List<StreamLineProcessor> processors;

    public static void processFile(File file, StreamLineProcessor subProcessor) {
        try (FileInputStream stream = new FileInputStream(file)) {
            new StreamProcessor(subProcessor).process(stream);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void processFile(File file, List<StreamLineProcessor> lineProcessors) {
        try (FileInputStream stream = new FileInputStream(file)) {
            new StreamProcessor(lineProcessors).process(stream);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The caller's list is kept as is, so the caller must not change it during process.
     */
    public StreamProcessor(List<StreamLineProcessor> lineProcessors) {
        this.processors = lineProcessors;
    }

    public StreamProcessor(StreamLineProcessor subProcessor) {
        processors = new ArrayList<>();
        processors.add(subProcessor);
    }

    public void process(InputStream stream) {
        // InputStreamReader uses the platform default charset, and closing the reader also closes
        // the given stream.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Skipped lines reach no processor at all, so a processor that rewrites files,
                // such as IncludeProcessor, leaves them out of its output.
                if (!line.startsWith("!")) {
                    for (StreamLineProcessor subProcessor : processors) {
                        subProcessor.processLine(line);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
