/*
 * Parses the command line and runs the requested steps in a fixed order. That order is: clone the
 * SDK, process its structure, save the databases, generate CMake files, handle error fixing, and
 * generate includes. Each step works on sdkDir as the earlier steps left it. A fix mode requested
 * without -f ends the run before include generation.
 */
package pl.quavalix.nordicplus;

import java.io.File;

import net.sourceforge.argparse4j.ArgumentParsers;
import net.sourceforge.argparse4j.impl.Arguments;
import net.sourceforge.argparse4j.inf.ArgumentParser;
import net.sourceforge.argparse4j.inf.ArgumentParserException;
import net.sourceforge.argparse4j.inf.Namespace;

import pl.quavalix.nordicplus.config.ConfigSwitchCollector;
import pl.quavalix.nordicplus.helpers.RepeatFixRunner;

public class EntryPoint
{
	public static void main( String[] args )
	{
		ArgumentParser parser = ArgumentParsers.newFor( "NordicHelper" ).build().description( "Helps with Nordic SDK." );
		parser.addArgument( "-c", "--collectDB" ).action( Arguments.storeTrue() ).help( "Collect databases for SDK and save it in sdk destination dir" );
		parser.addArgument( "-s", "--sourceSdkPath" ).type( String.class )
			.help( "Clone SDK before processing, argument points to Nordic SDK directory. Clone will be done into sdkDir" );
		parser.addArgument( "-w", "--wipeOld" ).action( Arguments.storeTrue() ).setDefault( false )
			.help( "If -s is used then before doing clone of sdk wipe out sdkDir." );
		parser.addArgument( "-r", "--remapIncludes" ).action( Arguments.storeTrue() ).help( "Process all sources and fix imports " +
			"to use relative include names, strongly suggested to combine with -s" );
		parser.addArgument( "-g", "--generateCMakes" ).action( Arguments.storeTrue() ).help( "Try to generate CMakeLists.txt in all sdk subfolders" );
		parser.addArgument( "-e", "--parseErrorFile" ).type( String.class ).help( "Try to parse file with " +
			"undefined reference/symbol output from linker, requires -f flag." );
		parser.addArgument( "-E", "--parseErrorStdin" ).action( Arguments.storeTrue() ).help(
			"Try to parse make errors from stdin and generate fixes, requires -f flag. (not recommended with -c, -s, -r)" );
		parser.addArgument( "-f", "--fixFile" ).type( String.class ).help(
			"Name or full path to fill which will be generated (see -e, -i)" );
		parser.addArgument( "-i", "--generateIncludes" ).type( String.class ).help(
			"Name or full path to sdk_config.h/app_config.h file, it generates cmake include file, requires -f flag" );
		parser.addArgument( "-n", "--sdkRootVarName" ).setDefault( "SDK_ROOT" ).help(
			"set name of variable used in cmake files to point to sdk root, (default: SDK_ROOT)" );
		parser.addArgument( "-t", "--ctags" ).type( String.class ).setDefault( "" ).help(
			"Path for ctags, if not installed on host search path" );
		parser.addArgument("sdkDir").type(String.class).help(
			"Points to SDK dir in which all operations will be done (also refereed as sdk destination dir)");
		parser.addArgument("-l", "--repeatFixes").action(Arguments.storeTrue()).help(
			"Tool will call make and try to process stdout to fix dependencies, this process will be called several times until no more errors are fixed."
		);
		try
		{
			Namespace res = parser.parseArgs( args );
			// "." is replaced by the working directory, and any other value is made absolute on
			// the next lines.
			String sdkDirStr = ".".equals( res.getString( "sdkDir" ) ) ? System.getProperty( "user.dir" ) :
				res.getString( "sdkDir" );
			String sdkRootVarName = res.getString( "sdkRootVarName" );
			File sdkDir = new File( sdkDirStr ).getAbsoluteFile();

			// Cloning runs first, so every later step works on the copy in sdkDir.
			if( res.getString( "sourceSdkPath" ) != null )
			{
				File sourceSdkDir = new File( res.getString( "sourceSdkPath" ) );
				boolean doClean = res.getBoolean( "wipeOld" );
				SdkRemaper.duplicateSdk( sourceSdkDir, sdkDir, doClean );
			}

			boolean collectDB = res.getBoolean( "collectDB" );
			boolean remapIncludes = res.getBoolean( "remapIncludes" );
			// Structure processing runs before the database save below, which reads SdkRemaper's
			// static configSwitchCollector.
			if( collectDB || remapIncludes || res.getBoolean( "generateCMakes" ) )
			{
				SdkRemaper.processSdkStruct( sdkDir, remapIncludes );
			}

			if( collectDB )
			{
				String ctagsPath = res.getString( "ctags" );
				// The config switch database is saved first, then the ctags symbol database. Both
				// land in sdkDir, where assist and processConfigFile read them.
				SdkRemaper.configSwitchCollector.saveDB( new File( sdkDir.toString(), ConfigSwitchCollector.DEFAULT_DB_FILENAME ) );
				CompileAssist.generateDatabase( sdkDir.toPath(), ctagsPath );
			}

			if( res.getBoolean( "generateCMakes" ) )
			{
				SdkRemaper.generateCMake( sdkDir );
			}

			// handleFixOperation returns false only when -e, -E or -l was given without -f. In
			// that case -i is not processed either.
			if( !handleFixOperation( res, sdkDir ) )
			{
				return;
			}

			String configFilePath = res.getString( "generateIncludes" );
			if( configFilePath == null )
			{
				return;
			}

			// -i also needs -f. Without it, only a message is printed.
			File fixFile = res.getString( "fixFile" ) != null ? new File( res.getString( "fixFile" ) ) : null;
			if( fixFile != null )
			{
				CompileAssist.processConfigFile( sdkDir.toPath(), new File( configFilePath ), fixFile, sdkRootVarName );
			}
			else
			{
				System.out.println( "Requires -f flag!" );
			}
		}
		catch( ArgumentParserException e )
		{
			// Reports the parse error through argparse4j.
			parser.handleError( e );
		}
	}

