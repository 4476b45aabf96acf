/*
 * Stand-in for sunlabs.brazil.util.http.HttpRequest of the Brazil HTTP client, which no registry
 * serves. It hands on to java.net.HttpURLConnection, with only the members that renlafen calls.
 */
package sunlabs.brazil.util.http;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpRequest
{
    /**
     * the response's status line, e.g. "HTTP/1.0 200 OK", once the response is read
     */

    public String status = null;

    HttpURLConnection connection;

    public HttpRequest(String _url) throws IOException
    {
        this(new URL(_url));
    }

    public HttpRequest(URL _url) throws IOException
    {
        connection = (HttpURLConnection) _url.openConnection();
    }

    public void setMethod(String _method) throws IOException
    {
        connection.setRequestMethod(_method);
    }

    public void setRequestHeader(String _name, String _value)
    {
        connection.setRequestProperty(_name, _value);
    }

    /**
     * the request body; it is sent when the response is asked for
     */

    public OutputStream getOutputStream() throws IOException
    {
        connection.setDoOutput(true);
        return connection.getOutputStream();
    }

    public void connect() throws IOException
    {
        connection.connect();
    }

    /**
     * the response body, also when the status is an error
     */

    public InputStream getInputStream() throws IOException
    {
        InputStream _in = (getResponseCode()>=400) ? connection.getErrorStream() : connection.getInputStream();
        return (_in!=null) ? _in : new ByteArrayInputStream(new byte[0]);
    }

    public int getResponseCode() throws IOException
    {
        int _code = connection.getResponseCode();
        status = connection.getHeaderField(0);
        return _code;
    }

    public void disconnect()
    {
        connection.disconnect();
    }
}
