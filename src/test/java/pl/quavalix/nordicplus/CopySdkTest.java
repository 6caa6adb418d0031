/*
 * Exercises the copy mode -s, with and without -w, and the check that -e needs -f. Printed output
 * is captured through SdkTestSupport.run.
 */
package pl.quavalix.nordicplus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CopySdkTest
{
	@TempDir
	Path tmp;

	@Test
	void copiesSdkAndWipesStaleFilesWithW() throws Exception
	{
		Path src = tmp.resolve( "nRF5_SDK" );
		SdkTestSupport.write( src, "components/libraries/util/app_error.c", "int x;\n" );
		Path dest = tmp.resolve( "sdk" );
		Path stale = SdkTestSupport.write( dest, "stale.txt", "old" );

		SdkTestSupport.run( "-s", src.toString(), dest.toString() );
		assertEquals( "int x;\n", Files.readString( dest.resolve( "components/libraries/util/app_error.c" ) ) );
		// A plain copy leaves files already in the destination alone; only the second run with -w
		// wipes them.
		assertTrue( Files.exists( stale ) );

		SdkTestSupport.run( "-s", src.toString(), "-w", dest.toString() );
		assertFalse( Files.exists( stale ) );
		assertTrue( Files.exists( dest.resolve( "components/libraries/util/app_error.c" ) ) );
	}

	@Test
	void errorFileWithoutFixFileOnlyAsksForF() throws Exception
	{
		Path errors = SdkTestSupport.write( tmp, "errors.txt", "x.c:1: undefined reference to `foo'\n" );
		Path sdk = Files.createDirectories( tmp.resolve( "sdk" ) );

		String out = SdkTestSupport.run( "-e", errors.toString(), sdk.toString() );

		// With -e but no -f, the tool prints only this message and writes nothing into the SDK
		// directory. The entry count of zero confirms that.
		assertEquals( "Requires -f flag!", out.trim() );
		try( var files = Files.list( sdk ) )
		{
			assertEquals( 0, files.count() );
		}
	}
}
