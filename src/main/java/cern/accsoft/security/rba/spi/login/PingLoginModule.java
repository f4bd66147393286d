package cern.accsoft.security.rba.spi.login;

import cern.accsoft.security.rba.RBAToken;
import cern.accsoft.security.rba.TokenFormat;
import cern.accsoft.security.rba.TokenType;
import cern.accsoft.security.rba.request.AuthenticationRequest;
import cern.accsoft.security.rba.request.ServerRequestException;
import cern.accsoft.security.rba.request.ServerRequestInvoker;
import cern.accsoft.security.rba.spi.Configuration;
import cern.accsoft.security.rba.spi.request.AuthenticationRequestBuilder;
import cern.accsoft.security.rba.spi.request.ServerRequestInvokerImpl;

import javax.security.auth.callback.Callback;
import javax.security.auth.login.LoginException;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This LoginModule is responsible for authentication by standard means: the user is not prompted for anything.
 */
public class PingLoginModule extends AbstractRBALoginModule {

    private static final Logger LOGGER = LoggerFactory.getLogger(PingLoginModule.class);

    public PingLoginModule() {
    }

    /**
     * Requests a token using only the application settings and the local account name. The user is
     * never asked for credentials.
     */
    @Override
    public boolean login() throws LoginException {

	LOGGER.info("RBAC: Attempting ping login ...");

	// we work only if there is no token already
	if ((getMasterToken() == null) && (getAppToken() == null)) {
	    // prepare a ServerRequest builder with the default build parameters
	    AuthenticationRequestBuilder builder = AuthenticationRequestBuilder.newInstance();
	    // ask for the application name
	    ApplicationCallback ac = new ApplicationCallback();
	    try {
		getCallbackHandler().handle(new Callback[] { ac });
		if (ac.isSet()) {
		    // add token format. For this implementation, we always want
		    // it
		    // as text
		    builder.setTokenFormat(TokenFormat.TEXT);
		    // add the application name...
		    builder.setApplication(ac.getName());

		    // in case we want an SSO token, we configure it that way.
		    // If we want local app. token, we provide that also.
		    // Otherwise regular application tokens are used.
		    if (ac.isUseSSO()) {
			// Unlike the explicit login, the application name from the callback is still sent for
			// SSO master requests.
			builder.setTokenType(TokenType.MASTER);
		    } else if (ac.isRolePickerEnabled() || ac.isUseLocalSSO()) {
			builder.setTokenType(TokenType.LOCAL_MASTER);
		    }

		    // Without SSO, role picker or local SSO, the token type stays at the builder's
		    // default.
		    builder.setLifetime(ac.getLifetime());
		    builder.setAccountName(Configuration.getInstance().getUsername());

		    AuthenticationRequest request = builder.buildRequest();
		    ServerRequestInvoker requestInvoker = new ServerRequestInvokerImpl();
		    byte[] response = requestInvoker.invokeRequest(request);

		    RBAToken receivedToken = new RBAToken(TokenFormat.TEXT, Base64.decodeBase64(response));
		    storeToken(receivedToken);
		    LOGGER.info("RBAC: Ping login succeeded");
		    return true;
		} else {
		    // Caught below and rethrown as "Login failed: Missing application name".
		    throw new LoginException("Missing application name");
		}
	    } catch (ServerRequestException exc) {
		LOGGER.info("Server request failed: {}", exc.getMessage(), exc);
		// A server failure returns false instead of throwing, so JAAS ignores this module and the
		// other modules decide.
		return false;
	    } catch (Exception exc) {
		LOGGER.info("Login failed: {}", exc.getMessage(), exc);
		LoginException lx = new LoginException("Login failed: " + exc.getMessage());
		lx.initCause(exc);
		throw lx;
	    }
	} else {
	    // An existing token counts as success without contacting the server.
	    return true;
	}
    }
}
