/*
 * Checked exception for failures while reading XML into an entity.
 */
package com.caltetro.xml.error;

public class ParseException extends Exception 
{

    public ParseException()
    {
        super();
    }
    
    public ParseException(String errorMsg)
    {
        super(errorMsg);
    }
}
