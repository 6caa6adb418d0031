/*
 * Writes an INTERFACE library for modules that have code and whose names start with components,
 * external, integration or modules. The library lists the module's sources, the folders of its
 * headers as include directories, and links to its dependencies.
 */
package pl.quavalix.nordicplus.cmake;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;

import pl.quavalix.nordicplus.Module;

public class InterfaceBuilder implements CMakeBuilder
{
    @Override
    public void accept(Module module, CMakeListsWriter writer)
    {
        if(        (  module.name.startsWith("components")
                   || module.name.startsWith("external")
                   || module.name.startsWith("integration")
                   || module.name.startsWith("modules")
                   )
                && !module.isCodeEmpty() )
        {
            writer.addLibraryInterface(module.name);
            if(!module.sources.isEmpty())
                writer.addInterfaceSources(module.name, module.sources);
            writer.addInterfaceIncludeDir(module.name, collectIncludeDirs(module));
            if(!module.dependencies.isEmpty())
                writer.linkLibraries(module.name, module.dependencies);
        }
    }

    private Set<String> collectIncludeDirs(Module module)
    {
        Set<String> result = new HashSet<>();

        // FilenameUtils.getPath drops the file name and any prefix, so inc/a.h gives inc/; a bare
        // a.h gives an empty string, which is skipped because the module directory is always
        // listed first.
        for(String s : module.headers)
        {
            String p = FilenameUtils.getPath(s);
            if(!p.isEmpty())
                result.add(p);
        }
        return result;
    }
}
