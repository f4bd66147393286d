/*
 * Checks SSO login, where the user name comes from the NameID inside a Base64 SAML response rather
 * than from a password. The SAML response is handed to either the login module or the client
 * builder.
 */
package cern.accsoft.security.rba.spi.login;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cern.accsoft.security.rba.spi.authentication.SsoAuthenticationClientBuilderImpl;

import java.util.Base64;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;

import org.junit.jupiter.api.Test;

class SsoLoginTest extends LoginTestSupport {

    /**
     * Builds a minimal SAML response with the given text inside saml:Subject, then Base64-encodes
     * it as the login expects.
     */
    private static String saml(String nameId) {
	String xml = "<samlp:Response><saml:Assertion><saml:Subject>" + nameId + "</saml:Subject></saml:Assertion>";
	return Base64.getEncoder().encodeToString((xml + "</samlp:Response>").getBytes(UTF_8));
    }

    @Test
    void ssoLoginModuleGivesTokenForTheNameId() throws Exception {
	Handler handler = new Handler(null, null, null);
	handler.saml = saml("<saml:NameID>alice</saml:NameID>");
	// The double space shows an empty application name, because the handler was built with null.
	assertEquals("APPLICATION  alice OPERATOR,EXPERT",
		describe(login(new Subject(), handler, SsoLoginModule.class).getAppToken()));
	handler.saml = saml("");
	// The token server's refusal text arrives behind the client's "Server request failed: "
	// prefix.
	assertEquals("Server request failed: No NameID in the SAML response", assertThrows(LoginException.class,
		() -> login(new Subject(), handler, SsoLoginModule.class)).getMessage());
    }

    @Test
    void clientBuiltFromSamlResponseLogsIn() throws Exception {
	assertEquals("APPLICATION  bob OPERATOR", describe(new SsoAuthenticationClientBuilderImpl()
		.setSamlReponse(saml("<saml:NameID>bob</saml:NameID>")).build().login()));
	// A blank SAML response is refused when the client is built, before any request is sent.
	assertThrows(IllegalArgumentException.class,
		() -> new SsoAuthenticationClientBuilderImpl().setSamlReponse(" ").build());
    }
}
