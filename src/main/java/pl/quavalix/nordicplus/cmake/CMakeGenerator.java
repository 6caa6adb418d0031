/*
 * Writes one CMakeLists.txt per module: it opens a writer in the module's path and lets each
 * registered builder append to it.
 */
package pl.quavalix.nordicplus.cmake;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import pl.quavalix.nordicplus.Module;

public class CMakeGenerator implements Consumer<Module>
{
    private Set<CMakeBuilder> builders = new HashSet<>();

    public CMakeGenerator addBuilder(CMakeBuilder builder)
    {
        builders.add(builder);
        return this;
    }

    @Override
    public void accept(Module module)
    {
        // try-with-resources closes the file even when a builder throws; the exception is printed
        // and the caller moves on to the next module.
        try(CMakeListsWriter w = new CMakeListsWriter(module.path))
        {
            for(CMakeBuilder b : builders)
                b.accept(module, w);

        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
