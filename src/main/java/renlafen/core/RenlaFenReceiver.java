package renlafen.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import org.xml.sax.SAXException;

/**
 * Class RenlaFenReceiver - accept TCP connections and parse 
 * input text, but only accept HTTP POSTed AktMessages.
 *
 */

public class RenlaFenReceiver 
{

    static final int BUFFER_SIZE = 10 * 1024;

    /**
     * internal buffer
     */

    char buffer[]                     = new char[BUFFER_SIZE];

    /**
     * the actual server socket
     */

    ServerSocket server_socket;

    /**
     * create a listener on an arbitrary free port
     * 
     * @exception   IOException
     *      IO error
     */

    public RenlaFenReceiver() throws IOException
    {
        this(0);
    }

    /**
     * create a listener on a given port
     * 
     * @param    _port
     *      the port to listen on
     *
     * @exception   IOException
     *      IO error
     *         
     */

    public RenlaFenReceiver(int _port) throws IOException
    {
        server_socket = new ServerSocket(_port);
    }

    /**
     * close the listening socket
     */

    public void close() throws IOException
    {
        server_socket.close();
    }


    /**
     * get the port assigned when this listener was created
     */

    public int get_port()
    {
        return server_socket.getLocalPort();
    }

    /***
     * protected method to do the actual AktMessage creation,
     *
     * @param    _s
     *      a String containing the AktMessage, usually passed 
     *      as the POST body
     * @return the AktMessage object
     */

    protected AktMessage message_creator(String _s) throws SAXException, Exception
    {
        return new AktMessage(_s);
    }

    /**
     * Accept a server connection from next client and parse the HTTP request 
     * if possible.
     *
     *
     * @param    _timeout
     *      read timeout in milliseconds on the accepted connection
     *      (default:0: wait forever)
     *
     *
     * @return
     *      AktMessageWithPath, containing the original request path and the AktMessage object
     * @exception   Exception
     *      if non-AktMessage related errors were encountered.
     *  @exception SAXException
     *      parser failed to parse the AktMessage
     * @exception IOException
     *      IO error
     *
     */

    public AktMessageWithPath receive() throws IOException, SAXException, Exception
    {
        return receive(0);
    }

    public AktMessageWithPath receive(int _timeout) throws IOException, SAXException, Exception
    {
        AktMessageWithPath  _query        = null;
        Socket              _socket       = null;
        BufferedReader      _bufferedin   = null;
        PrintWriter         _printwriter  = null;
        String              _line         = null;    
        int                 _n            = -1;
        StringBuffer        _data         = null;
        int                 _error_code   = 200;      // assume the best
        String              _error_text   = "OK";
        String              _method;
        String              _path;
        String              _version;

        _socket = server_socket.accept();
        _socket.setSoTimeout(_timeout);
        // one char a byte, so that Content-Length counts what is read; the body is decoded as UTF-8 below
        _bufferedin = new BufferedReader(new InputStreamReader(_socket.getInputStream(),"ISO-8859-1"),BUFFER_SIZE);
        _printwriter = new PrintWriter(_socket.getOutputStream(), true);

        PARSING_HTTP : {
            try {
                _line = _bufferedin.readLine();
                StringTokenizer _st = new StringTokenizer(_line);

                _method=_st.nextToken();
                _path=_st.nextToken();
                _version=_st.nextToken();

                if(_method.equalsIgnoreCase("POST")==false) {
                    _error_code=405;
                    _error_text="only POST is supported";
                    break PARSING_HTTP;
                }

                while ( (_line = _bufferedin.readLine()) != null && _line.length()!=0 )
                    try {
                        _st = new StringTokenizer(_line);

                        String _header_name = _st.nextToken();
                        if((_header_name.equalsIgnoreCase("content-length:")))
                            _n = Integer.parseInt(_st.nextToken());
                        else
                            ; // unknown header; just ignore it
                    }
                catch(NoSuchElementException _ex) {
                    _error_code=400;           // error in parsing header
                    _error_text="error in parsing headers";
                    break PARSING_HTTP;
                }

                if(_n<0) {   // no Content-length spotted 
                    _error_code=411;
                    _error_text="Content-Length required";
                    break PARSING_HTTP;
                }

                int _to_read = _n;
                int     _m;
                _data = new StringBuffer("");
                while(_to_read>0) {
                    if(_to_read>BUFFER_SIZE)
                        _m = _bufferedin.read(buffer,0,BUFFER_SIZE);
                    else
                        _m = _bufferedin.read(buffer,0,_to_read);
                    if(_m<0)
                        break; 

                    _to_read-=_m;
                    _data.append(new String(buffer,0,_m));
                }

                _query = new AktMessageWithPath();
                _query.path=_path;
                _query.message=message_creator(new String(_data.toString().getBytes("ISO-8859-1"),"UTF-8"));

                _printwriter.println("HTTP/1.0 200 OK");
                _printwriter.write(0x0A); _printwriter.write(0x0D);
                _printwriter.close(); _bufferedin.close(); _socket.close();
                return _query;

            }
        catch(NoSuchElementException _ex) {
            _error_code=400;  //400 Bad Request.
            _error_text="error in parsing HTTP request line";

        }
        catch(SAXException _ex) {
            _error_code=400;  //400 Bad Request
            _error_text="error in parsing message content";

        }
        catch(IOException _ex) {
            _error_code=400;  //400 Bad Request
            _error_text="I/O error";

        }
        catch(Exception _ex) {
            _error_code=400;  //400 Bad Request
            _error_text="error in handling request";

        }
        }//end of PARSING_HTTP

        _printwriter.println("HTTP/1.0 "+_error_code+" "+_error_text);
        _printwriter.write(0x0A); _printwriter.write(0x0D);
        _printwriter.flush();
        _bufferedin.close();_printwriter.close();_socket.close();
        throw new Exception(_error_text);
    }

    /**
     * Same as receive() but return AktMessage without the associated path
     */

    public AktMessage receive_message() throws SAXException, IOException, Exception
    {
        return receive_message(0);
    }

    public AktMessage receive_message(int _timeout) throws SAXException, IOException, Exception
    {
        return receive(_timeout).message;
    }

} // RenlaFenReceiver
