/*
 * Builds an SSO authentication client from a SAML response. The setter keeps the response and
 * build hands it to a new SsoAuthenticationClient, so the setter must be called before build.
 */
package cern.accsoft.security.rba.spi.authentication;

import cern.accsoft.security.rba.authentication.AuthenticationClient;
import cern.accsoft.security.rba.authentication.SsoAuthenticationClientBuilder;
import cern.cmw.util.config.Configuration;

public class SsoAuthenticationClientBuilderImpl extends SsoAuthenticationClientBuilder {

    private String samlResponse;

    @Override
    public AuthenticationClient build() {

        // Null, empty or whitespace-only responses are rejected here, so a client is never built
        // without a response.
        if ((null == samlResponse) || (samlResponse.trim().isEmpty())) {
            throw new IllegalArgumentException("SAML response cannot be empty.");
        }

        return new SsoAuthenticationClient(samlResponse);
    }

    @Override
    public SsoAuthenticationClientBuilder setConfig(Configuration config) {
        return this;
    }

    @Override
    public SsoAuthenticationClientBuilder setSamlReponse(String response) {
        this.samlResponse = response;
        return this;
    }

}
