package renlafen.core;

import com.sun.xml.parser.Parser;
import com.sun.xml.tree.ElementNode;
import com.sun.xml.tree.XmlDocument;
import com.sun.xml.tree.XmlDocumentBuilder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import sunlabs.brazil.util.http.HttpRequest;

/**
 * AktMessage class. send() uses HTTP POST.
 * <p>
 * This class is used to create AktMessages that can be sent
 * to remote hosts. It can also "parse" AktMessages such that
 * it is easy to retrieve information that is residing 
 * in XML DOM tree.
 *
 */

public class AktMessage extends XmlDocument
{
    /**
     * HTTP version string.
     */
    static String HTTP_VERSION       = "1.1";

    /**
     * local NAMESPACE look up table.
     */

    protected HashMap name_space     = null;

    /**
     * constructor - create an empty AktMessage for DOM manipulation. 
     *
     */

    public AktMessage()
    {
        super();
        this.initialise_namespace();
    }

    /**
     * constructor - parse XML content. This will form a DOM tree.
     *
     *
     * @param    _content
     *      a String containing a complete AktMessage as XML.
     *
     *
     * @exception SAXException
     *      parser failed to parse the AktMessage
     *
     * @exception   Exception
     *      other exceptions
     */

    public AktMessage(String _content) throws SAXException, Exception
    {
        this(new InputSource(new StringReader(_content)));
    }

    /**
     * constructor - create a message with given simple text content internally.
     *
     * @param    _sender
     *      the sender's URI as a string
     * @param    _receiver
     *      the receiver's URI as a string
     * @param    _message
     *      text content of the AktMessage in the body.
     *
     *
     *  @exception SAXException
     *      parser failed to parse the AktMessage
     *
     * @exception   Exception
     *      other exceptions
     *      <p>
     *      Exceptions:
     *
     * MalformedURLException  - either Sender's or Receiver's URL is malformed
     */


    public AktMessage( String _sender, String _receiver, String _message) throws MalformedURLException, SAXException, Exception
    {
        this(new URL(_sender), new URL(_receiver), _message);
    }

    /**
     * constructor - create message with given simple text content internally.
     *
     * @param    _sender
     *      the sender's URI
     * @param    _receiver
     *      the receiver's URI
     * @param    _message
     *      text content of the AktMessage in the body.
     *
     *
     *  @exception SAXException
     *      parser failed to parse the AktMessage 
     *
     * @exception   Exception
     *      other exceptions
     */

    public AktMessage( URL _sender, URL _receiver, String _message) throws SAXException, Exception
    {
        this(_sender, _receiver, false, _message);
    }

    /**
     * constructor - create message with the given node as content.
     *
     * @param    _sender
     *      the sender's URI
     * @param    _receiver
     *      the receiver's URI
     * @param    _message
     *      the content node of the AktMessage body
     *
     * @exception   Exception
     *      other exceptions
     */

    public AktMessage( URL _sender, URL _receiver, Node _message) throws MalformedURLException, Exception
    {
        super();
        this.initialise_namespace();
        this.changeNodeOwner(_message);
        this.appendChild(this.createDOM(this, _sender, _receiver, _message));
    }

    /**
     * constructor - create message with either simple or XML content.
     *
     * @param    _sender
     *      the sender's URI
     * @param    _receiver
     *      the receiver's URI
     * @param    _content_is_xml
     *      whether or not the content is XML
     * @param    _message
     *      content of the AktMessage in the body, either XML or simple text.
     *
     *
     *  @exception SAXException
     *      parser failed to parse the AktMessage
     *
     * @exception   Exception
     *      other exceptions
     */


