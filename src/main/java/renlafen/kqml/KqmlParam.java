/*
 * Name-value pair whose value is a String, Node or XmlDocument; KqmlMessage branches on the
 * value's exact runtime class.
 */
package renlafen.kqml;

import com.sun.xml.tree.XmlDocument;

import org.w3c.dom.Node;

public class KqmlParam {
    public String name;
    public Object value;

    public
    KqmlParam( String a_name, XmlDocument a_value ) {
	name = a_name;
	value = a_value;
    }

    public
    KqmlParam( String a_name, String a_value ) {
	name = a_name;
	value = a_value;
    }

    public
    KqmlParam( String a_name, Node a_value ) {
	name = a_name;
	value = a_value;
    }

}
