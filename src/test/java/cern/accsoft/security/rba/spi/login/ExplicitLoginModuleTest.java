/*
 * Checks the explicit login module on its own, through JAAS, against the HTTP token server started
 * by LoginTestSupport. It checks which token type, application, user and roles come back for each
 * handler setting, and which failure raises which LoginException.
 */
package cern.accsoft.security.rba.spi.login;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cern.accsoft.security.rba.RBASubject;
import cern.accsoft.security.rba.login.LoginCancelledException;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;

import org.junit.jupiter.api.Test;

class ExplicitLoginModuleTest extends LoginTestSupport {

    /**
     * A fresh Subject per call keeps tokens from earlier logins out of each check.
     */
    private static RBASubject explicit(Handler handler) throws LoginException {
	return login(new Subject(), handler, ExplicitLoginModule.class);
    }

    @Test
    void explicitAndLocationLoginGiveTheAskedToken() throws Exception {
	// One handler is changed step by step, so the flags add up: the last login has both the role
	// picker and SSO on.
	Handler handler = new Handler("myapp", "alice", "secret");
	assertEquals("APPLICATION myapp alice OPERATOR,EXPERT", describe(explicit(handler).getAppToken()));
	handler.location = true;
	// A location login answers for the user.name set by the support class, not for the handler's
	// user.
	assertEquals("APPLICATION myapp bob OPERATOR", describe(explicit(handler).getAppToken()));
	handler.location = false;
	handler.rolePicker = true;
	assertEquals("LOCAL_MASTER myapp alice OPERATOR,EXPERT", describe(explicit(handler).getMasterToken()));
	handler.sso = true;
	assertEquals("MASTER SSO alice OPERATOR,EXPERT", describe(explicit(handler).getMasterToken()));
    }

    @Test
    void refusedCancelledOrNamelessLoginFails() {
	Handler handler = new Handler("myapp", "alice", "wrong");
	assertEquals("Server request failed: Wrong user name or password",
		assertThrows(LoginException.class, () -> explicit(handler)).getMessage());
	// Cancel wins over the wrong password that is still in the handler.
	handler.cancel = true;
	assertThrows(LoginCancelledException.class, () -> explicit(handler));
	Handler nameless = new Handler(null, "alice", "secret");
	assertEquals("Login failed: Missing application name",
		assertThrows(LoginException.class, () -> explicit(nameless)).getMessage());
    }
}
