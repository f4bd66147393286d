package cern.accsoft.security.rba.spi.login;

import cern.accsoft.security.rba.RBASubject;
import cern.accsoft.security.rba.RBAToken;

import java.io.IOException;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.spi.LoginModule;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the RBAC login modules. The token a module obtains is published in the shared state at login, so the
 * modules after it see it, and put into the Subject at commit; a master token is also saved in the token cache.
 */
public abstract class AbstractRBALoginModule implements LoginModule {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractRBALoginModule.class);

    private CallbackHandler callbackHandler;
    private Map<String, Object> sharedState;
    private RBASubject rbaSubject;

    /**
     * The token obtained by this module's login, committed to the subject.
     */
    protected RBAToken token;

    @Override
    @SuppressWarnings("unchecked")
    public void initialize(Subject subject, CallbackHandler handler, Map<String, ?> state, Map<String, ?> options) {
	this.rbaSubject = new RBASubject(subject);
	this.callbackHandler = handler;
	this.sharedState = (Map<String, Object>) state;
    }

    protected CallbackHandler getCallbackHandler() {
	return callbackHandler;
    }

    protected Map<String, Object> getSharedState() {
	return sharedState;
    }

    protected RBASubject getRbaSubject() {
	return rbaSubject;
    }

    /**
     * @return the master token of the shared state, else the subject's
     */
    protected RBAToken getMasterToken() {
	RBAToken shared = (RBAToken) sharedState.get("master-token");
	return shared != null ? shared : rbaSubject.getMasterToken();
    }

    /**
     * @return the application token of the shared state, else the subject's valid one
     */
    protected RBAToken getAppToken() {
	RBAToken shared = (RBAToken) sharedState.get("application-token");
	return shared != null ? shared : rbaSubject.getAppToken();
    }

    protected void storeToken(RBAToken t) {
	this.token = t;
	sharedState.put(t.getType().isMaster() ? "master-token" : "application-token", t);
    }

    /**
     * Puts the token into the subject. Answers false, so that JAAS ignores this module, when it got no token and the
     * subject holds none: a sufficient module that got none must not end the commit before the others.
     */
    @Override
    public boolean commit() {
	if (token != null && token.getType().isMaster()) {
	    rbaSubject.setMasterToken(token);
	    try {
		// only a MASTER token is written, see TokenCache.save()
		new TokenCache(rbaSubject).save();
	    } catch (IOException ex) {
		LOGGER.error("Can't save master token in cache", ex);
	    }
	} else if (token != null) {
	    rbaSubject.setAppToken(token);
	}
	return token != null || rbaSubject.getMasterToken() != null || rbaSubject.hasValidAppToken();
    }

    @Override
    public boolean abort() {
	token = null;
	return true;
    }

    @Override
    public boolean logout() {
	if (token != null) {
	    if (token.getType().isMaster()) {
		rbaSubject.setMasterToken(null);
	    } else {
		rbaSubject.setAppToken(null);
	    }
	}
	token = null;
	return true;
    }
}
