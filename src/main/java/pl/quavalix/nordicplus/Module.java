/*
 * Models one SDK directory as a module holding its source and header paths, stored relative to the
 * module directory. Dependencies are first recorded as raw entries, either header include strings
 * or module names. resolveDependency later turns them into Module references through
 * ModulesCollector, so it should run only after every module has been created.
 */
package pl.quavalix.nordicplus;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import pl.quavalix.nordicplus.helpers.PathHelper;

public class Module
{
	/**
	 * Equality uses both value and type, so repeated includes of the same header collapse into one
	 * raw entry.
	 */
	private static class Dependency
	{
		enum Type {HEADER, MODULE}

		final String value;
		final Type type;

		public Dependency( String value, Type type )
		{
			this.value = value;
			this.type = type;
		}

		@Override public boolean equals( Object o )
		{
			if( this == o ) return true;
			if( o == null || getClass() != o.getClass() ) return false;
			Dependency that = (Dependency)o;
			return Objects.equals( value, that.value ) &&
				type == that.type;
		}

		@Override public int hashCode()
		{
			return Objects.hash( value, type );
		}
	}

	public final String name;
	public final Path path;
	/**
	 * Filled only by resolveDependency, which never adds the module itself.
	 */
	public Set<Module> dependencies = new HashSet<>();
	public List<Module> children = new ArrayList<>();
	public Set<String> sources = new HashSet<>();
	public Set<String> headers = new HashSet<>();
	public boolean isTopLevel = false;
	private Set<Dependency> rawDependencies = new HashSet<>();

	public Module( String name, Path path )
	{
		this.name = name;
		this.path = path;
	}

	public boolean isCodeEmpty()
	{
		return sources.isEmpty() && headers.isEmpty();
	}

	public void collectFile( File f )
	{
		// Extensions are compared in lower case, so .S assembly files count as sources. Other
		// files are ignored.
		final Path relativePath = PathHelper.getRelativePath( this.path, f );
		final String lowerCasePath = relativePath.toString().toLowerCase();
		if( lowerCasePath.endsWith( ".c" ) || lowerCasePath.endsWith( ".cpp" ) || lowerCasePath.endsWith( ".s" ) )
		{
			sources.add( relativePath.toString() );
		}
		else if( lowerCasePath.endsWith( ".h" ) || lowerCasePath.endsWith( ".hpp" ) )
		{
			headers.add( relativePath.toString() );
		}
	}

	public void addChild( Module child )
	{
		children.add( child );
	}

	public void addRawDependency( String headerPath )
	{
		rawDependencies.add( new Dependency( headerPath, Dependency.Type.HEADER ) );
	}

	public void addModuleDependency( String moduleName )
	{
		rawDependencies.add( new Dependency( moduleName, Dependency.Type.MODULE ) );
	}

	public void resolveDependency( ModulesCollector modulesCollector )
	{
		// Prints the module name before its dependencies are resolved.
		System.out.println( name );
		for( Dependency dep : rawDependencies )
		{
			if( dep.type == Dependency.Type.MODULE )
			{
				resolveModuleDep( modulesCollector, dep );
			}
			else
			{
				resolveHeaderDep( modulesCollector, dep );
			}
		}
	}

	/**
	 * Module names that are not found are dropped silently, as are references to the module
	 * itself.
	 */
	private void resolveModuleDep( ModulesCollector modulesCollector, Dependency dep )
	{
		final Module m = modulesCollector.getModuleNamed( dep.value );
		if( m != this && m != null )
		{
			this.dependencies.add( m );
		}
	}

	private void resolveHeaderDep( ModulesCollector modulesCollector, Dependency dep )
	{
		// getModuleForHeader throws IllegalArgumentException when the header's directory maps to
		// no module, and that exception propagates out of resolveDependencies.
		if( dep.value.contains( "/" ) )
		{
			// Header include without any path information won't be resolved
			Module m = modulesCollector.getModuleForHeader( dep.value );
			if( m != this && m != null )
			{
				this.dependencies.add( m );
			}
		}
	}
}
