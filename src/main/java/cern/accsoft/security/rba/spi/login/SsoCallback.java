package cern.accsoft.security.rba.spi.login;

import javax.security.auth.callback.Callback;

/**
 * Carries the Base64 SAML response of the SSO service.
 */
public class SsoCallback implements Callback {

    private String samlResponse;

    public String getSamlResponse() {
	return samlResponse;
    }

    public void setSamlResponse(String samlResponse) {
	this.samlResponse = samlResponse;
    }
}
