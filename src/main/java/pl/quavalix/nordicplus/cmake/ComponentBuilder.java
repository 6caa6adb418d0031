/*
 * Registered builder whose accept writes nothing for any module.
 */
package pl.quavalix.nordicplus.cmake;

import pl.quavalix.nordicplus.Module;

public class ComponentBuilder implements CMakeBuilder
{
    @Override
    public void accept(Module module, CMakeListsWriter writter)
    {

    }
}
