/*
 * Acts as a directory crawler consumer that indexes every .h and .hpp file by bare file name and
 * by path relative to the crawl root, and skips the listed folders. getBestMatchFor then chooses,
 * among headers sharing a name, the one whose path shares the most leading components with a given
 * directory. onCrawlBegin must run first, because it sets topDir, which both relative-path calls
 * use, and clears both maps.
 */
package pl.quavalix.nordicplus;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import pl.quavalix.nordicplus.helpers.CrawlerConsumer;
import pl.quavalix.nordicplus.helpers.DirectoryCrawlerFilter;
import pl.quavalix.nordicplus.helpers.PathHelper;

public class HeaderCollector implements CrawlerConsumer, DirectoryCrawlerFilter
{
	/**
	 * Maps a bare file name to every relative path found for it. The order of each list changes
	 * when getBestMatchFor runs.
	 */
	public Map<String, List<String>> fileToPath = new HashMap<>();
	private final HashSet<String> exclusions =
		new HashSet<>( Arrays.asList( "examples/", "config/", "modules/nrfx/templates/" ) );
	private Map<String, List<String>> pathToFiles = new HashMap<>();
	private File topDir;

	public void dumpStats()
	{
		System.out.println( "Found headers:" + fileToPath.size() );
	}

	public void onCrawlBegin( File topDir )
	{
		this.topDir = topDir;
		fileToPath.clear();
		pathToFiles.clear();
	}

	public void onCrawlEnd() {}

	public boolean onFileBegin( File file )
	{
		String filename = file.getName();
		if( filename.endsWith( ".h" ) || filename.endsWith( ".hpp" ) )
		{
			addToMap( filename, file );
		}
		// Always false, whereas ModulesCollector returns true for the files it wants parsed.
		return false;
	}

	private void addToMap( String filename, File f )
	{
		String relPath = PathHelper.getRelative( topDir, f );
		fileToPath.computeIfAbsent( filename, k -> new ArrayList<String>() )
			.add( relPath );
		pathToFiles.computeIfAbsent( relPath, k -> new ArrayList<String>() )
			.add( filename );
	}

	public void onFileEnd() {}

	public void onFolderBegin( File file ) {}

	public void onFolderEnd( File file ) {}

	// Moves the candidate path sharing the longest leading part with dir to the front of the list
	public List<String> getBestMatchFor( String includeName, Path dir )
	{
		// An include such as nrf/foo.h is reduced to foo.h. A name starting with "/" is not
		// reduced, because indexOf must be greater than 0.
		if( includeName != null && includeName.indexOf( "/" ) > 0 )
		{
			final Path includePath = Paths.get( includeName );
			includeName = includePath.getName( includePath.getNameCount() - 1 ).toString();
		}

		List<String> list = fileToPath.get( includeName );
		// Unknown names return null, and a single candidate is returned without scoring.
		if( list == null || list.size() == 1 )
		{
			return list;
		}

		// bestScore starts at 0, so when no candidate shares a leading component the first entry
		// stays first. On ties, the earliest candidate wins.
		int bestMatchIndex = 0;
		int bestScore = 0;

		for( int i = 0; i < list.size(); i++ )
		{
			Path p = Paths.get( list.get( i ) );

			int score = getMatchScore( dir, p );
			if( score > bestScore )
			{
				bestScore = score;
				bestMatchIndex = i;
			}
		}
		// The swap reorders the list stored in fileToPath itself, so the new order persists into
		// later calls.
		Collections.swap( list, 0, bestMatchIndex );
		return list;
	}

	/**
	 * Counts the equal leading path components. For example, components/libraries/log against
	 * components/libraries/util/x.h scores 2.
	 */
	private int getMatchScore( Path dirToMatch, Path dir )
	{
		int count = Math.min( dirToMatch.getNameCount(), dir.getNameCount() );
		for( int i = 0; i < count; i++ )
		{
			if( !dirToMatch.getName( i )
				.equals( dir.getName( i ) ) )
			{
				return i;
			}
		}
		return count;
	}

	public boolean isExcluded( File dir )
	{
		String relPath = PathHelper.getRelative( topDir, dir );
		return exclusions.contains( relPath );
	}
};
