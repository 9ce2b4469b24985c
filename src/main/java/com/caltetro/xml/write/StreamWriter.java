/*
 * Contract for writing an object to a stream, failing with SerializeException.
 */
package com.caltetro.xml.write;

import com.caltetro.xml.error.SerializeException;

import java.io.OutputStream;

public interface StreamWriter
{
    public void write(final OutputStream outputStream) throws SerializeException;

}