    public AktMessage( URL _sender, URL _receiver, boolean _content_is_xml, String _message) throws SAXException, Exception
    {
        super();
        this.initialise_namespace();


        if(_content_is_xml) {
            Element _contentmessage_node;

            try {
                XmlDocument _xml_document = parse_document(new InputSource(new StringReader(_message)));
                _contentmessage_node = _xml_document.getDocumentElement();
                this.changeNodeOwner(_contentmessage_node);
                this.appendChild(this.createDOM(this, _sender, _receiver, _contentmessage_node));

            } catch(IOException _ex) {
                throw new Exception("ERROR: internal error reading from String");
            }
        } else {
            ElementNode _content_node;
            ElementNode _simple_msg_node;                                            
            Text _text_node;                        
            _content_node = (ElementNode) this.createElement("renlafen:SimpleContent");
            _simple_msg_node = (ElementNode) this.createElement("renlafen:hasSimpleMessage");
            _simple_msg_node.setAttribute("rdf:parseType","Literal");
            _text_node = createTextNode(_message);
            _content_node.appendChild(_simple_msg_node);                                       
            _simple_msg_node.appendChild(_text_node);
            this.appendChild(this.createDOM( this, _sender, _receiver, _content_node));                        
        }
    }

    /**
     * constructor - create AktMessage with a init message which is given by an InputSource.
     *              This can be a let of text sent from another remote location which should 
     *              contain an AktMessage
     *
     *
     * @param    _is
     *      the InputSource for the AktMessage. 
     *
     *
     *  @exception SAXException
     *      parser failed to parse the AktMessage 
     *
     *  @exception   Exception
     *      other exceptions
     */


    public AktMessage( InputSource _is ) throws SAXException, Exception
    {
        super();

        try {
            XmlDocument _xml_document = parse_document(_is);
            Element _contentmessage_node = _xml_document.getDocumentElement();
            this.changeNodeOwner(_contentmessage_node);
            this.appendChild(_contentmessage_node);
            this.initialise_namespace();
        } catch(IOException _ex) {
            throw new Exception("ERROR: internal error converting string input source");
        }
    }

    /* call this method to extend AktMessage*/

    public Node createDOM(XmlDocument _doc, URL _sender, URL _receiver, Node _message) throws MalformedURLException, Exception
    {
        ElementNode _root_node; 
        ElementNode _container_node;
        ElementNode _header_node;
        ElementNode _simple_header_node;
        ElementNode _sender_uri_node;
        ElementNode _receiver_uri_node;
        ElementNode _date_node;
        ElementNode _time_node;
        ElementNode _content_node;

        // currently only HTTP support
        if(_sender.getProtocol().equalsIgnoreCase("http") == false || _receiver.getProtocol().equalsIgnoreCase("http") == false)
            throw new MalformedURLException("ERROR: only HTTP is supported");

        _root_node = (ElementNode) _doc.createElement("rdf:RDF");
        _container_node = (ElementNode) _doc.createElement("renlafen:Container");
        _header_node = (ElementNode) _doc.createElement("renlafen:hasHeader");
        _simple_header_node = (ElementNode) _doc.createElement("renlafen:SimpleHeader");
        _sender_uri_node = (ElementNode) _doc.createElement("renlafen:hasSenderURI");
        _receiver_uri_node = (ElementNode) _doc.createElement("renlafen:hasReceiverURI");
        _date_node = (ElementNode) _doc.createElement("renlafen:hasDateString");
        _time_node = (ElementNode) _doc.createElement("renlafen:hasTimeString");
        _content_node = (ElementNode) _doc.createElement("renlafen:hasContent");
        Calendar _c = Calendar.getInstance();
        int _year = _c.get(Calendar.YEAR);
        int _month = map_month(_c.get(Calendar.MONTH));
        int _date = _c.get(Calendar.DATE);
        int _hour = _c.get(Calendar.HOUR_OF_DAY);
        int _minute = _c.get(Calendar.MINUTE);
        int _second = _c.get(Calendar.SECOND);
        String _date_string = ""+_year+"-"+_month+"-"+_date;
        String _time_string = ""+_hour+":"+_minute+":"+_second;
        Text date_text_node = _doc.createTextNode(_date_string);
        Text time_text_node = _doc.createTextNode(_time_string);
        Text sender_text_node = _doc.createTextNode(_sender.toString()); 
        Text receiver_text_node = _doc.createTextNode(_receiver.toString()); 

        _root_node.appendChild(_container_node);
        _container_node.appendChild(_header_node);
        _container_node.appendChild(_content_node);
        _header_node.appendChild(_simple_header_node);                        
        _simple_header_node.appendChild(_sender_uri_node);
        _simple_header_node.appendChild(_receiver_uri_node);
        _simple_header_node.appendChild(_date_node);
        _simple_header_node.appendChild(_time_node);

        _sender_uri_node.appendChild(sender_text_node);
        _receiver_uri_node.appendChild(receiver_text_node);
        _date_node.appendChild(date_text_node);                        
        _time_node.appendChild(time_text_node);  
        _content_node.appendChild(_message);


        Set _keys;
        try {
            _keys = name_space.keySet(); // set of defined prefix used in name_space
            for(Iterator _it=_keys.iterator() ; _it.hasNext() ; ) {
                String _key=(String)_it.next();
                _root_node.setAttribute(_key,(String)name_space.get(_key));
            }
        } catch(NullPointerException _ex) { // internal error; name space have not been setup
            throw new Exception("Internal error: XML name space not defined");
        }

        // FIXME - need to send an unique ID
        // set ID
        _container_node.setAttribute("renlafen:id",_sender.toString()+"/"+_date_string+"/"+_time_string+"/"+"Something");   

        return _root_node;
    }

