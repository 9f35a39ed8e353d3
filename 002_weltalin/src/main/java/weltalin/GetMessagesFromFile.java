/*
 * Reads one log file line by line and splits it into message records at lines carrying the
 * SpineToolsLogger marker, returning them as rows 1 upward of a string table. While a record is
 * open, a pass counter classifies it from direction and service markers. Trimmed text is collected
 * from the first POST or HTTP 200 line onward, and three flags track text between MIME boundaries.
 * Committing a record copies its fields into the next row and resets the per-record variables. End
 * of file commits the open record as the last row, and a read error is printed before the rows
 * filled so far are returned.
 */
package weltalin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class GetMessagesFromFile  {

    /**
     * Columns of each row: 0 is a direction tag such as "O_ITKTrunk_SendCDA", 1 a short service
     * label, 2 a service header (a VALIDATE-AS line for ITK services), 3 the collected text, and 4
     * and 5 MIME section text.
     */
    public static String[][] getMessagesFromFile(File  hostFile) {
        String service;
        String strLine;
        String stringToReturn;
        String stringmime;
        String direction, serviceabbr;
        int messageNum, maxmess, linecount, pass, mimecount;
        boolean start, end, startmime, inmime, endmime;

        service = "";
        stringToReturn = "";
        stringmime = "";
        strLine = null;
        direction = "";
        
        // maxmess is the record count at which reading stops; rows 1 to maxmess hold the records.
        maxmess = 32; // Arbitrary hardcoding of size of array to handle records
        String[][] MessageLineArray = new String[maxmess+1][7];

        start = false;
        end = false;
        startmime = true;
        inmime = false;
        endmime = false;

        linecount = 0;
        messageNum = 0;
        mimecount = 0;
        pass = 0;
        serviceabbr = "";
        
        try (BufferedReader readerLog = new BufferedReader(new FileReader(hostFile))) {
            // Row 0 column 1 gets an empty string, so a caller reading the previous row's label
            // for row 1 sees "" rather than null.
            MessageLineArray[0][1] = "";
            while (!end) {
                // After a closing MIME boundary endmime is set, so the same boundary line is
                // processed again instead of reading a new one, and that repeat pass opens the
                // next section.
                if (!endmime) {
                    strLine = readerLog.readLine();
                   }
                if (strLine == null) {
                    messageNum++;
                    MessageLineArray[messageNum][0] = direction;
                    MessageLineArray[messageNum][1] = serviceabbr;
                    MessageLineArray[messageNum][2] = service;
                    MessageLineArray[messageNum][3] = stringToReturn;
                    return MessageLineArray;
                }
                // Logic to pull out desired service 'types' first ...
                if (pass == 0) {
                    // pass moves from 0 to 1 on a direction line and from 1 to 2 on the ITK trunk
                    // service, and jumps to 4 once the type is known. The blocks are not chained
                    // with else, so a line that advances pass is tested again by the next block.
                    if (strLine.contains("OUTBOUND")) {
                        direction = "O"; pass++;
                    }
                    if (strLine.contains("INBOUND")) {
                        direction = "I"; pass++;
                        }
                    }
                if (pass == 1) {
                    if (strLine.contains("HTTP/1.1 200 OK")) {
                        direction = direction + "_200_OK";  service = "_200_OK_"; pass = 4;}
                    if (strLine.contains("<eb:Action>Acknowledgment</eb:Action>")) {
                        direction = direction + "_ebxmlAck";  service = "_ebxmlACK_"; pass = 4;}
                    if (strLine.contains("urn:nhs:names:services:itk/COPC_IN000001GB01")) {
                        direction =direction + "_ITKTrunk"; pass++;
                    }
                    // The label copies service on every pass-1 line; for an ITK trunk record it is
                    // still empty here, and the pass-2 block replaces it.
                    serviceabbr = service;
                    }
                if (pass == 2) {
                    if (strLine.contains("service=\"urn:nhs-itk:services:201005:SendCDADocument-v2-0\""))
                     {
                        // Example: OUTBOUND, the trunk service and this line give direction
                        // "O_ITKTrunk_SendCDA", label "SendCDA" and a VALIDATE-AS header ending in
                        // the platform line separator.
                        direction =direction + "_SendCDA"; service = "VALIDATE-AS: urn:nhs-itk:services:201005:SendCDADocument-v2-0"+System.getProperty("line.separator"); serviceabbr = "SendCDA"; pass = 4;
                     }
                     if (strLine.contains("service=\"urn:nhs-itk:services:201005:SendBusinessAck-v1-0\""))
                        {
                        direction = direction + "_BusAck"; service = "VALIDATE-AS: urn:nhs-itk:services:201005:SendBusinessAck-v1-0"+System.getProperty("line.separator"); serviceabbr = "BusAck"; pass = 4;
                  }
                   if (strLine.contains("service=\"urn:nhs-itk:services:201005:SendInfrastructureAck-v1-0\""))
                        {
                        direction = direction + "_InfAck_"; service = "VALIDATE-AS: urn:nhs-itk:services:201005:SendInfrastructureAck-v1-0"+System.getProperty("line.separator"); serviceabbr = "InfAck"; pass = 4;
                    }
                }
                // Actions required at end of message to demarcate record 
                if (linecount != 0) {
                     if (strLine.contains("org.warlock.spine.logging.SpineToolsLogger")) {
                        messageNum++;
                        MessageLineArray[messageNum][0] = direction;
                        MessageLineArray[messageNum][1] = serviceabbr;
                        MessageLineArray[messageNum][2] = service;
                        MessageLineArray[messageNum][3] = stringToReturn;
                        // For ebXML acknowledgements, column 4 is overwritten with the MIME text
                        // gathered since the last closed section.
                        if (service.equals("_ebxmlACK_")) {
                            MessageLineArray[messageNum][4] = stringmime;}
                        direction = "";
                        stringToReturn = "";
                        service = "";
                        stringmime = "";
                        mimecount = 0;
                        pass = 0;
                        start = false;
                        if (messageNum == maxmess) {  
                            end = true;
                        }
                    }
                }
                if (strLine.startsWith("POST ") || strLine.startsWith("HTTP/1.1 200 OK")) {
                // Start collection when start of first message is reached ...
                    if (!end && !start) {
                        start = true;
                    }
                }
                if (strLine.contains("----=_MIME-Boundary")) {
                // Discriminate between boundaries 1 and 2 ...
                    if (!inmime && !endmime && startmime) {
                        startmime = false; inmime = true;
                        mimecount++;
                    } 
                    else if (!inmime && endmime && startmime) { 
                        startmime = false; inmime = true; endmime = false; strLine = "";
                        mimecount++;
                    }
                    else if (inmime && !endmime && !startmime) {
                        // Sections go to row messageNum+1, the row the open record will be
                        // committed to. Section 1 lands in column 3 and is overwritten on commit;
                        // section 3 lands in column 5, which the extractor writes out.
                        startmime = true; inmime = false; endmime = true;
                        // The column is mimecount+2, so a second section lands in column 4. Sections
                        // past the last column are not kept.
                        if (mimecount+2 < MessageLineArray[messageNum+1].length)
                            MessageLineArray[messageNum+1][mimecount+2] = stringmime; 
                        stringmime = "";
                    }
                } else { 
                    if (service.equals("ebxmlACK") || service.equals("200_OK")) {
                        if (!inmime) {
                            inmime = true;
                            mimecount = mimecount + 1; }
                        stringmime = stringmime + strLine.trim();
                    }
                }

                // If Content-Id is found in line of data, add a line separator, otherwise append the line to the current MIME section
                if (strLine.trim().contains("Content-Id: ")) {
                    // Content-Id lines are kept out of the MIME section; instead a line separator
                    // is added to the collected text before the line itself is appended below.
                    stringToReturn = stringToReturn + System.getProperty("line.separator");
                } else {
                    if (strLine.trim().startsWith("<") || strLine.trim().endsWith(">")) {
                        if (inmime && !endmime) {
                            stringmime = stringmime + strLine.trim(); 
                            stringmime = stringmime + System.getProperty("line.separator");
                        }
                    } else {
                        if (inmime && !endmime) {
                            stringmime = stringmime + strLine.trim(); 
                            stringmime = stringmime + System.getProperty("line.separator");
                        }
                    }
                }
            // Collection can start on key boundary, end at end of message...
                if (start && !end) {
                    stringToReturn = stringToReturn + strLine.trim();
                }
                // Add a line break unless the content ends on a MIME boundary
                if (!stringToReturn.endsWith("----=_MIME-Boundary") && (!stringToReturn.endsWith("----=_MIME-Boundary--"))) {
                    if (stringToReturn.length() != 0) {
                        stringToReturn = stringToReturn + System.getProperty("line.separator");
                    }
                }
                linecount++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached once maxmess records are committed or after an exception; rows never filled stay
        // null.
        return MessageLineArray;
    }
}
