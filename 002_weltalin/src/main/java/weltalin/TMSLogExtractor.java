/*
 * Walks the .log files in a source file or directory, parses each one into rows, and writes
 * selected rows into validation_ITK and validation_SPINE subfolders of dest. A four-step counter
 * shared across all rows and files decides which text is accepted at each step. The test uses the
 * row's direction tag and the previous row's label.
 */
package weltalin;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

public class TMSLogExtractor{
	public static void MessageExtractor(File source, File dest) {
	    File[] listFile = null; 

	    if( source.isDirectory() ) {
		listFile = source.listFiles();
	    }
	    else {
		listFile = new File[]{source};
	    }
	    
	    if( !dest.isDirectory() ) {
		System.err.println( "dest (" + dest.getName() + ") must be a directory not a file" );
		System.exit( 1 );
	    }

	    if( !dest.canWrite() ){
		System.err.println( "dest directory (" + dest.getName() + ") must be writeable" );
		System.exit( 1 );
	    }


		String fileExtension = ".log";
		String dir = "";

		int trnSet=1;
		int trnSetCounter=1;
		String strFolder="";
		String strFilenameEnd ="";
		String strToWrite="";
		String prev="";

	    try {
		if( null != listFile ) {
		    for( File hostFile : listFile ) {
			if( hostFile.getName().endsWith( fileExtension ) ){
			
				// Identify messages and put into array 
				String[][] result = GetMessagesFromFile.getMessagesFromFile(hostFile);

	    			// Every row after row 0 is visited, including empty ones; their null columns
	    			// skip the writes, but they still advance the step counter.
	    			for (int j=1;j<result.length;j++){
	    		// Write out all ITK Trunk Calls
	    		if (result[j][5] !=null) 
	    		{
	    		strFolder = "//validation_ITK//";
	    		strFilenameEnd = ".xml";
	    		// Example: row 2, set 1, step 2, direction O_ITKTrunk_SendCDA and label SendCDA
	    		// from a.log give 2_1_2_O_SendCDA_a.xml, holding the service header followed by
	    		// column 5 from its first '<'.
	    		String dirfirst = result[j][0].substring(0,1);
	    		BufferedWriter OutputWriter = new BufferedWriter(new FileWriter(dest+strFolder+j+"_"+trnSet+"_"+trnSetCounter+"_"+dirfirst+"_"+result[j][1]+"_"+hostFile.getName().replace(fileExtension,"")+strFilenameEnd));
				int starthere = result[j][5].indexOf("<");
				OutputWriter.write(result[j][2]+(result[j][5]).substring(starthere));
				OutputWriter.close();
	    		}
			// Write out Spine Wrappers and ACKs for all transactions ...
	    			strFolder = "//validation_SPINE//";
	    			strFilenameEnd = ".ebxml";
	    			dir = result[j][0]; //direction and transaction ID
	    			// For row 1, prev is the parser's empty row-0 label. A 200 OK label becomes
	    			// "_" in file names.
	    			prev = result[j-1][1]; 
	    			// Reset the pointer to the previous transaction in case this is an ACK
	    			if (prev!=null) {
   					if (prev.equals("_200_OK_")){
					prev="_";
	    				}
	    			} 

				// Out of sequence transactions are handled here by forcing step-by-step sequence!
	    			if (trnSetCounter==1){
	    				if (result[j][3] !=null) {
						if (dir.contains("ITKTrunk") )	{
						strToWrite = result[j][3];
		    				}
					} 
				}
		    		else if (trnSetCounter==2){
	    				if (result[j][3] !=null) {
		   				if (	(prev!=null && (prev.equals("SendCDA") ||prev.equals("InfAck")||prev.equals("BusAck")) ) && dir.contains("200_OK") )	{
							strToWrite = result[j][3];	
						}
					}
				} 
		   		else if (trnSetCounter==3){
	                	if (result[j][3] !=null) {
	                       	if  (dir.contains("_ebxmlAck") ) {
						strToWrite = result[j][3];
						}
					}
				}
				else if (trnSetCounter==4){
	                	if (result[j][3] !=null) {
	                       	if (prev!=null) {
                      				if (prev.equals("_ebxmlACK_") && dir.contains("200_OK") ) {
		    					strToWrite = result[j][3];
		   					}
		    				}
		   			}
				}
				if (strToWrite==null || !strToWrite.equals("")){
					// FileWriter does not create the validation subfolders, so a missing one ends
					// all further processing through the catch below.
					BufferedWriter OutputWriter = new BufferedWriter(new FileWriter(dest+strFolder+j+"_"+trnSet+"_"+trnSetCounter+"_"+dir+prev+"_"+hostFile.getName().replace(fileExtension,"")+strFilenameEnd));
					OutputWriter.write(strToWrite);
					OutputWriter.close();
					strToWrite = "";
				}
				if (trnSetCounter!=4) {
	    				trnSetCounter = trnSetCounter+1;
	    			} else {
	    				trnSet = trnSet+1;
	    				trnSetCounter=1;
	    			}
	    			}
	    		}
		    }
		}
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	}
}
