/*
 * Callback that writes one module's CMake content through a shared writer.
 */
package pl.quavalix.nordicplus.cmake;

import java.util.function.BiConsumer;

import pl.quavalix.nordicplus.Module;

public interface CMakeBuilder extends BiConsumer<Module, CMakeListsWriter>
{
}
