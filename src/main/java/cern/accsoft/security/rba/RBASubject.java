package cern.accsoft.security.rba;

import javax.security.auth.Subject;

/**
 * Keeps the tokens among the private credentials of a JAAS Subject: at most one master token (of either master type)
 * and one application token.
 */
public class RBASubject {

    private final Subject subject;

    public RBASubject(Subject subject) {
        this.subject = subject;
    }

    public RBAToken getMasterToken() {
        return find(true, null);
    }

    public void setMasterToken(RBAToken token) {
        replace(true, token);
    }

    /**
     * @return the valid application token, or null
     */
    public RBAToken getAppToken() {
        return find(false, true);
    }

    public boolean hasValidAppToken() {
        return getAppToken() != null;
    }

    /**
     * @return the application token that has expired, or null
     */
    public RBAToken getExpiredAppToken() {
        return find(false, false);
    }

    public void setAppToken(RBAToken token) {
        replace(false, token);
    }

    private RBAToken find(boolean master, Boolean valid) {
        for (RBAToken token : subject.getPrivateCredentials(RBAToken.class)) {
            if (token.getType().isMaster() == master && (valid == null || token.isValid() == valid)) {
                return token;
            }
        }
        return null;
    }

    /**
     * Removes the token of the same kind, then adds the new one unless it is null.
     */
    private void replace(boolean master, RBAToken token) {
        subject.getPrivateCredentials()
                .removeIf(o -> o instanceof RBAToken && ((RBAToken) o).getType().isMaster() == master);
        if (token != null) {
            subject.getPrivateCredentials().add(token);
        }
    }
}
