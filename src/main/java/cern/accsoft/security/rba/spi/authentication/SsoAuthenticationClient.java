/*
 * Runs a single SsoLoginModule through JAAS with the SAML response given at construction. The
 * response reaches the module through an SsoCallback, and the resulting application token is read
 * out of a fresh Subject. The fixed configuration means no JAAS configuration file is needed.
 */
package cern.accsoft.security.rba.spi.authentication;

import cern.accsoft.security.rba.RBASubject;
import cern.accsoft.security.rba.RBAToken;
import cern.accsoft.security.rba.authentication.AuthenticationClient;
import cern.accsoft.security.rba.spi.login.SsoCallback;
import cern.accsoft.security.rba.spi.login.SsoLoginModule;

import java.util.Collections;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.AppConfigurationEntry.LoginModuleControlFlag;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/**
 * Logs in with a SAML response: runs the SsoLoginModule in a login context of its own.
 */
public class SsoAuthenticationClient implements AuthenticationClient {

    /**
     * Ignores the requested name and always answers one REQUIRED SsoLoginModule entry with no
     * options, so the "SSO" name below only labels the context.
     */
    private static final Configuration SSO_CONFIG = new Configuration() {
        @Override
        public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
            return new AppConfigurationEntry[] { new AppConfigurationEntry(SsoLoginModule.class.getName(),
                    LoginModuleControlFlag.REQUIRED, Collections.emptyMap()) };
        }
    };

    private final String samlResponse;

    public SsoAuthenticationClient(String samlResponse) {
        this.samlResponse = samlResponse;
    }

    /**
     * @return the application token that the login put into the subject
     */
    @Override
    public RBAToken login() throws LoginException {
        Subject subject = new Subject();
        // Callbacks other than SsoCallback are left untouched. A failed login throws
        // LoginException from login(), and no token is read.
        new LoginContext("SSO", subject, callbacks -> {
            for (Callback callback : callbacks) {
                if (callback instanceof SsoCallback) {
                    ((SsoCallback) callback).setSamlResponse(samlResponse);
                }
            }
        }, SSO_CONFIG).login();
        // getAppToken answers only a still valid application token, so a master token or an
        // expired one left by the module gives null here.
        return new RBASubject(subject).getAppToken();
    }
}