    /* private routines */

    private static XmlDocument parse_document(InputSource _is) throws IOException, SAXException
    {
        Parser _parser = new Parser();
        XmlDocumentBuilder _builder = new XmlDocumentBuilder();
        _builder.setParser(_parser);
        // external entities and DTD subsets are not fetched; they resolve to empty content
        _parser.setEntityResolver(new EntityResolver() {
                public InputSource resolveEntity(String _public_id, String _system_id) {
                    return new InputSource(new StringReader(""));
                }
            });
        _parser.parse(_is);
        return _builder.getDocument();
    }

    private void escape_write(Writer _w, String _s) throws IOException
    {
        for(int i=0 ; i<_s.length() ; i++) {
            switch(_s.charAt(i)) {
            case '\'' : _w.write("&apos;");
                break;
            case '\"' : _w.write("&quot;");
                break;
            case '&'  : _w.write("&amp;");
                break;
            case '<'  : _w.write("&lt;");
                break;
            case '>'  : _w.write("&gt;");
                break;
            default   : _w.write(_s.charAt(i));
            }
        }
    }


    /**
     * given a tree (for now, the whole DOM tree), find node defined by name _name
     *
     *
     * @param    _node
     *           the starting node
     * @param    _name
     *      the name to search for
     */

    public ElementNode find_element_node (ElementNode _node, String _name)
    {
        if(_node==null)
            return null;
        else if(_node.getNodeName().equals(_name))
            return _node;

        Node _p = _node.getFirstChild();

        while(_p!=null) {
            if(_p.getNodeType()==Node.ELEMENT_NODE) {
                ElementNode _m = find_element_node((ElementNode)_p, _name);
                if(_m!=null)
                    return _m;
            }

            _p=_p.getNextSibling();
        }

        return null;
    }

    /**
     * given a name , find that node defined by name _name 
     *                   starting from the DOM root node.
     *
     *
     * @param    _name
     *      the name to search for
     */

    public ElementNode find_element_node(String _name)
    {
        Node _p = this.getDocumentElement();
        if(_p==null)
            return null;
        else if(_p.getNodeType()==Node.ELEMENT_NODE)
            return find_element_node((ElementNode)_p, _name);
        else
            return null;
    }

    /**
     * given an ElementNode and a name, return the first text in that node whose 
     * name is _name.
     *
     * @param    _node
     *           the starting node, assuming this is the root node
     * @param    _name
     *      the text that you are looking for
     */

    public String get_element_node_text (ElementNode _node, String _name) throws Exception
    {
        try {
            return get_first_child_node(find_element_node(_node,_name),Node.TEXT_NODE).getNodeValue();
        } catch(Exception _ex) {
        }

        return null;
    }

    /**
     * same as above, _plus_ that the root node is defined as the node pointed
     * by the internal XMLDocument.
     *
     *
     * @param  _name
     *      the text that you are looking for
     */

    public String get_element_node_text ( String _name )
    {
        try {
            return get_element_node_text((ElementNode) this.getDocumentElement(),_name);
        } catch(Exception _ex) {
        }
        return null;
    }

    /**
     * given a ElementNode, find the first child Node of _type.
     *
     *
     * @param    _node
     *      the starting node
     * @param    _type
     *      type of node which is one of Node API type
     */

