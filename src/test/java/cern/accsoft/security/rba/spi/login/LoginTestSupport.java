/*
 * Shared setup for login module tests. Before the class runs, it points user.name, rba.keys and
 * rba.token.cache at test values in a temporary directory, starts an HTTP token server on a free
 * port and sets rba.server to it; afterwards it stops the server. login runs the given module
 * classes through a LoginContext, describe reduces a token to four fields, and Handler answers
 * every callback from fields that tests change between logins.
 */
package cern.accsoft.security.rba.spi.login;

import cern.accsoft.security.rba.RBASubject;
import cern.accsoft.security.rba.RBAToken;
import cern.accsoft.security.rba.Role;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.AppConfigurationEntry.LoginModuleControlFlag;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

import standin.TokenServer;

/**
 * Runs the login modules through LoginContext against the token server stand-in on a free loopback port, as bob.
 */
abstract class LoginTestSupport {

    /**
     * One directory per test class, so the key file and the cached token never touch the user's
     * home.
     */
    @TempDir
    static Path dir;
    static HttpServer server;

    @BeforeAll
    static void startServer() throws Exception {
	// Set before any login, since Configuration reads system properties at each call.
	System.setProperty("user.name", "bob");
	System.setProperty("rba.keys", dir.resolve("keys").toString());
	System.setProperty("rba.token.cache", dir.resolve("token").toString());
	// Port 0 lets the system choose a free port, which is why rba.server can only be set after the
	// start.
	server = TokenServer.start(0, "stubs/users.properties");
	System.setProperty("rba.server", "http://localhost:" + server.getAddress().getPort());
    }

    @AfterAll
    static void stopServer() {
	server.stop(0);
    }

    /**
     * Logs the subject in through the modules, MasterTokenLoginModule sufficient and the others required.
     */
    static RBASubject login(Subject subject, CallbackHandler handler, Class<?>... modules) throws LoginException {
	AppConfigurationEntry[] entries = new AppConfigurationEntry[modules.length];
	// Modules run in the given order. A SUFFICIENT MasterTokenLoginModule that succeeds ends the
	// login there, unless an earlier REQUIRED module failed.
	for (int i = 0; i < modules.length; i++) {
	    entries[i] = new AppConfigurationEntry(modules[i].getName(), modules[i] == MasterTokenLoginModule.class
		    ? LoginModuleControlFlag.SUFFICIENT : LoginModuleControlFlag.REQUIRED, Map.of());
	}
	// The anonymous configuration ignores the name "test" and always answers the same entries. A
	// failing module surfaces as the LoginException thrown by login().
	new LoginContext("test", subject, handler, new Configuration() {
	    @Override
	    public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
		return entries;
	    }
	}).login();
	return new RBASubject(subject);
    }

    /**
     * @return type, application, user and roles of the token
     */
    static String describe(RBAToken token) throws IOException {
	Properties fields = new Properties();
	// Properties reads the token's key=value lines. A field the token lacks appears as "null" in
	// the joined result, as in "APPLICATION myapp null OPERATOR".
	fields.load(new ByteArrayInputStream(token.getEncoded()));
	return String.join(" ", fields.getProperty("type"), fields.getProperty("application"),
		fields.getProperty("user"), fields.getProperty("roles"));
    }

    /**
     * Answers the callbacks from its fields, and keeps the roles it was offered.
     */
    static class Handler implements CallbackHandler {
	/**
	 * Package-visible so that each test can change them between logins. A null password is passed
	 * on as a null array.
	 */
	String application, user, password, saml;
	int lifetime = 60;
	boolean sso, rolePicker, location, cancel;
	/**
	 * selectedRoles starts null, so a roles callback is left unselected unless a test sets it.
	 * offeredRoles records what the module offered.
	 */
	Role[] selectedRoles, offeredRoles;

	Handler(String application, String user, String password) {
	    this.application = application;
	    this.user = user;
	    this.password = password;
	}

	@Override
	public void handle(Callback[] callbacks) {
	    for (Callback callback : callbacks) {
		if (callback instanceof ApplicationCallback) {
		    ApplicationCallback ac = (ApplicationCallback) callback;
		    ac.setName(application);
		    ac.setLifetime(lifetime);
		    ac.setUseSSO(sso);
		    ac.setRolePickerEnabled(rolePicker);
		} else if (callback instanceof UserCallback) {
		    UserCallback uc = (UserCallback) callback;
		    uc.setName(user);
		    uc.setPassword(password == null ? null : password.toCharArray());
		    uc.setLocationLogin(location);
		    uc.setExplicitLoginCancelled(cancel);
		} else if (callback instanceof RolesCallback) {
		    offeredRoles = ((RolesCallback) callback).getAvailableRoles();
		    ((RolesCallback) callback).setSelectedRoles(selectedRoles);
		} else if (callback instanceof SsoCallback) {
		    ((SsoCallback) callback).setSamlResponse(saml);
		}
	    }
	}
    }
}
