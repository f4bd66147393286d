package cern.accsoft.security.rba.login;

import javax.security.auth.login.LoginException;

/**
 * Thrown when the user cancels the login dialog.
 */
public class LoginCancelledException extends LoginException {

    private static final long serialVersionUID = 1L;

    public LoginCancelledException(String message) {
        super(message);
    }
}
