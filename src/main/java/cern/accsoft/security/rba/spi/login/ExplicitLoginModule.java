package cern.accsoft.security.rba.spi.login;

import cern.accsoft.security.rba.RBAToken;
import cern.accsoft.security.rba.TokenFormat;
import cern.accsoft.security.rba.TokenType;
import cern.accsoft.security.rba.login.LoginCancelledException;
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
 * Prompts for user credentials and application settings, then requests a new token from the
 * server. Does nothing when a master or application token is already present.
 */
public class ExplicitLoginModule extends AbstractRBALoginModule {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExplicitLoginModule.class);

    public ExplicitLoginModule() {
    }

    @Override
    public boolean login() throws LoginException {
	LOGGER.info("RBAC: Attempting explicit login ...");

	// we work only if there is no token already
	if ((getMasterToken() == null) && (getAppToken() == null)) {
	    // prepare a ServerRequest builder with the default build parameters
	    AuthenticationRequestBuilder builder = AuthenticationRequestBuilder.newInstance();
	    // ask the user for credentials, for the application name...
	    ApplicationCallback ac = new ApplicationCallback();
	    MasterTokenCallback mc = new MasterTokenCallback();
	    // ...and the user name / password.
	    UserCallback uc = new UserCallback();

	    // The finally block resets the user callback on success and on every failure path.
	    try {
		getCallbackHandler().handle(new Callback[] { uc, ac, mc });

		if (uc.isExplicitLoginCancelled()) {
		    String dialogUserName = Configuration.getInstance().getUsername();
		    String message = String.format("RBAC: Explicit login cancelled by user: '%s'", dialogUserName);

		    // This is rethrown unchanged by its own catch below, so a cancellation is not wrapped
		    // into a generic "Login failed" LoginException.
		    throw new LoginCancelledException(message);
		}

		// add token format. For this implementation, we always want
		// it
		// as text
		builder.setTokenFormat(TokenFormat.TEXT);
		// SSO overrides any application name held by the callback, and forces a master token type.
		if (ac.isUseSSO()) {
		    // we use SSO, that means both application and token type
		    // must be in fixed values
		    builder.setApplication("SSO");
		    builder.setTokenType(TokenType.MASTER);
		} else {
		    if (ac.isSet()) {
			// add the application name...
			builder.setApplication(ac.getName());
			// ...and ask for local master if the application
			// supports role picker, or is marked as using
			// local master ticket by default
			if (ac.isRolePickerEnabled() || ac.isUseLocalSSO()) {
			    builder.setTokenType(TokenType.LOCAL_MASTER);
			}
		    } else {
			// Caught by the generic handler below and rethrown as "Login failed: Missing
			// application name".
			throw new LoginException("Missing application name");
		    }
		}

		// Master-type requests take the master token lifetime (default 24 * 60 = 1440 minutes).
		// Plain application tokens take the application lifetime.
		if (ac.isUseSSO() || ac.isUseLocalSSO()) {
		    builder.setLifetime(mc.getLifetime());
		} else {
		    builder.setLifetime(ac.getLifetime());
		}

		builder.setAccountName(Configuration.getInstance().getUsername());

		// A location login sends only the account name. An unset user callback also sends no user
		// name or password.
		if (!uc.isLocationLogin()) {
		    if (uc.isSet()) {
			// in case a user has been specified, add it with the
			// password
			builder.setUserName(uc.getName());
			builder.setPassword(new String(uc.getPassword()));
		    }
		}

		ServerRequestInvoker requestInvoker = new ServerRequestInvokerImpl();
		AuthenticationRequest request = builder.buildRequest();
		byte[] response = requestInvoker.invokeRequest(request);

		// The server response is Base64 text and is decoded before being parsed as a TEXT token.
		RBAToken receivedToken = new RBAToken(TokenFormat.TEXT, Base64.decodeBase64(response));
		storeToken(receivedToken);
		if (uc.isLocationLogin()) {
		    LOGGER.info("RBAC: Login by location succeeded");
		} else {
		    LOGGER.info("RBAC: Explicit login succeeded");
		}
		return true;
	    } catch (ServerRequestException exc) {
		LOGGER.info("Server request failed: {}", exc.getMessage(), exc);
		LoginException lx = new LoginException("Server request failed: " + exc.getMessage());
		lx.initCause(exc);
		throw lx;
	    } catch (LoginCancelledException ex) {
		// This catch must stay before catch (Exception), or cancellations would be wrapped like
		// other failures.
		LOGGER.info("Login failed: {}", ex.getMessage(), ex);
		throw ex;
	    } catch (Exception exc) {
		LOGGER.info("Login failed: {}", exc.getMessage(), exc);
		LoginException lx = new LoginException("Login failed: " + exc.getMessage());
		lx.initCause(exc);
		throw lx;
	    } finally {
		// disposes the user callback
		uc.reset();
	    }

	}
	// Reached only when a token already exists, and reports success without contacting the server.
	return true;
    }
}
