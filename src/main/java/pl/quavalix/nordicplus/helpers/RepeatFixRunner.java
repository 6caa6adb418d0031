/*
 * Repeatedly runs make through the platform shell and feeds its output to a fresh CompileAssist,
 * for at most 30 rounds. The loop stops as soon as a round reports a fatal error, applies no
 * fixes, or hits an I/O error.
 */
package pl.quavalix.nordicplus.helpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import pl.quavalix.nordicplus.CompileAssist;

public class RepeatFixRunner {

    private static final int MAX_ITERATION_COUNT = 30;
    boolean isWindows = System.getProperty("os.name").toLowerCase().startsWith("windows");

    public void run(Path sdkPath, File sdkDir, File fixFile, String sdkRootVarName) {
        System.out.println("Fixing build...");
        for (int t = 0; t< MAX_ITERATION_COUNT; t++) {
            System.out.println("  Fix iteration " + t +" / " + MAX_ITERATION_COUNT);
            if (!fixIteration(sdkPath, sdkDir, fixFile, sdkRootVarName)) {
                break;
            }
        }
        System.out.println("Fixing done.");
    }

    private boolean fixIteration(Path sdkPath, File sdkDir, File fixFile, String sdkRootVarName) {
        CompileAssist instance = new CompileAssist();
        final String shell = isWindows ?  "cmd.exe" : "/bin/bash";
        final String shellSwitch = isWindows ? "/C" : "-c";
        // The command sends stderr into stdout, and redirectErrorStream also merges the process
        // error stream, so all compiler messages arrive on one stream.
        ProcessBuilder pb = new ProcessBuilder(shell, shellSwitch, "make 2>&1" );
        pb.redirectErrorStream(true);

        try {
            Process proc = pb.start();
            instance.assist(sdkDir.toPath(), proc.getInputStream(), fixFile, sdkRootVarName);
            return !instance.isFatalError() && instance.isFixesFoundAndApplied();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
}
