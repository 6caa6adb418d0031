package pl.quavalix.nordicplus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

/** Test helper: writes small SDK trees and runs the tool as a user does, returning what it printed. */
class SdkTestSupport
{
	static Path write( Path dir, String relPath, String text ) throws IOException
	{
		Path p = dir.resolve( relPath );
		Files.createDirectories( p.getParent() );
		return Files.writeString( p, text );
	}

	static String run( String... args )
	{
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut( new PrintStream( out, true ) );
		try
		{
			EntryPoint.main( args );
		}
		finally
		{
			System.setOut( old );
		}
		return out.toString();
	}
}
