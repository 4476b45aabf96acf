/*
 * Tests for RenlaFenReceiver: each test opens a receiver on port 0, reads the port back with
 * get_port, and waits on a second thread for receive(10000). A message sent with AktMessage.send
 * must come back with its request path, while a GET, a POST with no or a non-numeric
 * Content-Length, or a body that is not XML gets an error status and makes receive fail.
 */
package renlafen.core;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RenlaFenReceiverTest
{
    RenlaFenReceiver receiver;

    FutureTask received;

    @Before
    public void start() throws Exception
    {
        receiver = new RenlaFenReceiver(0);
        received = new FutureTask(() -> receiver.receive(10000));
        new Thread(received).start();
    }

    @After
    public void stop() throws Exception
    {
        receiver.close();
    }

    @Test
    public void sentMessageIsReceivedWithItsPath() throws Exception
    {
        String _to = "http://localhost:"+receiver.get_port()+"/some/path";
        // The & and the non-ASCII characters check that the text survives the HTTP transfer
        // unchanged.
        AktMessage _m = new AktMessage(new URL("http://localhost/sender"), new URL(_to), "hello & bye, caf\u00e9 \u2615");
        _m.send();

        AktMessageWithPath _got = (AktMessageWithPath) received.get();
        assertEquals("/some/path", _got.path);
        assertEquals("http://localhost/sender", _got.message.get_sender());
        assertEquals("hello & bye, caf\u00e9 \u2615", _got.message.get_simple_message());
    }

    /**
     * Writes a raw request on a plain socket and returns the first response line, the status line;
     * the ten-second socket timeout keeps a silent receiver from hanging the test.
     */
    private String reply_to(String _request) throws Exception
    {
        try (Socket _s = new Socket("localhost", receiver.get_port())) {
            _s.setSoTimeout(10000);
            OutputStream _out = _s.getOutputStream();
            _out.write(_request.getBytes("US-ASCII"));
            _out.flush();
            return new BufferedReader(new InputStreamReader(_s.getInputStream())).readLine();
        }
    }

    private void assert_refused(String _request, String _status) throws Exception
    {
        assertTrue(reply_to(_request).startsWith("HTTP/1.0 "+_status+" "));
        try {
            // receive() must end by throwing, which FutureTask.get wraps in ExecutionException; a
            // normal return fails the test.
            received.get();
            fail("receive() returned on a bad request");
        } catch(ExecutionException _ex) {
        }
    }

    @Test
    public void getIsRefused() throws Exception
    {
        assert_refused("GET /x HTTP/1.0\r\n\r\n", "405");
    }

    @Test
    public void postWithoutLengthIsRefused() throws Exception
    {
        assert_refused("POST /x HTTP/1.0\r\nContent-Type: text/xml\r\n\r\n", "411");
    }

    @Test
    public void postThatIsNotXmlIsRefused() throws Exception
    {
        assert_refused("POST /x HTTP/1.0\r\nContent-Length: 9\r\n\r\nnot xml!!", "400");
    }

    @Test
    public void postWithNonNumericLengthIsRefused() throws Exception
    {
        assert_refused("POST /x HTTP/1.0\r\nContent-Length: nine\r\n\r\n", "400");
    }
}
