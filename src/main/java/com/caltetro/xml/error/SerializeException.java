/*
 * Checked exception for failures while writing an entity out as XML.
 */
package com.caltetro.xml.error;

public class SerializeException extends Exception 
{
    public SerializeException()
    {
        super();
    }
    
    public SerializeException(String errorMsg)
    {
        super(errorMsg);
    }
}