    public Node get_first_child_node(ElementNode _node, int _type) throws Exception
    {
        return get_first_child_node(_node,null,_type);
    }

    /**
     * given a ElementNode, find the first child Node whose name _name and type _type.
     *               - i.e. get the first define member under this _node
     *
     *
     * @param    _node
     *      the starting node
     * @param    _name
     *      node name
     * @param    _type
     *      type of node which is one of Node API type
     */

    public Node get_first_child_node(ElementNode _node, String _name, int _type) throws Exception
    {
        Node _p=_node.getFirstChild();
        while(_p!=null) {
            if (_p.getNodeType()==_type) {
                if(_name==null)
                    return _p;
                if(_p.getNodeName().equals(_name))
                    return _p;
            }
            _p=_p.getNextSibling();
        }
        return null;
    }

    /**
     * given a ElementNode, find the next Node of _type at the same level of _node.
     *
     *
     * @param    _node
     *      the starting node
     * @param    _type
     *      type of node which is one of Node API type
     */

    public Node get_next_sibling_node(ElementNode _node, int _type) throws Exception
    {
        return get_next_sibling_node(_node,null,_type);
    }

    /**
     * given a ElementNode, find the next Node whose name _name and type _type at the same level of _node.
     *
     *
     * @param    _node
     *      the starting node
     * @param    _name
     *      node name
     * @param    _type
     *      type of node which is one of Node API type
     */

    public Node get_next_sibling_node(ElementNode _node, String _name, int _type) throws Exception
    {
        Node _p=_node.getNextSibling();
        while(_p!=null) {
            if (_p.getNodeType()==_type) {
                if(_name==null)
                    return _p;
                if(_p.getNodeName().equals(_name))
                    return _p;
            }
            _p=_p.getNextSibling();
        }
        return null;
    }

    /**
     * get receiver's URI
     * <p>
     * only the first receiver's node is returned
     *
     */

    public String get_receiver() throws MalformedURLException, Exception
    {
        Node _m  = find_element_node("renlafen:hasReceiverURI");
        _m = get_first_child_node((ElementNode)_m,Node.TEXT_NODE);
        String _n = _m.getNodeValue();
        new URL(_n);    // throws MalformedURLException if _n is not a URL
        return _n;
    }

    /**
     * get sender's URI
     * <p>
     * only the first sender's node is returned
     *
     */
    public String get_sender() throws MalformedURLException, Exception
    {
        Node _m  = find_element_node("renlafen:hasSenderURI");
        _m = get_first_child_node((ElementNode)_m,Node.TEXT_NODE);
        String _n = _m.getNodeValue();
        new URL(_n);    // throws MalformedURLException if _n is not a URL
        return _n;
    }

    /**
     * get simple (enum) message - assuming str format
     *
     *
     */

    public String get_simple_message() throws Exception
    {
        Node _m = find_element_node("renlafen:hasSimpleMessage"); 
        _m = get_first_child_node((ElementNode)_m,Node.TEXT_NODE);
        return _m.getNodeValue();
    }

    /**
     * get the text of a subtree, not excluding entity references
     *
     * @param    _n
     *       whose subtree you wish to extract. Intended for AktMessage only.
     *
     */

    public String get_subtree_text(Node _n)
    {
        return get_subtree_text(_n,false);
    }


    /**
     * get the text of a subtree, optinally excluding (if true) entity reference in the text.
     *
     * @param    _n
     *       whose subtree you wish to extract. Intended for AktMessage only.
     *@param    _translate_entity
     *       whether or not to translate entity reference in the text
     *
     */


    public String get_subtree_text(Node _n, boolean _translate_entity)
    {
        Node _p;
        StringWriter _result = new StringWriter();

        try {
            _p = _n.getFirstChild();
            while(_p!=null) {
                this.ugly_write_tree(_result,_p, _translate_entity);
                _p = _p.getNextSibling();
            }
            _result.close();
        } catch(IOException _e) {
            System.err.println(_e.toString());
            return null;
        }
        return _result.toString();
    }


    /* (internal routines) */

    /**
     * initialise name space to a default value.
     *
     */

