/*
 * Stand-in for com.sun.xml.tree.XmlDocumentBuilder of Sun's old XML library, which no registry
 * serves. It builds an XmlDocument (elements, attributes and text) from what its Parser reads.
 */
package com.sun.xml.tree;

import com.sun.xml.parser.Parser;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class XmlDocumentBuilder extends DefaultHandler
{
    XmlDocument document = null;

    Node current = null;

    public void setParser(Parser _parser)
    {
        _parser.setContentHandler(this);
    }

    public XmlDocument getDocument()
    {
        return document;
    }

    public void startDocument()
    {
        document = new XmlDocument();
        current = document;
    }

    public void startElement(String _uri, String _local_name, String _qname, Attributes _attributes)
    {
        Element _element = document.createElement(_qname);
        for(int i=0 ; i<_attributes.getLength() ; i++)
            _element.setAttribute(_attributes.getQName(i), _attributes.getValue(i));
        current.appendChild(_element);
        current = _element;
    }

    public void endElement(String _uri, String _local_name, String _qname)
    {
        current = current.getParentNode();
    }

    public void characters(char[] _ch, int _start, int _length)
    {
        // adjacent character data goes into one text node
        Node _last = current.getLastChild();
        if(_last!=null && _last.getNodeType()==Node.TEXT_NODE)
            ((Text) _last).appendData(new String(_ch, _start, _length));
        else
            current.appendChild(document.createTextNode(new String(_ch, _start, _length)));
    }
}
