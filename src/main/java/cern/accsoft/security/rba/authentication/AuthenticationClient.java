package cern.accsoft.security.rba.authentication;

import cern.accsoft.security.rba.RBAToken;

import javax.security.auth.login.LoginException;

/**
 * Obtains a token from the token server.
 */
public interface AuthenticationClient {

    RBAToken login() throws LoginException;
}
