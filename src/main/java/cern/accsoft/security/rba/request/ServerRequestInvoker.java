package cern.accsoft.security.rba.request;

/**
 * Sends a request to the token server and returns its answer.
 */
public interface ServerRequestInvoker {

    /**
     * @return the Base64 encoded token; a failure or a refusal throws
     */
    byte[] invokeRequest(AuthenticationRequest request) throws ServerRequestException;
}
