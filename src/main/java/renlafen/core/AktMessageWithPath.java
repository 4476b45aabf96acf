package renlafen.core;

/**
 * Class AktMessageWithPath - what RenlaFenReceiver.receive() returns:
 * the request path of the HTTP POST and the AktMessage it carried.
 */

public class AktMessageWithPath
{
    /**
     * the request path, e.g. "/some/path"
     */

    public String path;

    /**
     * the parsed AktMessage
     */

    public AktMessage message;
}
