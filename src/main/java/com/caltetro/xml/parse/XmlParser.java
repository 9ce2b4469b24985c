/*
 * Base for XML pull parsers: one static factory makes every parser, parse steps past the document
 * start and hands the parser to readElement, and skipElement lets readers jump over a subtree they
 * don't need. The original error message is kept in the ParseException that parse throws.
 */
package com.caltetro.xml.parse;

import com.caltetro.xml.error.ParseException;
import com.caltetro.xml.model.XmlEntity;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Subclasses supply readElement only. parse creates the parser and turns every reading error into
 * ParseException.
 */
public abstract class XmlParser<T extends XmlEntity> implements StreamParser<T> {

  private static XmlPullParserFactory ourFactory;

  static {
     try {
       ourFactory = XmlPullParserFactory.newInstance();
     } catch (XmlPullParserException ex) {
        // A failure here stops the class from loading, and the first use then throws
        // ExceptionInInitializerError.
        throw new IllegalStateException("Could not create a factory");
      }
  }

  public static final XmlPullParser createPullParser(final InputStream inputStream) {
    try {
      final XmlPullParser parser = ourFactory.newPullParser();
      // A null encoding lets the parser detect it from the stream.
      parser.setInput(inputStream, null);
      return parser;
    } catch (XmlPullParserException ex) {
      // Becomes an unchecked exception with no message, which parse does not catch.
      throw new IllegalArgumentException();
    }
  }

  /**
   * Must start on a START_TAG and tracks nesting depth; for <a><b/></a> the level goes 1, 2, 1, 0,
   * leaving the parser on the closing END_TAG of a.
   */
  public final static void skipElement(final XmlPullParser parser) throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, null, null);
    int level = 1;
    while(level > 0) {
      final int eventType = parser.next();
      if(eventType == XmlPullParser.END_TAG) {
        --level;
      } else if (eventType == XmlPullParser.START_TAG) {
        ++level;
      }
    }
  }

  protected abstract T readElement(final XmlPullParser parser) throws ParseException, IOException, XmlPullParserException;

  @Override
  public T parse(InputStream inputStream) throws ParseException {
    try {
      final XmlPullParser parser = createPullParser(inputStream);
      // Steps off START_DOCUMENT so readElement starts at the next event.
      if(parser.getEventType() == XmlPullParser.START_DOCUMENT) {
        parser.next();
      }
      return readElement(parser);
    } catch (IOException ex) {
      throw new ParseException(ex.getMessage());
    } catch (XmlPullParserException ex) {
      throw new ParseException(ex.getMessage());
    } catch (NumberFormatException ex) {
      throw new ParseException(ex.getMessage());
    }
  }
  
}
