package com.caltetro.xml.parse;

import com.caltetro.xml.error.ParseException;
import com.caltetro.xml.model.XmlEntity;

import java.io.InputStream;

/**
 * Reads one entity of type T from a stream. Any failure surfaces as ParseException.
 */
public interface StreamParser<T extends XmlEntity>
{
    public T parse(InputStream inputStream) throws ParseException;
}
