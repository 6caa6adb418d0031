/*
 * Checks that -g alone, without a prior -c, writes an INTERFACE library CMakeLists.txt for each
 * source folder and an umbrella file that adds the subfolders. It also checks that sources are
 * left unchanged.
 */
package pl.quavalix.nordicplus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GenerateCMakeTest
{
	@TempDir
	Path tmp;

	@Test
	void generatesLibrariesWithIncludeDirsAndDependenciesWhenUsedAlone() throws Exception
	{
		Path sdk = SdkTestSupport.smallSdk( tmp.resolve( "sdk" ) );

		SdkTestSupport.run( "-g", sdk.toString() );

		// The library name is the folder path with slashes turned to underscores. The log
		// dependency comes from app_error.c including nrf_log.h.
		assertEquals( "add_library(components_libraries_util INTERFACE)\n" +
			"target_sources(components_libraries_util INTERFACE\n" +
			"  $<BUILD_INTERFACE:${CMAKE_CURRENT_SOURCE_DIR}/app_error.c>\n)\n" +
			"target_include_directories(components_libraries_util INTERFACE\n" +
			"  $<BUILD_INTERFACE:${CMAKE_CURRENT_SOURCE_DIR}>\n)\n" +
			"target_link_libraries(components_libraries_util INTERFACE\n  components_libraries_log\n)\n",
			Files.readString( sdk.resolve( "components/libraries/util/CMakeLists.txt" ) ) );
		String umbrella = Files.readString( sdk.resolve( "components/libraries/CMakeLists.txt" ) );
		assertTrue( umbrella.contains( "add_subdirectory(util)\n" ) && umbrella.contains( "add_subdirectory(log)\n" ),
			umbrella );
		// Generating CMake files must not rewrite includes the way -r does.
		assertEquals( SdkTestSupport.APP_ERROR_C,
			Files.readString( sdk.resolve( "components/libraries/util/app_error.c" ) ) );
	}
}
