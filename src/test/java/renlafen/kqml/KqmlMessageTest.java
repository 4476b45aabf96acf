/*
 * Tests for KqmlMessage: the performative and parameters given as an array, a collection or a
 * name-keyed map read back the same texts, and a parameter set without a receiver is refused. XML
 * parameter values are written inside a hasValue element of the KQML namespace. A message sent to
 * a KqmlMessageReceiver arrives as a KqmlMessage with the same path, performative and parameter
 * texts. Messages are compared through texts, by the text of each parameter's value node, not by
 * node identity.
 */
package renlafen.kqml;

import static org.junit.Assert.*;

import com.sun.xml.tree.XmlDocument;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.FutureTask;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import renlafen.core.AktMessageWithPath;

public class KqmlMessageTest {

    /**
     * Namespace of the hasValue elements, looked up by a namespace-aware parse of the written
     * form.
     */
    static final String KQML_NS = "http://akt.example/akt-kqml#";

    /**
     * The same sender and content each time, with the receiver URL varied so a test can point at a
     * live receiver.
     */
    static KqmlParam[] params( String receiver ) {
	return new KqmlParam[] {
	    new KqmlParam( "sender", "http://localhost/agent" ),
	    new KqmlParam( "receiver", receiver ),
	    new KqmlParam( "content", "(price ibm ?p)" ) };
    }

    static Map texts( KqmlMessage message ) {
	Map retval = new HashMap();
	for ( Iterator it = message.get_parameter_map().values().iterator(); it.hasNext(); ) {
	    KqmlParam param = (KqmlParam) it.next();
	    // Each value in the parameter map is a DOM node, so its subtree text is what gets
	    // compared.
	    retval.put( param.name, message.get_subtree_text( (Node) param.value ) );
	}
	return retval;
    }

    @Test
    public void parametersFromArrayCollectionAndMapAreGivenBack() throws Exception {
	KqmlMessage message = new KqmlMessage( "ask-one", params( "http://localhost/other" ) );
	assertEquals( "ask-one", message.get_performative() );
	Map expected = new HashMap();
	expected.put( "sender", "http://localhost/agent" );
	expected.put( "receiver", "http://localhost/other" );
	expected.put( "content", "(price ibm ?p)" );
	assertEquals( expected, texts( message ) );

	assertEquals( expected, texts( new KqmlMessage( "ask-one", Arrays.asList( params( "http://localhost/other" ) ) ) ) );
	Map by_name = new HashMap();
	for ( KqmlParam param : params( "http://localhost/other" ) )
	    by_name.put( param.name, param );
	assertEquals( expected, texts( new KqmlMessage( "ask-one", by_name ) ) );
    }

    @Test( expected = Exception.class )
    public void parametersWithoutReceiverAreRefused() throws Exception {
	new KqmlMessage( "tell", new KqmlParam[] { new KqmlParam( "sender", "http://localhost/agent" ) } );
    }

    @Test
    public void xmlValuesAreWrittenInsideHasValueAndParseWithNamespaces() throws Exception {
	XmlDocument document = new XmlDocument();
	document.appendChild( document.createElement( "order" ) );
	Element note = new XmlDocument().createElement( "note" );
	// copyOf pads the three standard parameters to five with nulls at 3 and 4, which the next two
	// lines fill with a whole Document and a lone Element.
	KqmlParam[] with_xml = Arrays.copyOf( params( "http://localhost/other" ), 5 );
	with_xml[3] = new KqmlParam( "document", document );
	with_xml[4] = new KqmlParam( "element", note );

	StringWriter written = new StringWriter();
	new KqmlMessage( "tell", with_xml ).ugly_write( written );
	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	factory.setNamespaceAware( true );
	Document parsed = factory.newDocumentBuilder().parse( new InputSource( new StringReader( written.toString() ) ) );

	Map values = new HashMap();
	NodeList value_nodes = parsed.getElementsByTagNameNS( KQML_NS, "hasValue" );
	for ( int i = 0; i < value_nodes.getLength(); i++ ) {
	    Node value = value_nodes.item( i );
	    // The parameter's name is the text of the first child of the element that holds hasValue.
	    String name = value.getParentNode().getFirstChild().getTextContent();
	    values.put( name, value.getFirstChild() == null ? null : value.getFirstChild().getNodeName() );
	}
	// For the Document value, hasValue must hold its root element order, not a document node.
	assertEquals( "order", values.get( "document" ) );
	assertEquals( "note", values.get( "element" ) );
    }

    @Test
    public void sentKqmlMessageIsReceivedAsKqmlMessage() throws Exception {
	KqmlMessageReceiver receiver = new KqmlMessageReceiver( 0 );
	try {
	    FutureTask received = new FutureTask( () -> receiver.receive( 10000 ) );
	    new Thread( received ).start();
	    // The receiver URL carries the port read back from the receiver and the path /kqml that
	    // receive must report.
	    KqmlMessage sent = new KqmlMessage( "ask-one", params( "http://localhost:" + receiver.get_port() + "/kqml" ) );
	    sent.send();

	    AktMessageWithPath got = (AktMessageWithPath) received.get();
	    assertEquals( "/kqml", got.path );
	    KqmlMessage message = (KqmlMessage) got.message;
	    assertEquals( "ask-one", message.get_performative() );
	    assertEquals( texts( sent ), texts( message ) );
	}
	finally {
	    receiver.close();
	}
    }
}
