package pl.quavalix.nordicplus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

/** Test helper: writes small SDK trees and runs the tool as a user does, returning what it printed. */
class SdkTestSupport
{
	/**
	 * Creates missing parent folders and overwrites an existing file. Returns the written path.
	 */
	static Path write( Path dir, String relPath, String text ) throws IOException
	{
		Path p = dir.resolve( relPath );
		Files.createDirectories( p.getParent() );
		return Files.writeString( p, text );
	}

	/**
	 * Mixes a same-folder header, a header from another library, a system header, and one the tree
	 * lacks. The body sits behind a module switch.
	 */
	static final String APP_ERROR_C = "#include \"app_error.h\"\n#include \"nrf_log.h\"\n#include <stdint.h>\n" +
		"#include \"ble.h\"\n#if NRF_MODULE_ENABLED(APP_ERROR)\nvoid app_error_handler(int id) {}\n#endif\n";

	/** A small SDK: a util library using the log library, a nrfx header and a file that is not a source. */
	static Path smallSdk( Path dir ) throws IOException
	{
		write( dir, "components/libraries/util/app_error.c", APP_ERROR_C );
		write( dir, "components/libraries/util/app_error.h", "void app_error_handler(int id);\n" );
		write( dir, "components/libraries/util/README.txt", "#include \"app_error.h\"\n" );
		write( dir, "components/libraries/log/nrf_log.h", "void nrf_log_frontend_std(void);\n" );
		write( dir, "components/libraries/log/src/nrf_log_frontend.c",
			"#if NRF_MODULE_ENABLED(NRF_LOG)\nvoid nrf_log_frontend_std(void) {}\n#endif\n" );
		write( dir, "modules/nrfx/drivers/include/nrfx_uart.h", "void nrfx_uart_init(void);\n" );
		return dir;
	}

	static String run( String... args )
	{
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush is on, so everything main prints reaches the buffer before it is read.
		System.setOut( new PrintStream( out, true ) );
		try
		{
			EntryPoint.main( args );
		}
		finally
		{
			// Restored in finally so a throwing main does not leave later output captured.
			System.setOut( old );
		}
		return out.toString();
	}
}
