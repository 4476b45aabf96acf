/*
 * Stand-in for com.sun.xml.tree.ElementNode of Sun's old XML library, which no registry serves.
 * It is Xerces's DOM element (xerces:xercesImpl); XmlDocument.createElement makes it.
 */
package com.sun.xml.tree;

import org.apache.xerces.dom.ElementImpl;

public class ElementNode extends ElementImpl
{
    public ElementNode(XmlDocument _owner, String _name)
    {
        super(_owner, _name);
    }
}
