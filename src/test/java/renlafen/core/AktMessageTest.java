/*
 * Unit tests for AktMessage: the sender, receiver and plain-text content given to a constructor
 * come back from its getters, an ftp URL is refused, XML content is parsed or adopted under
 * renlafen:hasContent, malformed XML is refused, and a written message parses back with the same
 * header, text and date string.
 */
package renlafen.core;

import static org.junit.Assert.*;

import com.sun.xml.tree.ElementNode;
import com.sun.xml.tree.XmlDocument;

import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class AktMessageTest
{
    /**
     * The query's & and the text's & < > ' must all be escaped when written and restored when
     * parsed.
     */
    static final String SENDER = "http://localhost/sender?from=a&to=b";
    static final String RECEIVER = "http://localhost/receiver";
    static final String TEXT = "a & b < c > d 'e'";

    @Test
    public void simpleTextMessageGivesBackItsHeaderAndText() throws Exception
    {
        AktMessage _m = new AktMessage(SENDER, RECEIVER, TEXT);
        assertEquals(SENDER, _m.get_sender());
        assertEquals(RECEIVER, _m.get_receiver());
        assertEquals(TEXT, _m.get_simple_message());
    }

    @Test(expected = MalformedURLException.class)
    public void nonHttpUrlIsRefused() throws Exception
    {
        new AktMessage("ftp://localhost/sender", RECEIVER, TEXT);
    }

    @Test
    public void xmlContentStandsUnderHasContent() throws Exception
    {
        // With true the content string is parsed as XML, so its root element ex:Order becomes the
        // first element child of renlafen:hasContent.
        AktMessage _m = new AktMessage(new URL(SENDER), new URL(RECEIVER), true, "<ex:Order><ex:item>tea</ex:item></ex:Order>");
        Node _content = _m.get_first_child_node(_m.find_element_node("renlafen:hasContent"), Node.ELEMENT_NODE);
        assertEquals("ex:Order", _content.getNodeName());
        assertEquals("tea", _m.get_element_node_text("ex:item"));

        Element _node = new XmlDocument().createElement("ex:Note");
        _node.appendChild(_node.getOwnerDocument().createTextNode("hello"));
        // An element made by another document is moved in, not copied: the same node sits under
        // hasContent and its owner becomes the message itself.
        _m = new AktMessage(new URL(SENDER), new URL(RECEIVER), _node);
        _content = _m.get_first_child_node(_m.find_element_node("renlafen:hasContent"), Node.ELEMENT_NODE);
        assertSame(_node, _content);
        assertSame(_m, _content.getOwnerDocument());
        assertEquals("hello", _m.get_element_node_text("ex:Note"));
    }

    @Test(expected = SAXException.class)
    public void malformedXmlContentIsRefused() throws Exception
    {
        // ex:item is never closed, so the parse fails.
        new AktMessage(new URL(SENDER), new URL(RECEIVER), true, "<ex:Order><ex:item>tea</ex:Order>");
    }

    @Test
    public void writtenMessageParsesBackEscaped() throws Exception
    {
        AktMessage _m = new AktMessage(SENDER, RECEIVER, TEXT);
        StringWriter _w = new StringWriter();
        _m.ugly_write(_w);
        String _xml = _w.toString();
        // Each special character of TEXT appears as its entity in the written form.
        assertTrue(_xml, _xml.contains("a &amp; b &lt; c &gt; d &apos;e&apos;"));

        AktMessage _back = new AktMessage(_xml);
        assertEquals(SENDER, _back.get_sender());
        assertEquals(RECEIVER, _back.get_receiver());
        assertEquals(TEXT, _back.get_simple_message());
        assertEquals(_m.get_element_node_text("renlafen:hasDateString"), _back.get_element_node_text("renlafen:hasDateString"));
        assertTrue(_back.getDocumentElement() instanceof ElementNode);
    }
}
