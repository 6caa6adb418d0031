/*
 * Tests -r, which rewrites quoted includes in SDK sources to paths from the SDK top. Each old line
 * is kept above its replacement as a comment.
 */
package pl.quavalix.nordicplus;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RemapIncludesTest
{
	@TempDir
	Path tmp;

	@Test
	void rewritesKnownIncludesFromSdkTopAndLeavesTheRest() throws Exception
	{
		Path sdk = SdkTestSupport.smallSdk( tmp.resolve( "sdk" ) );

		SdkTestSupport.run( "-r", sdk.toString() );

		// Headers found in the SDK become angle includes, each followed by a blank line, and
		// stdint.h is left alone. ble.h, which the small SDK lacks, is still rewritten to a path
		// tagged with its component.
		assertEquals( "// #include \"app_error.h\"\n" +
			"#include <components/libraries/util/app_error.h>\n\n" +
			"// #include \"nrf_log.h\"\n" +
			"#include <components/libraries/log/nrf_log.h>\n\n" +
			"#include <stdint.h>\n" +
			"// #include \"ble.h\"\n" +
			"#include \"headers/ble.h\"    /* ~component:components_softdevice*/\n\n" +
			"#if NRF_MODULE_ENABLED(APP_ERROR)\nvoid app_error_handler(int id) {}\n#endif\n",
			Files.readString( sdk.resolve( "components/libraries/util/app_error.c" ) ) );
		// A header with no includes and a file that is not a source, README.txt, stay untouched.
		assertEquals( "void nrf_log_frontend_std(void);\n",
			Files.readString( sdk.resolve( "components/libraries/log/nrf_log.h" ) ) );
		assertEquals( "#include \"app_error.h\"\n",
			Files.readString( sdk.resolve( "components/libraries/util/README.txt" ) ) );
	}

	@Test
	void picksTheNearestOfSameNamedHeadersAndSkipsExcludedFolders() throws Exception
	{
		String include = "#include \"app_util.h\"\n";
		// Two headers with the same name sit in different folders.
		for( String header : new String[]{ "components/libraries/util/app_util.h", "components/drivers/app_util.h" } )
		{
			SdkTestSupport.write( tmp, header, "" );
		}
		Path util = SdkTestSupport.write( tmp, "components/libraries/util/app_error.c", include );
		Path drivers = SdkTestSupport.write( tmp, "components/drivers/nrf_drv.c", include );
		Path config = SdkTestSupport.write( tmp, "config/sdk_config.h", include );
		Path hex = SdkTestSupport.write( tmp, "examples/ble/hex/main.c", include );

		SdkTestSupport.run( "-r", tmp.toString() );

		// Each file gets the header nearest its own folder. The other candidate is written below
		// it, commented out.
		assertEquals( "// " + include + "#include <components/libraries/util/app_util.h>\n" +
			"//  #include <components/drivers/app_util.h>\n\n", Files.readString( util ) );
		assertEquals( "// " + include + "#include <components/drivers/app_util.h>\n" +
			"//  #include <components/libraries/util/app_util.h>\n\n", Files.readString( drivers ) );
		// Files under config and under a hex folder are skipped even though they hold the same
		// include.
		assertEquals( include, Files.readString( config ) );
		assertEquals( include, Files.readString( hex ) );
	}
}