    protected void initialise_namespace()
    {
        name_space = new HashMap(); // don't know initial capacity
        name_space.put("xmlns:rdf","http://www.w3.org/1999/02/22-rdf-syntax-ns#");
        name_space.put("xmlns:rdfs","http://www.w3.org/2000/01/rdf-schema#");
        name_space.put("xmlns:renlafen","http://www.renlafen.example/akt/renlafen.xml#");                
    }

    private int map_month(int _month) throws Exception
    {                
        // search table and return the correct index or exception if index not found.
        int[] _month_ref = new int[12];
        _month_ref[0]=Calendar.JANUARY;
        _month_ref[1]=Calendar.FEBRUARY;
        _month_ref[2]=Calendar.MARCH;
        _month_ref[3]=Calendar.APRIL;
        _month_ref[4]=Calendar.MAY;
        _month_ref[5]=Calendar.JUNE;
        _month_ref[6]=Calendar.JULY;
        _month_ref[7]=Calendar.AUGUST;
        _month_ref[8]=Calendar.SEPTEMBER;
        _month_ref[9]=Calendar.OCTOBER;
        _month_ref[10]=Calendar.NOVEMBER;
        _month_ref[11]=Calendar.DECEMBER;
        int _i=0;
        for(int _m:_month_ref) {
            if(_m==_month)
                return _i+1;
            _i++;
        }
        throw new Exception("Illegal calendar month value");
    }


    private String my_java2std(String _name)
    {
        // this is used when printing XML document
        if (_name==null) {
            return null;
        }

        if (_name.startsWith("ISO8859_")) {
            return "ISO-8859-"+_name.substring(8);
        }
        if (_name.startsWith("8859_"))   {
            return "ISO-8859-"+_name.substring(5);
        }
        if ("ASCII7".equalsIgnoreCase(_name)){
            return "US-ASCII";
        }
        if ("ASCII".equalsIgnoreCase(_name)) {
            return "US-ASCII";
        }
        if ("UTF8".equalsIgnoreCase(_name)) {
            return "UTF-8";
        }
        if (_name.startsWith("Unicode")) {
            return "UTF-16";
        }
        if ("SJIS".equalsIgnoreCase(_name)) {
            return "Shift_JIS";
        }
        if ("JIS".equalsIgnoreCase(_name)) {
            return "ISO-2022-JP";
        }
        if ("EUCJIS".equalsIgnoreCase(_name)) {
            return "EUC-JP";
        }
        return _name;
    }

    public static void print_node_type(Node _n)
    {
        switch(_n.getNodeType()) {
        case Node.ELEMENT_NODE      : System.out.println("ELEMENT_NODE");
            break;
        case Node.ATTRIBUTE_NODE    : System.out.println("ATTRIBUTE_NODE");
            break;
        case Node.TEXT_NODE         : System.out.println("TEXT_NODE");
            break;
        case Node.CDATA_SECTION_NODE: System.out.println("CDATA_SECTION_NODE");
            break;
        case Node.ENTITY_REFERENCE_NODE: System.out.println("ENTITY_REFERENCE_NODE");
            break;
        case Node.ENTITY_NODE       : System.out.println("ENTITY_NODE");
            break;
        case Node.PROCESSING_INSTRUCTION_NODE: System.out.println("PROCESSING_INSTRUCTION_NODE");
            break;
        case Node.COMMENT_NODE      : System.out.println("COMMENT_NODE");
            break;
        case Node.DOCUMENT_NODE     : System.out.println("DOCUMENT_NODE");
            break;
        case Node.DOCUMENT_TYPE_NODE: System.out.println("DOCUMENT_TYPE_NODE");
            break;
        case Node.DOCUMENT_FRAGMENT_NODE:System.out.println("DOCUMENT_FRAGMENT_NODE");
            break;
        case Node.NOTATION_NODE     : System.out.println("NOTATION_NODE");
            break;
        default:                      System.out.println("***UNKNOWN***");
        }
    }

    public void print_tree_type(Node _n)
    {
        if(_n==null)
            return;

        print_node_type(_n);

        Node _p = _n.getFirstChild();

        while(_p!=null) {
            print_tree_type(_p);
            _p=_p.getNextSibling();
        }
    }


