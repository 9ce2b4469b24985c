package com.caltetro.xml.error;

/**
 * Checked exception raised when an XML stream cannot be read into an entity.
 */
public class ParseException2 extends Exception 
{

    public ParseException2()
    {
        super();
    }
    
    public ParseException2(String errorMsg)
    {
        super(errorMsg);
    }
}
