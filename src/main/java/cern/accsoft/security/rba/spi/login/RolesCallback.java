package cern.accsoft.security.rba.spi.login;

import cern.accsoft.security.rba.Role;

import java.util.Date;

import javax.security.auth.callback.Callback;

/**
 * Offers the roles of a master token and carries the ones the user picked.
 */
public class RolesCallback implements Callback {

    private Role[] availableRoles;
    private Date sessionStart;
    private Role[] selectedRoles;

    /**
     * @return true when a selection was made
     */
    public boolean isSet() {
	return selectedRoles != null;
    }

    public Role[] getAvailableRoles() {
	return availableRoles;
    }

    public void setAvailableRoles(Role[] availableRoles) {
	this.availableRoles = availableRoles;
    }

    public Date getSessionStart() {
	return sessionStart;
    }

    public void setSessionStart(Date sessionStart) {
	this.sessionStart = sessionStart;
    }

    public Role[] getSelectedRoles() {
	return selectedRoles;
    }

    public void setSelectedRoles(Role[] selectedRoles) {
	this.selectedRoles = selectedRoles;
    }
}