	/**
	 * Returns true when no fix mode was requested or when the fix ran. When several modes are
	 * given, -l wins over -E, and -E wins over -e. For example, with -E and -e together, stdin is
	 * parsed and the error file is ignored.
	 */
	private static boolean handleFixOperation(Namespace res, File sdkDir )
	{
		String errorFilePath = res.getString( "parseErrorFile" );
		File fixFile = res.getString( "fixFile" ) != null ? new File( res.getString( "fixFile" ) ) : null;
		if( res.getBoolean( "parseErrorStdin" ) || errorFilePath != null || res.getBoolean( "repeatFixes" ) )
		{
			if( fixFile == null )
			{
				System.out.println( "Requires -f flag!" );
				return false;
			}
		}
		else
		{
			return true;
		}

		String sdkRootVarName = res.getString( "sdkRootVarName" );

		if( res.getBoolean( "repeatFixes" ) )
		{
			RepeatFixRunner runner = new RepeatFixRunner();
			// sdkDir is passed both as a Path and as a File.
			runner.run( sdkDir.toPath(), sdkDir, fixFile, sdkRootVarName );
		}
		else
		{
			CompileAssist instance = new CompileAssist();
			if( res.getBoolean( "parseErrorStdin" ) )
			{
				// Reads System.in until it ends, so this blocks when nothing is piped in.
				instance.assist( sdkDir.toPath(), System.in, fixFile, sdkRootVarName );
			}
			else if( errorFilePath != null )
			{
				instance.assist( sdkDir.toPath(), new File( errorFilePath ), fixFile, sdkRootVarName );
			}
		}

		return true;
	}
}
