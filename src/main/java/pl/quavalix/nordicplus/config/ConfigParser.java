/*
 * Collects the config switches turned on in a header: each "#define NAME_ENABLED 1" line
 * contributes NAME, kept in read order with duplicates included.
 */
package pl.quavalix.nordicplus.config;

import java.util.ArrayList;
import java.util.List;

import pl.quavalix.nordicplus.processors.StreamLineProcessor;

public class ConfigParser implements StreamLineProcessor {

    private List<String> enabledSwitches = new ArrayList<>();

    public List<String> getEnabledSwitches() {
        return enabledSwitches;
    }

    @Override
    public void processLine(String line) {
        final String MATCH = "#define ";
        final String MATCH_2 = "_ENABLED";

        int i = line.indexOf(MATCH);
        if (i>=0) {
            i+=MATCH.length();
            int i2 = line.indexOf(MATCH_2, i);
            if (i2>0) {
                // After optional whitespace, the value must start with '1'. "#define FOO_ENABLED
                // 1" adds "FOO", while a value of 0 or text such as "_X" after the suffix is
                // skipped.
                if (isNextOne(line, i2 + MATCH_2.length())) {
                    String symbol = line.substring(i,i2);
                    enabledSwitches.add(symbol);
                }
            }
        }
    }

    private boolean isNextOne(String line, int i) {
        while (i < line.length() && Character.isWhitespace(line.charAt(i))) {
            i++;
        }
        return i < line.length() && line.charAt(i) == '1';
    }
}
