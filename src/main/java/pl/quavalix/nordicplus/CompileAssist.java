/*
 * Turns SDK data into lists of extra source files for a CMake build, in one of three ways.
 * processConfigFile reads the enabled switches from a config header and adds the files recorded
 * for them. assist reads compiler and linker error output and lets two resolvers add the files
 * that fix it. generateDatabase builds the ctags symbol database that assist later loads from the
 * same SDK directory. Both databases must exist before assist runs. The assist methods record
 * their outcome in two flags, which callers read through the getters afterwards.
 */
package pl.quavalix.nordicplus;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import pl.quavalix.nordicplus.cmake.FileListGenerator;
import pl.quavalix.nordicplus.compilation.FileNotFoundResolver;
import pl.quavalix.nordicplus.compilation.UndefinedSymbolsResolver;
import pl.quavalix.nordicplus.config.ConfigParser;
import pl.quavalix.nordicplus.config.ConfigSwitchCollector;
import pl.quavalix.nordicplus.processors.StreamLineProcessor;
import pl.quavalix.nordicplus.processors.StreamProcessor;

public class CompileAssist
{
	/**
	 * Every generated path is added under this one list key.
	 */
	private final static String EXTRA_FILES = "SDK_DEPENDENCY_FILES";
	/**
	 * Set when the error input cannot be opened or read, or when either database file is missing.
	 * Nothing resets it, so a reused instance keeps reporting an earlier failure.
	 */
	private boolean fatalError;
	private boolean fixesFoundAndApplied;

	/**
	 * Switches with no entry in the config switch database are reported and skipped, and they are
	 * not counted in resolvedIncludes. Each path is prefixed with the root variable: rootVarName
	 * SDK_ROOT and path components/x.c give ${SDK_ROOT}/components/x.c.
	 */
	public static void processConfigFile( final Path rundir, final File configFile, final File includesFile,
		String rootVarName )
	{
		System.out.println( "Processing config file." );
		System.out.println( "  " + configFile.getAbsolutePath() );
		FileListGenerator filesList = new FileListGenerator( includesFile );
		ConfigParser cfgParser = new ConfigParser();
		StreamProcessor.processFile( configFile, cfgParser );
		System.out.println( "Enabled switches count:" + cfgParser.getEnabledSwitches().size() );

		System.out.println( "Generating inclusion file at: " + includesFile.getAbsolutePath() );
		File db = new File( rundir.toString(), ConfigSwitchCollector.DEFAULT_DB_FILENAME );
		ConfigSwitchCollector csc = new ConfigSwitchCollector( db );
		int resolvedIncludes = 0;
		for( String symbol : cfgParser.getEnabledSwitches() )
		{
			List<String> files = csc.getFilesFor( symbol );
			if( files == null )
			{
				System.out.println( "Unknown files for symbol " + symbol );
				continue;
			}
			resolvedIncludes++;
			for( String path : files )
			{
				filesList.addFile( EXTRA_FILES, "${" + rootVarName + "}/" + path );
			}
		}
		// Committed once, after the loop, so one call carries the files of every resolved switch.
		filesList.commit();
		System.out.println( "File list generated for " + resolvedIncludes + " symbols." );
		System.out.println( "Done." );
	}

	/**
	 * The stream is closed by try-with-resources. An open or read failure sets fatalError instead
	 * of propagating.
	 */
	public void assist( final Path sdkDir, final File errorsFile, final File fixFile, String sdkRootVarName )
	{
		try( FileInputStream stream = new FileInputStream( errorsFile ) )
		{
			assist( sdkDir, stream, fixFile, sdkRootVarName );
		}
		catch( IOException e )
		{
			fatalError = true;
			e.printStackTrace();
		}
	}

	/**
	 * Both databases are checked before the FixFile generator is created, so a missing database
	 * returns before anything is written. Both resolvers share one FileListGenerator, so their
	 * fixes end up in the same fix file.
	 */
	public void assist( final Path sdkDir, final InputStream errorsStream, final File fixFile, String sdkRootVarName )
	{
		System.out.println( "Processing error file" );
		File symbolColFile = new File( sdkDir.toString(), SymbolCollector.DEFAULT_DB_FILENAME );
		if( !symbolColFile.exists() )
		{
			System.out.println( "Can't find symbols database: " + symbolColFile.getAbsolutePath() );
			fatalError = true;
			return;
		}
		SymbolCollector symbolCollector = new SymbolCollector( symbolColFile );

		File cfgColFile = new File( sdkDir.toString(), ConfigSwitchCollector.DEFAULT_DB_FILENAME );
		if( !cfgColFile.exists() )
		{
			System.out.println( "Can't find symbols database: " + cfgColFile.getAbsolutePath() );
			fatalError = true;
			return;
		}
		ConfigSwitchCollector cfgSwitchCollector = new ConfigSwitchCollector( cfgColFile );

		FileListGenerator extraFiles = new FileListGenerator( fixFile );

		UndefinedSymbolsResolver resolver =
			new UndefinedSymbolsResolver( symbolCollector, cfgSwitchCollector, extraFiles, sdkRootVarName );
		FileNotFoundResolver fnfResolver = new FileNotFoundResolver( sdkDir, extraFiles, sdkRootVarName );
		StreamProcessor prc = new StreamProcessor( Arrays.asList( new StreamLineProcessor[]{ resolver, fnfResolver } ) );
		prc.process( errorsStream );
		// Called only after the whole stream has been processed, so the commit covers what both
		// resolvers added.
		extraFiles.commit();
		resolver.dumpRequiredSwitches();
		System.out.println( "  Undefined symbols found " + resolver.getUndefinedCount() + ", resolved " +
			resolver.getFoundCount() );
		System.out.println("  Not found files detected "+ fnfResolver.getErrorsFound() + ", resolved " + fnfResolver.getErrorsResolved());
		System.out.println( "Done." );
		// True when at least one undefined symbol or at least one missing file was resolved. A
		// repeat loop can use this to decide whether another build attempt is worthwhile.
		fixesFoundAndApplied = resolver.getFoundCount() > 0 || fnfResolver.getErrorsResolved() > 0;
	}

	public boolean isFatalError()
	{
		return fatalError;
	}

	public boolean isFixesFoundAndApplied()
	{
		return fixesFoundAndApplied;
	}

	/**
	 * The database is written under its default name into outDir, which is where assist looks for
	 * it when given the same directory.
	 */
	public static void generateDatabase( Path outDir, String ctagsPath )
	{
		SymbolCollector sc = new SymbolCollector();
		sc.setCTagsPath( ctagsPath );
		sc.collect( outDir );
		File db = new File( outDir.toString(), SymbolCollector.DEFAULT_DB_FILENAME );
		sc.saveDB( db );
	}
}
