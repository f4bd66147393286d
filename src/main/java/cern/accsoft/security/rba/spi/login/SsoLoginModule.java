/*
 * Logs a user in by exchanging a SAML response for a token, but only when the subject holds
 * neither a master nor an application token. The callback handler fills in the SAML response and
 * the application settings. The request is then sent through the SSO request invoker, and the
 * Base64 reply is decoded and stored as a text token.
 */
package cern.accsoft.security.rba.spi.login;

import cern.accsoft.security.rba.RBAToken;
import cern.accsoft.security.rba.TokenFormat;
import cern.accsoft.security.rba.request.AuthenticationRequest;
import cern.accsoft.security.rba.request.ServerRequestException;
import cern.accsoft.security.rba.request.ServerRequestInvoker;
import cern.accsoft.security.rba.spi.Configuration;
import cern.accsoft.security.rba.spi.request.AuthenticationRequestBuilder;
import cern.accsoft.security.rba.spi.request.SsoServerRequestInvoker;

import javax.security.auth.callback.Callback;
import javax.security.auth.login.LoginException;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs in a user by using an SSO token.
 */
public class SsoLoginModule extends AbstractRBALoginModule {

    private static final Logger LOGGER = LoggerFactory.getLogger(SsoLoginModule.class);

    public SsoLoginModule() {
    }

    @Override
    public boolean login() throws LoginException {
	LOGGER.info("RBAC: Attempting SSO login ...");

	// we work only if there is no token already
	if ((getMasterToken() == null) && (getAppToken() == null)) {
	    // prepare a ServerRequest builder with the default build parameters
	    AuthenticationRequestBuilder builder = AuthenticationRequestBuilder.newInstance();

	    // ask for the SAML response and the application settings
	    ApplicationCallback applicationCallback = new ApplicationCallback();
	    MasterTokenCallback masterTokenCallback = new MasterTokenCallback();
	    SsoCallback ssoCallback = new SsoCallback();

	    try {
		// All three callbacks go in one handle call, so the handler fills them together; a handler
		// that rejects any of them ends up in the generic catch below.
		getCallbackHandler().handle(new Callback[] { ssoCallback, applicationCallback, masterTokenCallback });

		// add token format. For this implementation, we always want
		// it
		// as text
		builder.setTokenFormat(TokenFormat.TEXT);
		
		builder.setLifetime(applicationCallback.getLifetime());
		builder.setAccountName(Configuration.getInstance().getUsername());

		builder.setSamlResponse(ssoCallback.getSamlResponse());

		AuthenticationRequest request = builder.buildRequest();
		// Uses the SSO-specific invoker for this request; failures it reports as
		// ServerRequestException are rethrown as LoginException with that cause.
		ServerRequestInvoker requestInvoker = new SsoServerRequestInvoker();
		byte[] response = requestInvoker.invokeRequest(request);

		// The server reply is Base64 text and is decoded to raw bytes before the text-format token
		// is built.
		RBAToken receivedToken = new RBAToken(TokenFormat.TEXT, Base64.decodeBase64(response));
		storeToken(receivedToken);

		LOGGER.info("RBAC: SSO login succeeded");
		return true;
	    } catch (ServerRequestException exc) {
		LOGGER.info("Server request failed: {}", exc.getMessage(), exc);
		LoginException lx = new LoginException("Server request failed: " + exc.getMessage());
		lx.initCause(exc);
		throw lx;
	    } catch (Exception exc) {
		LOGGER.info("Login failed: {}", exc.getMessage(), exc);
		LoginException lx = new LoginException("Login failed: " + exc.getMessage());
		lx.initCause(exc);
		throw lx;
	    }

	}
	// Existing tokens count as success without contacting the server.
	return true;
    }
}
