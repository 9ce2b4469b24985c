/*
 * Writes a subclass's body as a standalone UTF-8 XML document. The whole document is built in a
 * StringWriter first, so if writeBody fails nothing reaches the output stream. Any exception
 * becomes SerializeException with the original message.
 */
package com.caltetro.xml.write;

import android.util.Xml;

import com.caltetro.xml.error.SerializeException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public abstract class XmlWriter implements StreamWriter
{
    protected abstract void writeBody(final XmlSerializer xmlSerializer)  throws IOException;

    @Override
    public void write(OutputStream outputStream) throws SerializeException
    {
        final XmlSerializer xmlSerializer = Xml.newSerializer();
        final StringWriter writer = new StringWriter();
        try{
            xmlSerializer.setOutput(writer);
            xmlSerializer.startDocument("UTF-8", true);
            writeBody(xmlSerializer);
            xmlSerializer.endDocument();
            final OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream);
            outputStreamWriter.write(writer.toString());
            // Closing the OutputStreamWriter also closes the caller's output stream.
            outputStreamWriter.close();
        }
        catch (Exception e)
        {
            throw new SerializeException(e.getMessage());
        }
    }
}
