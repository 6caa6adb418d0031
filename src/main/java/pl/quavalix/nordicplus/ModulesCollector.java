/*
 * Acts as a directory crawler consumer that builds one Module per folder. A stack of open folders
 * lets files and child folders attach to the folder currently being crawled. Board and hex variant
 * folders are folded into their parent's module. Module names come from the path relative to
 * topDir, with slashes, backslashes, whitespace and hyphens turned into underscores. Two bounded
 * caches map path strings to modules, and a miss falls back to recomputing the name and looking it
 * up in the modules map. Dependencies are added while crawling and turned into Module links only
 * by resolveDependencies.
 */
package pl.quavalix.nordicplus;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;

import pl.quavalix.nordicplus.helpers.CrawlerConsumer;

public class ModulesCollector implements CrawlerConsumer
{
	/**
	 * Matches when any path component is exactly one of these names with a slash on both sides.
	 * The leading .* is greedy, so the last such component is the one found.
	 */
	private final String REGEX = ".*[/](hex|pca10040|pca10040e|pca10056|pca10056_qspi|pca10059)[/].*";
	private final Pattern regExPattern = Pattern.compile( REGEX );

	private Path topDir;
	private Map<String, Module> modules = new HashMap<>();
	/**
	 * Eviction from either cache only costs a recomputation through the modules map.
	 */
	private Cache<String, Module> headersCache = Caffeine.newBuilder()
		.maximumSize( 6_000 )
		.build();
	private Cache<String, Module> modulesCache = Caffeine.newBuilder()
		.maximumSize( 6_000 )
		.build();

	private Deque<Module> moduleStack = new ArrayDeque<>();
	private boolean wantParseFile;

	public Module createModuleForPath( Path inPath )
	{
		// For example, /sdk/examples/ble/pca10040/s132 becomes /sdk/examples/ble. Paths.get drops
		// the trailing slash that the substring leaves.
		final Path path = remapPathForBuildVariantDir( inPath );
		final String name = generateModuleName( path );
		// Folders that map to the same name share one Module, and that Module keeps the path of
		// the first folder that created it.
		Module m = modules.computeIfAbsent( name, (k) -> new Module( k, path ) );
		// The cache key is the stored module path, not the crawled inPath.
		modulesCache.put( m.path.toString(), m );
		return m;
	}

	// Build variant directories (board names, hex) are folded into their parent module
	private Path remapPathForBuildVariantDir( Path path )
	{
		String sPath = path.toString();
		Matcher m = regExPattern.matcher( sPath );
		if( m.find() )
		{
			int start = m.start( 1 );
			if( sPath.charAt( start ) == '/' )
			{
				start--;
			}
			sPath = sPath.substring( 0, start );
			return Paths.get( sPath );
		}
		return path;
	}

	private String generateModuleName( Path path )
	{
		// Absolute paths are made relative to topDir, so onCrawlBegin must have run first. For
		// example, with topDir /sdk, /sdk/components/libraries/log gives components_libraries_log.
		String name =
			path.isAbsolute() ? topDir.relativize( path )
				.toString() : path.toString();
		name = name.replaceAll( "[/\\s\\\\-]", "_" );
		return name;
	}

	public Module getModuleForHeader( String headerPath )
	{
		Module m = headersCache.getIfPresent( headerPath );
		return m != null ? m : findModuleForHeader( headerPath );
	}

	private Module findModuleForHeader( String headerPath )
	{
		// For components/log/nrf_log.h this is components/log/, which is also the cache key.
		String modulePath = FilenameUtils.getPath( headerPath );
		Module m = modulesCache.getIfPresent( modulePath );
		if( m == null )
		{
			Path path = remapPathForBuildVariantDir( Paths.get( modulePath ) );
			String moduleName = generateModuleName( path );
			m = modules.get( moduleName );
			if( m == null )
			{
				System.out.println( "headerPath:" + headerPath );
				System.out.println( "Path:" + path );
				System.out.println( "moduleName:" + moduleName );
				System.out.println( "Uuuu bad!" );
				throw new IllegalArgumentException();
			}
			else
			{
				modulesCache.put( modulePath, m );
			}
		}
		// Only successful lookups reach this line, so every cached header maps to an existing
		// module.
		headersCache.put( headerPath, m );
		return m;
	}