    private void process_http_response(String _http_response) throws Exception
    {
        StringTokenizer _st = new StringTokenizer(_http_response);

        String _version=_st.nextToken();
        if(_version.equalsIgnoreCase("HTTP/1.0")==false) {
            throw new Exception("incorrect HTTP version returned");
        }

        int _error_code = Integer.parseInt(_st.nextToken());
        if(_error_code!=200) {
            throw new Exception(_st.nextToken());
        }
    }

    /**
     * send the message to a given address.
     *
     *
     * @exception   Exception
     *      other exceptions
     */

    public void send() throws Exception, IOException, InterruptedIOException 
    {
        send(0);        /* default if no arguments are given */
    }


    /**
     * send an Aktmessage to the receiver's URI found in the message.
     *
     * @param    _timeout
     *      how long to wait before timeout an IO request
     *
     *
     *
     * @exception   Exception
     *      other exceptions
     * @exception InterruptedIOException
     *      operation times out
     * @exception IOException
     *      IO exceptions
     */

    public void send(int _timeout) throws Exception, IOException, InterruptedIOException
    {
        Node _m  = find_element_node("renlafen:hasReceiverURI");

        if(_m==null) {
            throw new Exception("ERROR: cannot find receiver's URI from message.");
        }
        _m = get_first_child_node((ElementNode)_m,Node.TEXT_NODE);
        if(_m==null) {
            throw new Exception("ERROR: cannot find receiver's URI from message.");
        }
        String _n = _m.getNodeValue();
        URL _url = null;
        try {
            _url = new URL(_n);
        } catch(MalformedURLException _ex) {
            throw new Exception("ERROR: malformed URL inside AktMessage... should not happen");
        }

        send(_url,_timeout);
    }

    /**
     * send the aktmessage to a particular URL.
     * 
     *
     * @param    _dest
     *      receiver's URL
     * @param    _timeout
     *      how long to wait for timeout in milli-seconds
     *
     *
     * @exception   Exception
     *      other exceptions
     * @exception InterruptedIOException
     *      operation times out
     * @exception IOException
     *      IO exceptions
     */

    public void send(URL _dest,int _timeout)  throws Exception, IOException, InterruptedIOException
    {
        StringWriter _xml_output=new StringWriter();
        this.ugly_write(_xml_output);
        _xml_output.close();        

        HttpRequest _request = null;
        if(_dest.getFile().length()==0)    // no filename
            _request = new HttpRequest(_dest.toString()+"/");
        else 
            _request = new HttpRequest(_dest);

        PrintWriter _server_writer;
        BufferedReader _server_reader;                
        _request.setMethod("POST");
        _request.setRequestHeader("Content-Type","text/xml");

        _server_writer = new PrintWriter(new OutputStreamWriter(_request.getOutputStream(),"UTF-8"));
        _server_writer.write(_xml_output.toString());
        _server_writer.close();
        _request.connect();

        _server_reader = new BufferedReader(new InputStreamReader(_request.getInputStream()));
        _server_reader.close();
        _request.disconnect();
        if(_request.getResponseCode()!=200) {
            throw new Exception(_request.status);
        }
    }

    private String translate_entity_reference(String _n)
    {
        System.err.println(">>>"+_n+"<<<");

        if(_n==null)
            return null;        // null string -> null string :-)

        if(_n.equalsIgnoreCase("amp"))
            return "&";
        if(_n.equalsIgnoreCase("gt"))
            return ">";
        if(_n.equalsIgnoreCase("lt"))
            return "<";
        if(_n.equalsIgnoreCase("apos"))
            return "\'";
        if(_n.equalsIgnoreCase("quot"))
            return "\"";

        return "***WARNING: unknown entity reference***";
    }

    public void ugly_write() throws IOException
    {
        ugly_write(System.out);
    }

    public void ugly_write(OutputStream _fp) throws IOException
    {
        this.ugly_write(_fp,false);
    }

    public void ugly_write(OutputStream _fp, boolean _translate_entity) throws IOException
    {
        BufferedWriter _bw = new BufferedWriter(new OutputStreamWriter(_fp,"UTF-8"));
        this.ugly_write(_bw, "UTF-8", _translate_entity);
    }

