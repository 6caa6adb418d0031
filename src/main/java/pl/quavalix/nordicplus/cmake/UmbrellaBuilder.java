/*
 * Writes an add_subdirectory line for each child module's path, except for modules whose name
 * starts with examples.
 */
package pl.quavalix.nordicplus.cmake;

import pl.quavalix.nordicplus.Module;

public class UmbrellaBuilder implements CMakeBuilder
{
    @Override
    public void accept(Module module, CMakeListsWriter writer)
    {
        if( module.children.size() > 0 && !module.name.startsWith("examples") )
        {
            for(Module dep : module.children)
                writer.addSubdirectory(dep.path);
        }
    }
}
