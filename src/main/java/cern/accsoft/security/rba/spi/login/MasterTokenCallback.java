package cern.accsoft.security.rba.spi.login;

import javax.security.auth.callback.Callback;

/**
 * Carries the lifetime, in minutes, for a requested master token.
 */
public class MasterTokenCallback implements Callback {

    /**
     * Default 24 * 60 = 1440 minutes, one day.
     */
    private int masterTokenLifetime = 24 * 60;

    /**
     * @param lifetime
     *            lifetime for the new token in minutes
     */
    public void setLifetime(int lifetime) {
	this.masterTokenLifetime = lifetime;
    }

    /**
     * @return the new token lifetime in minutes
     */
    public int getLifetime() {
	return masterTokenLifetime;
    }
}
