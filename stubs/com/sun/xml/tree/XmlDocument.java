/*
 * Stand-in for com.sun.xml.tree.XmlDocument of Sun's old XML library, which no registry serves.
 * It is Xerces's DOM document (xerces:xercesImpl), with only the members that renlafen calls.
 */
package com.sun.xml.tree;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XmlDocument extends DocumentImpl
{
    public XmlDocument()
    {
        super();
    }

    /**
     * every element of this document is an ElementNode
     */

    public Element createElement(String _name) throws DOMException
    {
        if(errorChecking && !isXMLName(_name, false))
            throw new DOMException(DOMException.INVALID_CHARACTER_ERR, "invalid element name: "+_name);
        return new ElementNode(this, _name);
    }

    /**
     * move a node, with its subtree, from another document into this one
     */

    public void changeNodeOwner(Node _node) throws DOMException
    {
        if(adoptNode(_node)==null)
            throw new DOMException(DOMException.WRONG_DOCUMENT_ERR, "node cannot be moved into this document");
    }
}
