package cern.accsoft.security.rba.spi.request;

/**
 * POSTs the request parameters, with the SAML response, to the token server's /sso.
 */
public class SsoServerRequestInvoker extends ServerRequestInvokerImpl {

    public SsoServerRequestInvoker() {
        super("/sso");
    }
}
