/*
 * Sends one KQML message over HTTP to a receiver opened in the same process and prints what
 * arrived: the request path, the performative, the text read back for each sent parameter, and the
 * whole message. The receiver waits on a second thread while the main thread sends, and it is
 * closed whatever happens.
 */
import java.util.concurrent.FutureTask;

import renlafen.core.AktMessageWithPath;
import renlafen.kqml.KqmlMessage;
import renlafen.kqml.KqmlMessageReceiver;
import renlafen.kqml.KqmlParam;

/**
 * Example: send a KQML message to a receiver on this machine and print what it got.
 * <p>
 * Arguments: a performative and the content words, e.g. ask-one (price ibm ?p)
 */

public class KqmlExample
{
    public static void main(String[] _args) throws Exception
    {
        if(_args.length==0) {
            System.err.println("usage: KqmlExample PERFORMATIVE [CONTENT WORD ...]");
            System.exit(1);
        }
        // All words after the performative are joined by single spaces into the content, so the
        // arguments ask-one, (price, ibm and ?p) give "(price ibm ?p)"; with only a performative
        // the content is empty.
        String _content = String.join(" ", java.util.Arrays.copyOfRange(_args, 1, _args.length));

        KqmlMessageReceiver _receiver = new KqmlMessageReceiver(0);
        try {
            // receive() runs on its own thread because it blocks until a message comes; get()
            // below waits for it and rethrows its failure.
            FutureTask _received = new FutureTask(() -> _receiver.receive());
            new Thread(_received).start();

            KqmlParam[] _params = {
                new KqmlParam("sender", "http://localhost/example-sender"),
                new KqmlParam("receiver", "http://localhost:"+_receiver.get_port()+"/example"),
                new KqmlParam("content", _content) };
            new KqmlMessage(_args[0], _params).send();

            AktMessageWithPath _got = (AktMessageWithPath) _received.get();
            KqmlMessage _message = (KqmlMessage) _got.message;
            System.out.println("path: "+_got.path);
            System.out.println("performative: "+_message.get_performative());
            java.util.Map _read_params = _message.get_parameter_map();
            for(KqmlParam _param : _params) {
                KqmlParam _read = (KqmlParam) _read_params.get(_param.name);
                System.out.println("parameter "+_read.name+": "+_message.get_subtree_text((org.w3c.dom.Node) _read.value));
            }
            System.out.println("message:");
            _message.ugly_write();
            System.out.println();
        } finally {
            _receiver.close();
        }
    }
}
