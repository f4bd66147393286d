/*
 * Obtains an application token from an origin token instead of from credentials. The origin is
 * either an existing master token, possibly loaded from the on-disk cache, or an expired
 * application token still within its renew-till time. login asks the callback handler for
 * application settings, picks the origin through findRenewableToken, may ask for roles, then sends
 * a text-format request carrying the origin and stores the decoded reply. The cache object is kept
 * in shared state, so the file is read at most once per shared state.
 */
package cern.accsoft.security.rba.spi.login;

import cern.accsoft.security.rba.RBAToken;
import cern.accsoft.security.rba.Role;
import cern.accsoft.security.rba.RoleUtils;
import cern.accsoft.security.rba.TokenFormat;
import cern.accsoft.security.rba.request.AuthenticationRequest;
import cern.accsoft.security.rba.request.ServerRequestException;
import cern.accsoft.security.rba.request.ServerRequestInvoker;
import cern.accsoft.security.rba.spi.Configuration;
import cern.accsoft.security.rba.spi.request.AuthenticationRequestBuilder;
import cern.accsoft.security.rba.spi.request.ServerRequestInvokerImpl;

import java.io.IOException;
import java.util.Date;

import javax.security.auth.callback.Callback;
import javax.security.auth.login.LoginException;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This LoginModule obtains an application token from an existing master token (optionally loaded from the token
 * cache) or from a still renewable expired application token.
 */
public class MasterTokenLoginModule extends AbstractRBALoginModule {

    private static final Logger LOGGER = LoggerFactory.getLogger(MasterTokenLoginModule.class);

    public MasterTokenLoginModule() {
    }

    @Override
    public boolean login() throws LoginException {

	LOGGER.info("RBAC: Attempting SSO login ...");

	// Another module has already put an application token in shared state, so this module reports
	// success without contacting the server.
	Object sharedAppToken = getSharedState().get("application-token");
	if (sharedAppToken != null) {
	    return true;
	}
	
	if (getRbaSubject().hasValidAppToken()) {
	    // Reuses the subject's still-valid application token as this module's token, with no
	    // callback or server request.
	    this.token = getRbaSubject().getAppToken();
	    LOGGER.info("Valid application token already exists");
	    return true;			
	}

	// prepare a ServerRequest builder with the default build parameters
	AuthenticationRequestBuilder builder = AuthenticationRequestBuilder.newInstance();

	// ask for the application name
	ApplicationCallback ac = new ApplicationCallback();
	try {
	    getCallbackHandler().handle(new Callback[] { ac });

	    if (ac.isUseSSO()) {
		// Only SSO applications read the on-disk cache, which may place a master token on the
		// subject for findRenewableToken to pick up.
		loadMasterToken();
	    }

	    RBAToken origin = findRenewableToken();
	    if (null == origin) {
		LOGGER.info("No master or renewable token found");
		// Returning false rather than throwing lets the JAAS login context treat this module as
		// not applicable, so other configured modules can still authenticate.
		return false;
	    }

	    Role[] roles = null;
	    if (ac.isRolePickerEnabled() && origin.getType().isMaster()) {
		// ask user to select role
		RolesCallback rc = new RolesCallback();
		Role[] allRoles = origin.getExtra().getRolesHint();
		rc.setAvailableRoles(allRoles == null ? new Role[0] : allRoles);
		rc.setSessionStart(origin.getAuthTime());
		getCallbackHandler().handle(new Callback[] { rc });
		// If the roles callback was left unset, roles stays null and no role list is sent at all,
		// which differs from an empty selection.
		if (rc.isSet()) {
		    roles = rc.getSelectedRoles();
		}
	    }

	    if (ac.isSet()) {
		// add token format. For this implementation, we always want it
		// as text
		builder.setTokenFormat(TokenFormat.TEXT);
		builder.setApplication(ac.getName());
		builder.setLifetime(ac.getLifetime());
		builder.setOrigin(origin);
		builder.setAccountName(Configuration.getInstance().getUsername());
		if (roles != null) {
		    // an empty selection is sent as "+"
		    if (roles.length == 0) {
			builder.setRoles(new String[] { "+" });
		    } else {
			builder.setRoles(RoleUtils.getRoleNames(roles));
		    }
		}

		AuthenticationRequest request = builder.buildRequest();
		ServerRequestInvoker requestInvoker = new ServerRequestInvokerImpl();
		byte[] response = requestInvoker.invokeRequest(request);

		RBAToken receivedToken = new RBAToken(TokenFormat.TEXT, Base64.decodeBase64(response));
		storeToken(receivedToken);

		LOGGER.info("RBAC: SSO login succeeded");
		return true;
	    } else {
		throw new LoginException("Missing application name");
	    }
	} catch (ServerRequestException ex) {
	    LOGGER.info("Server request failed: {}", ex.getMessage(), ex);
	    LoginException lx = new LoginException("Server request failed: " + ex.getMessage());
	    lx.initCause(ex);
	    throw lx;
	} catch (Exception ex) {
	    LOGGER.info("Login failed: {}", ex.getMessage(), ex);
	    LoginException lx = new LoginException("Login failed: " + ex.getMessage());
	    lx.initCause(ex);
	    throw lx;
	}
    }

    private void loadMasterToken() {
	// The cache object doubles as a marker: once it is in shared state, later calls skip loading,
	// even if the first load found nothing.
	TokenCache cache = (TokenCache) getSharedState().get("token-cache");
	if (cache == null) {
	    cache = new TokenCache(getRbaSubject());
	    getSharedState().put("token-cache", cache);

	    try {
		if (cache.load()) {
		    getSharedState().put("master-token", getRbaSubject().getMasterToken());
		}
	    } catch (IOException ex) {
		// A broken or unverifiable cache file is only logged, so login goes on to look for a
		// renewable token instead of failing.
		LOGGER.error("Can't load cached master token", ex);
	    }
	}
    }

    private RBAToken findRenewableToken() {
	RBAToken master = getMasterToken();
	RBAToken renewable = null;

	RBAToken expToken = getRbaSubject().getExpiredAppToken();
	if (expToken != null && expToken.getExtra() != null) {
	    Date renew = expToken.getExtra().getRenewTill();
	    // An expired application token counts as renewable only while its renew-till time is still
	    // ahead; for example, a renew-till one hour from now qualifies, and one a second ago does
	    // not.
	    if (renew != null && renew.getTime() > System.currentTimeMillis()) {
		renewable = expToken;
	    }
	}

	RBAToken origin = null;
	// A master token wins over a renewable one when both exist.
	if (master != null) {
	    LOGGER.debug("Master token found");
	    origin = master;
	} else if (renewable != null) {
	    LOGGER.debug("Renewable token found");
	    origin = renewable;
	}
	return origin;
    }

}
