/*
 * Holds the nine string attributes of one ITK trunk message, all set through the constructor, each
 * replaceable by its own setter. The only read access is printDescription, which writes every
 * attribute to standard output.
 */
package weltalin;

public class ITK_Trunk_Message{

    //MESSAGE ATTRIBUTES
	private String strMessType ;
	private String strContentID ;
	private String strReferenceTo ;
	private String strDirection ;
	private String strMessageID ;
	private String strConversationID ;
	private String strTrackingID ;
	private String strRefToMessageID ;
	private String strContent ;




    /**
     * Arguments are assigned to fields strictly by position with no checks, so null or empty
     * values are stored as given, and swapping two arguments silently swaps the fields.
     */
    public ITK_Trunk_Message(String messtype, String messcontentID, String messrefID, String messdir, String messID, String messconvID, String messtrackingID, String messreftomessID, String messcontent) {
        strMessType = messtype;
        strContentID = messcontentID;
	strReferenceTo = messrefID;
        strDirection= messdir;
        strMessageID = messID;
        strConversationID = messconvID;
        strTrackingID = messtrackingID;
        strRefToMessageID = messreftomessID;
	strContent = messcontent;
    }


    /**
     * @property messtype (String) strMessType 
     */
    public void setmesstype (String newValue){
    	strMessType = newValue;
    }

    /**
     * @property messcontentID (String) strContentID 
     */
    public void setmesscontentID (String newValue){
    	strContentID = newValue;
    }

   /**
     * @property messrefID (String) strReferenceTo
     */
    public void setmessrefID (String newValue){
    	strReferenceTo = newValue;
    }
/**
     * @property messdir (String) strDirection 
     */
    public void setmessdir (String newValue){
    	strDirection = newValue;
    }

    /**
     * @property messID (String) strMessageID 
     */
    public void setmessID (String newValue){
    	strMessageID = newValue;
    }

    /**
     * @property messconvID (String) strConversationID 
     */
    public void setmessconvID (String newValue){
    	strConversationID = newValue;
    }

    /**
     * @property messtrackingID (String) strTrackingID
     */
    public void setmesstrackingID (String newValue){
    	strTrackingID = newValue;
    }

    /**
     * @property messreftomessID (String) strRefToMessageID 
     */
    public void setmessreftomessID (String newValue){
    	strRefToMessageID = newValue;
    }

  /**
     * @property messcontent (String) strContent 
     */
    public void setmesscontent (String newValue){
    	strContent = newValue;
    }

    /** prints out a description of this itkMessage */
    public void printDescription() {
        // Each attribute is printed on its own labelled line with a trailing space, followed by an
        // extra blank line; a null attribute prints as the text null.
        System.out.println(
            "\n strMessType is " + strMessType+ " " 
	    +"\n strContentID is " + strContentID + " " 
	    +"\n strReferenceTo is " + strReferenceTo + " " 
	    +"\n strDirection is " + strDirection + " " 
	    +"\n strMessageID is " + strMessageID + " "
 	    +"\n strConversationID is " + strConversationID + " " 
	    +"\n strTrackingID is " + strTrackingID + " " 
	    +"\n strRefToMessageID is " + strRefToMessageID + " " 
	    +"\n strContent is " + strContent+ " " 
	    + "\n"
        );
    }

}
