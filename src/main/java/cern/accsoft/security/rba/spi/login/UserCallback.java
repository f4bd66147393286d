package cern.accsoft.security.rba.spi.login;

import java.util.Arrays;

import javax.security.auth.callback.Callback;

/**
 * Carries the user's credentials, or the choice to log in by location or to cancel.
 */
public class UserCallback implements Callback {

    private String name;
    private char[] password;
    private boolean locationLogin;
    private boolean explicitLoginCancelled;

    /**
     * @return true when a user name was given
     */
    public boolean isSet() {
	return name != null;
    }

    /**
     * Forgets the user name and zeroes the password.
     */
    public void reset() {
	name = null;
	if (password != null) {
	    Arrays.fill(password, '\0');
	}
    }

    public String getName() {
	return name;
    }

    public void setName(String name) {
	this.name = name;
    }

    public char[] getPassword() {
	return password;
    }

    public void setPassword(char[] password) {
	this.password = password;
    }

    public boolean isLocationLogin() {
	return locationLogin;
    }

    public void setLocationLogin(boolean locationLogin) {
	this.locationLogin = locationLogin;
    }

    public boolean isExplicitLoginCancelled() {
	return explicitLoginCancelled;
    }

    public void setExplicitLoginCancelled(boolean explicitLoginCancelled) {
	this.explicitLoginCancelled = explicitLoginCancelled;
    }
}
