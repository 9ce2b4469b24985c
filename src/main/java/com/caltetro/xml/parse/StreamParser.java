package com.caltetro.xml.parse;

import com.caltetro.xml.error.ParseException2;
import com.caltetro.xml.model.XmlEntity;

import java.io.InputStream;

/**
 * Reads one entity of type T from a stream. Any failure surfaces as ParseException2.
 */
public interface StreamParser<T extends XmlEntity>
{
    public T parse(InputStream inputStream) throws ParseException2;
}
