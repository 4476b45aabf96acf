/*
 * Listens on the given port through RenlaFenReceiver and overrides message_creator so received
 * text is parsed into KqmlMessage objects.
 */
package renlafen.kqml;

import renlafen.core.RenlaFenReceiver;
import renlafen.core.AktMessage;

import java.io.IOException;

import org.xml.sax.SAXException;

public class KqmlMessageReceiver extends RenlaFenReceiver {
    public
    KqmlMessageReceiver( int port_number ) throws IOException {
	super( port_number );
    }

    protected
    AktMessage message_creator( String text ) throws SAXException, Exception {
	return new KqmlMessage( text );
    }
}
