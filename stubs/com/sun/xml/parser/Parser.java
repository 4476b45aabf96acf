/*
 * Stand-in for com.sun.xml.parser.Parser of Sun's old XML library, which no registry serves.
 * It parses through the JDK's SAX parser, not namespace-aware, so that names keep their prefixes,
 * and hands what it reads to the XmlDocumentBuilder set with setParser.
 */
package com.sun.xml.parser;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.ContentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class Parser
{
    EntityResolver entity_resolver = null;

    ContentHandler content_handler = null;

    public Parser()
    {
    }

    public void setEntityResolver(EntityResolver _resolver)
    {
        entity_resolver = _resolver;
    }

    /** used by XmlDocumentBuilder.setParser */

    public void setContentHandler(ContentHandler _handler)
    {
        content_handler = _handler;
    }

    public void parse(InputSource _is) throws IOException, SAXException
    {
        XMLReader _reader;
        try {
            _reader = SAXParserFactory.newDefaultInstance().newSAXParser().getXMLReader();
        } catch(ParserConfigurationException _ex) {
            throw new SAXException(_ex);
        }
        if(entity_resolver!=null)
            _reader.setEntityResolver(entity_resolver);
        if(content_handler!=null)
            _reader.setContentHandler(content_handler);
        _reader.parse(_is);
    }
}
