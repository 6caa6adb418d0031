/*
 * Checks that the -c mode, given an SDK path relative to the working directory, writes a
 * config-switch database into the SDK and fills the shared SdkRemaper.modulesCollector with module
 * dependencies. The assertions then read both back through the absolute path.
 */
package pl.quavalix.nordicplus;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.quavalix.nordicplus.config.ConfigSwitchCollector;

class CollectDatabasesTest
{
	@TempDir
	Path tmp;

	@Test
	void collectsConfigSwitchesAndModuleDependenciesForARelativeSdkDir() throws Exception
	{
		Path sdk = SdkTestSupport.smallSdk( tmp.resolve( "sdk" ) );
		// Relativizing against the current directory makes the tool resolve the path itself;
		// Path.relativize throws if the two paths have different roots.
		Path relativeSdk = Paths.get( "" ).toAbsolutePath().relativize( sdk );

		SdkTestSupport.run( "-c", relativeSdk.toString() );

		ConfigSwitchCollector switches = new ConfigSwitchCollector( sdk.resolve( "configSwitches.bin" ).toFile() );
		assertEquals( List.of( "components/libraries/util/app_error.c" ), switches.getFilesFor( "APP_ERROR" ) );
		Module util = SdkRemaper.modulesCollector.getModuleNamed( "components_libraries_util" );
		// The util module must depend on exactly one module, log, because app_error.c includes
		// nrf_log.h.
		assertEquals( Set.of( SdkRemaper.modulesCollector.getModuleNamed( "components_libraries_log" ) ), util.dependencies );
	}
}
