/*
 * Tests the fix-list modes that turn compiler and linker errors, or an sdk_config.h, into CMake
 * SET blocks of SDK sources and search directories. Before each test, collectDatabases runs -c on
 * a small SDK so the tool can map symbols and headers to files. Fixes are written to the -f file.
 * Hints such as #define lines and unknown symbols are printed.
 */
package pl.quavalix.nordicplus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FixListsTest
{
	/**
	 * Four error kinds are covered. An undefined reference and an implicit declaration each
	 * resolve to a source file, and a missing header resolves to a search directory. A symbol
	 * absent from the SDK only triggers a printed warning.
	 */
	static final String ERRORS = "main.c:(.text+0x8): undefined reference to `app_error_handler'\n" +
		"main.c:12:5: warning: implicit declaration of function 'nrf_log_frontend_std' [-Wimplicit-function-declaration]\n" +
		"main.c:3:10: fatal error: nrfx_uart.h: No such file or directory\n" +
		"main.c:(.text+0x10): undefined reference to `not_in_sdk'\n";

	/**
	 * This is the expected fix file for ERRORS: the two sources, then the nrfx include directory.
	 * Each block ends with a blank line.
	 */
	static final String FIXES = "SET(EXTRA_SDK_SOURCE_FILES\n" +
		"  ${SDK_ROOT}/components/libraries/util/app_error.c\n" +
		"  ${SDK_ROOT}/components/libraries/log/src/nrf_log_frontend.c\n)\n\n" +
		"SET(SDK_SEARCH_DIRECTORIES\n  ${SDK_ROOT}/modules/nrfx/drivers/include\n)\n\n";

	@TempDir
	Path tmp;

	Path sdk;

	@BeforeEach
	void collectDatabases() throws Exception
	{
		sdk = SdkTestSupport.smallSdk( tmp.resolve( "sdk" ) );
		SdkTestSupport.run( "-c", sdk.toString() );
	}

	@Test
	void errorFileAddsSourcesAndSearchDirsToAnExistingFixFile() throws Exception
	{
		Path errors = SdkTestSupport.write( tmp, "errors.txt", ERRORS );
		Path fix = SdkTestSupport.write( tmp, "fix.cmake", "SET(EXTRA_SDK_SOURCE_FILES\n  ${SDK_ROOT}/main.c\n)\n" );

		String out = SdkTestSupport.run( "-e", errors.toString(), "-f", fix.toString(), sdk.toString() );

		// The existing main.c entry is kept ahead of the new sources, which the replace on the
		// first block header reproduces.
		assertEquals( FIXES.replace( "FILES\n", "FILES\n  ${SDK_ROOT}/main.c\n" ), Files.readString( fix ) );
		// Both found sources are wrapped in NRF_MODULE_ENABLED in the small SDK, and the output
		// must carry the matching define for each.
		assertTrue( out.contains( "#define APP_ERROR_ENABLED 1\n" ), out );
		assertTrue( out.contains( "#define NRF_LOG_ENABLED 1\n" ), out );
		assertTrue( out.contains( "Unable to locate symbol:not_in_sdk" ), out );
	}

	@Test
	void standardInputGivesTheSameFixes() throws Exception
	{
		Path fix = tmp.resolve( "fix.cmake" );
		InputStream oldIn = System.in;
		// -E reads errors from System.in. The original stream is restored in finally so later
		// tests still see the real one. The fix file does not exist yet and gets created.
		System.setIn( new ByteArrayInputStream( ERRORS.getBytes() ) );
		try
		{
			SdkTestSupport.run( "-E", "-f", fix.toString(), sdk.toString() );
		}
		finally
		{
			System.setIn( oldIn );
		}
		assertEquals( FIXES, Files.readString( fix ) );
	}

	@Test
	void repeatFixesRunsMakeUntilTheReferenceIsGone() throws Exception
	{
		Path project = Files.createDirectories( tmp.resolve( "project" ) );
		SdkTestSupport.write( project, "link.log", "main.c:(.text+0x8): undefined reference to `app_error_handler'\n" );
		// The Makefile prints the link error and fails until fix.cmake lists app_error.c. So -l
		// must run make, apply one fix, and stop once make succeeds.
		SdkTestSupport.write( project, "Makefile",
			"all:\n\t@grep -q util/app_error.c fix.cmake 2>/dev/null || { cat link.log; exit 1; }\n" );
		// The tool runs in a separate JVM with the same classpath so that make runs with project
		// as its working directory. Stderr is merged so the iteration messages can be checked.
		Process tool = new ProcessBuilder( Paths.get( System.getProperty( "java.home" ), "bin", "java" ).toString(),
			"-cp", System.getProperty( "java.class.path" ), EntryPoint.class.getName(), "-l", "-f", "fix.cmake",
			sdk.toString() ).directory( project.toFile() ).redirectErrorStream( true ).start();
		// Reading the stream to its end before waitFor keeps the child from blocking on a full
		// pipe.
		String out = new String( tool.getInputStream().readAllBytes() );

		assertTrue( tool.waitFor( 60, TimeUnit.SECONDS ) );
		assertTrue( out.contains( "Fix iteration 1 " ) && !out.contains( "Fix iteration 2 " ), out );
		assertEquals( "SET(EXTRA_SDK_SOURCE_FILES\n  ${SDK_ROOT}/components/libraries/util/app_error.c\n)\n\n",
			Files.readString( project.resolve( "fix.cmake" ) ) );
	}

	@Test
	void symbolDefinedTwiceListsOneSourceAndCommentsOutTheOther() throws Exception
	{
		SdkTestSupport.write( sdk, "components/libraries/util/app_error_weak.c", "void app_error_handler(int id) {}\n" );
		SdkTestSupport.run( "-c", sdk.toString() );
		// Only the first error line is used, the undefined reference to app_error_handler, which
		// both files now define.
		Path errors = SdkTestSupport.write( tmp, "errors.txt", ERRORS.substring( 0, ERRORS.indexOf( '\n' ) + 1 ) );
		Path fix = tmp.resolve( "fix.cmake" );

		SdkTestSupport.run( "-e", errors.toString(), "-f", fix.toString(), sdk.toString() );

		String first = "${SDK_ROOT}/components/libraries/util/app_error.c";
		String second = "${SDK_ROOT}/components/libraries/util/app_error_weak.c";
		String fixes = Files.readString( fix );
		// Which definition comes first is not fixed, so either order passes; the other one must be
		// written commented out with #.
		assertTrue( fixes.equals( "SET(EXTRA_SDK_SOURCE_FILES\n  " + first + "\n  #" + second + "\n)\n\n" ) ||
			fixes.equals( "SET(EXTRA_SDK_SOURCE_FILES\n  " + second + "\n  #" + first + "\n)\n\n" ), fixes );
	}

	@Test
	void configFileListsTheSourcesOfEnabledSwitches() throws Exception
	{
		Path config = SdkTestSupport.write( tmp, "sdk_config.h",
			"#define APP_ERROR_ENABLED 1\n#define NRF_LOG_ENABLED 0\n#define NOT_IN_SDK_ENABLED 1\n" );
		Path includes = tmp.resolve( "includes.cmake" );

		// -n puts the given variable name in place of SDK_ROOT in the written paths.
		String out = SdkTestSupport.run( "-i", config.toString(), "-f", includes.toString(), "-n", "NRF_SDK",
			sdk.toString() );

		// APP_ERROR is the only switch that is both enabled and known, so only app_error.c is
		// listed, under SDK_DEPENDENCY_FILES.
		assertEquals( "SET(SDK_DEPENDENCY_FILES\n  ${NRF_SDK}/components/libraries/util/app_error.c\n)\n\n",
			Files.readString( includes ) );
		assertTrue( out.contains( "Unknown files for symbol NOT_IN_SDK" ), out );
	}

	@Test
	void errorFileWithoutSymbolsDatabaseWritesNoFixFile() throws Exception
	{
		// This is a fresh tree on which -c never ran, so it has no symbols database.
		Path bareSdk = SdkTestSupport.smallSdk( tmp.resolve( "bare" ) );
		Path errors = SdkTestSupport.write( tmp, "errors.txt", ERRORS );
		Path fix = tmp.resolve( "fix.cmake" );

		String out = SdkTestSupport.run( "-e", errors.toString(), "-f", fix.toString(), bareSdk.toString() );

		assertTrue( out.contains( "Can't find symbols database" ), out );
		assertFalse( Files.exists( fix ) );
	}
}
