/*
 * Holds what a CallbackHandler fills in for an application login: the application name, the token
 * lifetime, and flags for SSO, local SSO and the role picker. All three flags start false.
 */
package cern.accsoft.security.rba.spi.login;

import javax.security.auth.callback.Callback;

/**
 * Carries the application to log in to and how its token is obtained.
 */
public class ApplicationCallback implements Callback {

    /**
     * Null until a handler sets it, which is what isSet reports.
     */
    private String name;

    /**
     * Default 60 minutes.
     */
    private int lifetime = 60;
    private boolean useSSO;
    private boolean useLocalSSO;
    private boolean rolePickerEnabled;

    /**
     * @return true when an application name was given
     */
    public boolean isSet() {
	return name != null;
    }

    public String getName() {
	return name;
    }

    public void setName(String name) {
	this.name = name;
    }

    /**
     * Minutes, the unit that AuthenticationRequestBuilder.setLifetime expects. No range is checked
     * here.
     */
    public int getLifetime() {
	return lifetime;
    }

    public void setLifetime(int lifetime) {
	this.lifetime = lifetime;
    }

    public boolean isUseSSO() {
	return useSSO;
    }

    public void setUseSSO(boolean useSSO) {
	this.useSSO = useSSO;
    }

    public boolean isUseLocalSSO() {
	return useLocalSSO;
    }

    public void setUseLocalSSO(boolean useLocalSSO) {
	this.useLocalSSO = useLocalSSO;
    }

    public boolean isRolePickerEnabled() {
	return rolePickerEnabled;
    }

    public void setRolePickerEnabled(boolean rolePickerEnabled) {
	this.rolePickerEnabled = rolePickerEnabled;
    }
}
