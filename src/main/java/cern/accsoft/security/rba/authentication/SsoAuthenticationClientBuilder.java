package cern.accsoft.security.rba.authentication;

import cern.cmw.util.config.Configuration;

/**
 * Builds an authentication client that logs in with a SAML response of the SSO service.
 */
public abstract class SsoAuthenticationClientBuilder {

    public abstract AuthenticationClient build();

    public abstract SsoAuthenticationClientBuilder setConfig(Configuration config);

    public abstract SsoAuthenticationClientBuilder setSamlReponse(String response);
}