    public void ugly_write(Writer _fp) throws IOException
    {
        this.ugly_write(_fp,false);
    }


    /**
     * Ugly write the tree as XML to Writer with the given encoding declaration.
     *
     * @param    _fp
     *      the output stream where your data will be placed. 
     * @param    _encoding
     *      encoding written in the XML declaration, or null for none
     *
     *
     * @exception   IOException
     *      IO Exception
     */

    public void ugly_write(Writer _fp, String _encoding) throws IOException
    {
        this.ugly_write(_fp,_encoding,false);
    }

    /**
     * Ugly write the tree as XML to Writer.
     *
     * @param    _fp
     *      the output stream where your data will be placed
     * @param    _encoding
     *      encoding symbols as defined in XML 1.0 specifications. 
     *@param    _translate_entity
     *       whether or not to translate entity reference in the text
     *
     *
     * @exception   IOException
     *      IO Exception
     */


    public void ugly_write(Writer _fp, String _encoding, boolean _translate_entity ) throws IOException
    {
        _fp.write("<?xml version=\"1.0\"");
        if(_encoding!=null) {
            _fp.write(" encoding=\"");
            _fp.write(_encoding);
            _fp.write("\"");
        }
        _fp.write("?>");

        // writing the document element to avoid duplicated XMLDeclaration, e.g. using this.write()
        this.ugly_write_tree(_fp, this.getDocumentElement(), _translate_entity);
        _fp.flush();
    }

    public void ugly_write(Writer _fp, boolean _translate_entity) throws IOException
    {
        String _encoding=null;

        if(_fp instanceof OutputStreamWriter)
            _encoding=((OutputStreamWriter)_fp).getEncoding();

        _encoding=my_java2std(_encoding);
        this.ugly_write(_fp,_encoding,_translate_entity);
    }

    public void ugly_write(boolean _translate_entity) throws IOException
    {
        this.ugly_write(System.out,_translate_entity);
    }


    private void ugly_write_tree(Writer _fp, Node _root) throws IOException
    {
        this.ugly_write_tree(_fp,_root,false);
    }


    /**
     * the RECURSIVE program which actually output the XML tree.
     *
     * @param    _fp
     *      the output stream where your data will be placed
     * @param    _root
     *      the current XML DOM tree
     *@param    _translate_entity
     *       whether or not to translate entity reference in the text
     *
     *
     * @exception   IOException
     *      IO Exception
     */

    private void ugly_write_tree(Writer _fp, Node _root, boolean _translate_entity) throws IOException
    {
        int _type,i;
        NamedNodeMap _attributes;

        if(_root==null)
            return;
        _type=_root.getNodeType();

        switch(_type) {
        case Node.ELEMENT_NODE      : {
            _fp.write("<"+_root.getNodeName());
            if(null!=(_attributes=_root.getAttributes()))
                for(i=0;i<_attributes.getLength();i++) 
                    ugly_write_tree(_fp,_attributes.item(i),_translate_entity);
            _fp.write(">");
            for(Node _p=_root.getFirstChild() ; _p!=null ; _p=_p.getNextSibling())
                ugly_write_tree(_fp,_p,_translate_entity);
            _fp.write("</"+_root.getNodeName()+">");
            break;
        }
        case Node.ATTRIBUTE_NODE    : _fp.write(" "+_root.getNodeName()+"="+"\"");
            escape_write(_fp,_root.getNodeValue());
            _fp.write("\"");
            break;
        case Node.TEXT_NODE         : {
        escape_write(_fp,_root.getNodeValue());
        break;
        }
        case Node.COMMENT_NODE      : {
            _fp.write("<!--"+_root.getNodeValue()+"-->");
            break;
        }              
        case Node.CDATA_SECTION_NODE:  {
        escape_write(_fp,_root.getNodeValue());
        break;
        }
        case Node.ENTITY_REFERENCE_NODE: {
            if(!_translate_entity)
                _fp.write("&"+_root.getNodeName()+";");
            else
                _fp.write(translate_entity_reference(_root.getNodeName()));
        }
        break;
        default:                      _fp.write("***WARNING:unknown Node type***");
        }
    }
}
