/*
 * Command-line entry point that hands a source path and a destination directory to the log
 * extractor.
 */
package weltalin;

import java.io.File;

public class WeltaLin{
    public static void main( String[] args ) {
	String sourceFolder = null;
	String destFolder = null;
	// Each argument after the first overwrites the destination; with fewer than two, usage is
	// printed.
	for ( String s : args ) {
	    if( null == sourceFolder ) {
		sourceFolder = s;
	    }
	    else {
		destFolder = s;
	    }
	}
	if ( null == destFolder ) {
	    System.err.println( "Usage: WeltaLin SOURCE DEST" );
	    System.exit( 1 );
	}
	TMSLogExtractor.MessageExtractor( new File(sourceFolder), new File(destFolder));
    }
}
