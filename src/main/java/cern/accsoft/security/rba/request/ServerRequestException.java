package cern.accsoft.security.rba.request;

/**
 * A request to the token server failed or was refused; the message is the server's.
 */
public class ServerRequestException extends Exception {

    private static final long serialVersionUID = 1L;

    public ServerRequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
