/*
 * Checks that PingLoginModule issues a token for the local account rather than the handler's user.
 * When the account is changed to one it can't serve, the next module logs the handler's user in.
 */
package cern.accsoft.security.rba.spi.login;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.security.auth.Subject;

import org.junit.jupiter.api.Test;

class PingLoginModuleTest extends LoginTestSupport {

    @Test
    void pingGivesTokenForLocalAccountElseTheNextModuleDecides() throws Exception {
	Handler handler = new Handler("myapp", "alice", "secret");
	assertEquals("APPLICATION myapp bob OPERATOR",
		describe(login(new Subject(), handler, PingLoginModule.class).getAppToken()));
	System.setProperty("user.name", "nobody");
	// both required: a ping module that threw would fail the login
	assertEquals("APPLICATION myapp alice OPERATOR,EXPERT", describe(
		login(new Subject(), handler, PingLoginModule.class, ExplicitLoginModule.class).getAppToken()));
    }
}