	public void resolveDependencies()
	{
		System.out.println( "Modules to resolve:" + modules.size() );
		for( Module m : modules.values() )
		{
			m.resolveDependency( this );
		}
	}

	/**
	 * Writes a Graphviz digraph named after the module into destDir, following dependency edges at
	 * most maxLevels deep. A write failure is printed, not thrown, and an unknown module name
	 * throws.
	 */
	public void dumpDotFile( File destDir, final String moduleName, int maxLevels )
	{
		File file = new File( destDir, moduleName + ".dot" );
		Set<Module> visited = new HashSet<>();
		Module m = modules.get( moduleName );
		if( m == null )
		{
			throw new IllegalArgumentException( "Unknown module: " + moduleName );
		}
		try( FileWriter writer = new FileWriter( file ) )
		{
			writer.write( "digraph " + moduleName + " {\n" );
			dumpModuleDep( writer, m, visited, maxLevels );
			writer.write( "}" );
		}
		catch( IOException e )
		{
			e.printStackTrace();
		}
	}

	private void dumpModuleDep( FileWriter writer, Module m, Set<Module> visited, int level ) throws IOException
	{
		// With level 1, only the starting module's own edges are written. The visited set keeps
		// cycles from recursing forever.
		if( visited.contains( m ) || level <= 0 )
		{
			return;
		}
		visited.add( m );
		for( Module dep : m.dependencies )
		{
			writer.write( m.name );
			writer.write( " -> " );
			writer.write( dep.name );
			writer.write( ";\n" );
		}
		for( Module dep : m.dependencies )
		{
			dumpModuleDep( writer, dep, visited, level - 1 );
		}
	}

	public Module getModuleNamed( String name )
	{
		return modules.get( name );
	}

	public Iterator<Module> getModules()
	{
		return this.modules.values()
			.iterator();
	}

	public void onCrawlBegin( File topDir )
	{
		this.topDir = Paths.get( topDir.getAbsolutePath() );
		modules.clear();
		headersCache.invalidateAll();
		modulesCache.invalidateAll();
	}

	public void onCrawlEnd() {}

	public boolean onFileBegin( File file )
	{
		String filename = file.getAbsolutePath();

		// Reset for every file, so a non-source file never inherits the previous file's answer.
		wantParseFile = false;
		if( filename.endsWith( ".c" ) || filename.endsWith( ".cpp" ) ||
			filename.endsWith( ".h" ) || filename.endsWith( ".hpp" ) ||
			filename.endsWith( ".s" ) || filename.endsWith( ".S" ) )
		{
			// Assumes onFolderBegin has already pushed the containing folder. With an empty stack,
			// peek returns null.
			Module m = moduleStack.peek();
			m.collectFile( file );
			wantParseFile = true;
		}

		return wantParseFile;
	}

	public void onFileEnd() {}

	/**
	 * Calls must nest with onFolderEnd. Each folder is pushed here and popped there, and a folder
	 * that begins while the stack is empty becomes a top-level module.
	 */
	public void onFolderBegin( File file )
	{
		final Module m = createModuleForPath( file.toPath() );
		final Module parentModule =
			moduleStack.size() > 0 ? moduleStack.peek() : null;
		moduleStack.push( m );

		if( parentModule != null )
		{
			parentModule.addChild( m );
		}
		else
		{
			// m should be now top level
			m.isTopLevel = true;
		}
	}

	public void onFolderEnd( File file )
	{
		moduleStack.pop();
	}

	/**
	 * Tries the raw path string in the cache first, then the remapped name. An unknown path throws
	 * IllegalStateException. Unlike findModuleForHeader, this method never adds the result to the
	 * cache.
	 */
	private Module findModuleWithPath( Path modulePath )
	{
		Module m = modulesCache.getIfPresent( modulePath.toString() );
		if( m == null )
		{
			final Path path = remapPathForBuildVariantDir( modulePath );
			final String name = generateModuleName( path );
			m = modules.get( name );
			if( m == null )
			{
				throw new IllegalStateException( "Module not found for path:" + modulePath );
			}
		}
		return m;
	}

	public void addModuleDependency( Path modulePath, String dependencyModuleName )
	{
		Module m = findModuleWithPath( modulePath );
		m.addModuleDependency( dependencyModuleName );
	}

	public void addRawDependency( Path modulePath, String headerPath )
	{
		Module m = findModuleWithPath( modulePath );
		m.addRawDependency( headerPath );
	}
}
