/*
 * Wraps KQML messages in the inherited AktMessage XML document: one constructor parses incoming
 * XML text, the others build a KqmlContent element from a performative plus KqmlParam values. The
 * Collection and Map constructors turn their input into a KqmlParam array and delegate to the
 * array constructor, which requires sender and receiver URLs among the parameters. The read
 * methods search the same akt-kqml element names that createNode writes, so renaming an element
 * means changing both sides. The overridden initialise_namespace registers the akt-kqml prefix
 * those names rely on.
 */
package renlafen.kqml;

import renlafen.core.AktMessage;

import com.sun.xml.tree.ElementNode;

import java.net.URL;
import java.util.Collection;
import java.util.Map;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class KqmlMessage extends AktMessage {
    
    public
    KqmlMessage( String xml_message_string ) throws SAXException, Exception {
	super( xml_message_string );
    }
    
    public
    KqmlMessage( String performative, Collection parameter_collection )
	throws java.net.MalformedURLException, Exception {
	// toArray into a KqmlParam[] throws ArrayStoreException if any element is not a KqmlParam.
	this( performative, (KqmlParam[]) parameter_collection.toArray( new KqmlParam[0] ) );
    }

    public
    KqmlMessage( String performative, Map parameter_map ) throws java.net.MalformedURLException, Exception {
	// Map keys are ignored; only the values are used, and each must be a KqmlParam.
	this( performative, parameter_map.values() );
    }

    public
    KqmlMessage( String performative, KqmlParam[] parameters )
	throws java.net.MalformedURLException, Exception {
	URL sender = null;
	URL receiver = null;

	// A repeated sender or receiver overwrites the earlier one, so the last occurrence wins; every
	// parameter, sender and receiver included, still goes into the content node.
	for ( int i = 0; i < parameters.length; i++ ) {
	    // A sender or receiver value that is not a String raises ClassCastException, and a
	    // malformed URL raises MalformedURLException before anything is appended.
	    if ( parameters[i].name.equals( "sender" ) )
		sender = new URL( (String) parameters[i].value );
	    else if ( parameters[i].name.equals( "receiver" ) )
		receiver = new URL( (String) parameters[i].value );
	}

	if ( sender == null || receiver == null )
	    throw new Exception( "sender/receiver not specified in KQML parameters" );
	else {
	    // The content node must be built before createDOM so its elements are created by this
	    // document.
	    this.appendChild( createDOM( this, sender, receiver, createNode( performative, parameters ) ) );
	    // The call dispatches to the override below, which adds the akt-kqml prefix after the
	    // inherited mappings.
	    this.initialise_namespace(); // we need to re-initialise the namespace mapping
	}
    }

    private
    Node createNode( String performative, Collection parameter_collection ) {
	return this.createNode( performative, (KqmlParam[]) parameter_collection.toArray( new KqmlParam[0] ) );
    }

    private
    Node createNode( String performative, Map parameter_map ) {
	return this.createNode( performative, parameter_map.values() );
    }

    private
    Node createNode( String performative, KqmlParam[] parameters ) {
	// Builds KqmlContent with one hasPerformative child, then one hasParam > Param > (hasName,
	// hasValue) branch per parameter in array order.
	ElementNode kqml_content = (ElementNode)createElement( "akt-kqml:KqmlContent" );
	ElementNode performative_node = (ElementNode)createElement( "akt-kqml:hasPerformative" );
	performative_node.appendChild( createTextNode( performative ) );
	kqml_content.appendChild( performative_node );

	for ( int i = 0; i < parameters.length; i++ ) {
	    ElementNode param_node = (ElementNode)createElement( "akt-kqml:hasParam" );
	    ElementNode     param  = (ElementNode)createElement( "akt-kqml:Param" );
	    ElementNode       name = (ElementNode)createElement( "akt-kqml:hasName" );
	    ElementNode       value = (ElementNode)createElement( "akt-kqml:hasValue" );

	    param_node.appendChild( param );
	    param.appendChild( name );
	    param.appendChild( value );
	    name.appendChild( createTextNode( parameters[i].name ) );

	    // The check uses the exact runtime class name, so a subclass of String-compatible or DOM
	    // types falls through to the final branch.
	    String value_class_name = parameters[i].value.getClass().getName();

	    if ( value_class_name.equals( "java.lang.String" ) )
		value.appendChild( createTextNode( (String) parameters[i].value ) );
	    else if ( value_class_name.equals( "com.sun.xml.tree.ElementNode" ) ) {
		// DOM appendChild rejects nodes owned by another document, so ownership is moved first.
		changeNodeOwner( (Node) parameters[i].value ); // need to modify the
							       // `owner' field
		value.appendChild( (Node) parameters[i].value );
	    }
	    else if ( value_class_name.equals( "com.sun.xml.tree.XmlDocument" ) ) {
		// Only the root element is carried over; anything outside it in that document is not
		// copied.
		org.w3c.dom.Element value_dom = ( (com.sun.xml.tree.XmlDocument) parameters[i].value ).getDocumentElement();
		changeNodeOwner( value_dom ); // need to modify the `owner' field
		value.appendChild( value_dom );
	    }
	    else
		System.out.println( "*** unknown class:" + value_class_name );

	    kqml_content.appendChild( param_node );
	}

	return kqml_content;
    }

    public
    Map get_parameter_map() {
	// Keyed by parameter name, so two parameters with the same name leave only the later one.
	java.util.Map retval_map = new java.util.HashMap();

	try {
	    ElementNode kqml_content_node = this.find_element_node( "akt-kqml:KqmlContent" );
	    if ( kqml_content_node == null )
		throw new Exception( "cannot find element akt-kqml:KqmlContent" );

	    for ( ElementNode param_node = this.find_element_node( kqml_content_node, "akt-kqml:hasParam" );
		  param_node != null;
		  param_node = (ElementNode) this.get_next_sibling_node( param_node, Node.ELEMENT_NODE) ) {
		ElementNode element_param_node = this.find_element_node( param_node, "akt-kqml:Param" );
		String name = this.get_element_node_text( param_node, "akt-kqml:hasName" );
		ElementNode val_node = this.find_element_node( element_param_node, "akt-kqml:hasValue" );
		// The value stored is the hasValue element node, not the original String or document.
		retval_map.put( name, new KqmlParam( name, val_node ) );
	    }

	    return retval_map;
	}
	catch ( Exception no_child ) {
	    System.err.println( no_child.toString() );
	    // Any missing element or lookup failure makes the whole result null, after printing the
	    // error.
	    return null;
	}
    }

    public
    Collection get_parameter_set() {
	java.util.HashSet retval_set = new java.util.HashSet();

	try {
	    ElementNode kqml_content_node = this.find_element_node( "akt-kqml:KqmlContent" );
	    if ( kqml_content_node == null )
		throw new Exception( "cannot find element akt-kqml:KqmlContent" );

	    for ( ElementNode param_node = this.find_element_node( kqml_content_node, "akt-kqml:hasParam" );
		  param_node != null;
		  param_node = (ElementNode) this.get_next_sibling_node( param_node, Node.ELEMENT_NODE) ) {
		ElementNode element_param_node = this.find_element_node( param_node, "akt-kqml:Param" );
		String name = this.get_element_node_text( param_node, "akt-kqml:hasName" );
		ElementNode val_node = this.find_element_node( element_param_node, "akt-kqml:hasValue" );
		// KqmlParam does not override equals, so every parameter is kept, duplicates included.
		retval_set.add( new KqmlParam( name, val_node ) );
	    }

	    return retval_set;
	}
	catch ( Exception no_child ) {
	    System.err.println( no_child.toString() );
	    return null;
	}
    }

    public
    String get_performative() {
	try {
	    ElementNode kqml_content_node = this.find_element_node( "akt-kqml:KqmlContent" );
	    return this.get_element_node_text( kqml_content_node, "akt-kqml:hasPerformative" );
	}
	catch ( Exception no_child ) {
	    // Returns null without printing anything when the lookup fails.
	    return null;
	}
    }
    
    protected
    void initialise_namespace() {
	super.initialise_namespace();
	// register namespace for akt-kqml
	name_space.put( "xmlns:akt-kqml", "http://akt.example/akt-kqml#" );
    }
}
