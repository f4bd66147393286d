/*
 * Checks that MasterTokenLoginModule gets an application token from a token left by an earlier
 * login, with no password. Each test logs in with ExplicitLoginModule first. It then logs in again
 * with credentials removed, so any token it gets must come from what the first login left in the
 * cache or on the subject.
 */
package cern.accsoft.security.rba.spi.login;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cern.accsoft.security.rba.RBASubject;
import cern.accsoft.security.rba.RBAToken;
import cern.accsoft.security.rba.Role;
import cern.accsoft.security.rba.RoleUtils;
import cern.accsoft.security.rba.login.LoginCancelledException;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.security.auth.Subject;

import org.junit.jupiter.api.Test;

class MasterTokenLoginModuleTest extends LoginTestSupport {

    /**
     * Logs alice in with SSO, which caches her master token; returns a handler of another SSO application.
     */
    private static Handler ssoLogin() throws Exception {
	Handler handler = new Handler("myapp", "alice", "secret");
	handler.sso = true;
	login(new Subject(), handler, ExplicitLoginModule.class);
	// With no user name or password, any token this handler later gets must come from the cache
	// that the first login filled.
	Handler noPassword = new Handler("otherapp", null, null);
	noPassword.sso = true;
	return noPassword;
    }

    @Test
    void cachedMasterTokenGivesAppTokenWithPickedRoles() throws Exception {
	Handler handler = ssoLogin();
	// Without the role picker, the token carries both of alice's roles, OPERATOR and EXPERT.
	assertEquals("APPLICATION otherapp alice OPERATOR,EXPERT",
		describe(login(new Subject(), handler, MasterTokenLoginModule.class).getAppToken()));
	handler.rolePicker = true;
	handler.selectedRoles = new Role[] { new Role("EXPERT") };
	assertEquals("APPLICATION otherapp alice EXPERT",
		describe(login(new Subject(), handler, MasterTokenLoginModule.class).getAppToken()));
	// The picker is offered both roles, not just the one picked, so the offer is alice's full role
	// list.
	assertArrayEquals(new String[] { "OPERATOR", "EXPERT" }, RoleUtils.getRoleNames(handler.offeredRoles));
	// An empty pick still yields a token, with no roles, so the described text ends in a blank.
	handler.selectedRoles = new Role[0];
	assertEquals("APPLICATION otherapp alice ",
		describe(login(new Subject(), handler, MasterTokenLoginModule.class).getAppToken()));
    }

    @Test
    void expiredAppTokenIsRenewedAndValidOneKept() throws Exception {
	Subject subject = new Subject();
	Handler handler = new Handler("myapp", "alice", "secret");
	// A lifetime of 0 makes the first token expired as soon as login ends, so it comes back as the
	// expired app token.
	handler.lifetime = 0;
	assertNotNull(login(subject, handler, ExplicitLoginModule.class).getExpiredAppToken());
	handler.password = null;
	handler.lifetime = 60;
	RBAToken renewed = login(subject, handler, MasterTokenLoginModule.class).getAppToken();
	assertEquals("APPLICATION myapp alice OPERATOR,EXPERT", describe(renewed));
	// While the renewed token is still valid, a second login on the same subject returns that same
	// instance.
	assertSame(renewed, login(subject, handler, MasterTokenLoginModule.class).getAppToken());
    }

    @Test
    void badCacheGivesNoTokenAndClearRemovesIt() throws Exception {
	Handler handler = ssoLogin();
	// When the master module finds no usable token, the explicit module asks this handler, which
	// cancels, so the expected LoginCancelledException shows that the cache was refused.
	handler.cancel = true;
	Path cache = dir.resolve("token");
	String cached = new String(Files.readAllBytes(cache), UTF_8);
	// One changed letter in the user field alters the cached token, and load() must refuse it.
	Files.write(cache, cached.replace("user=alice", "user=alicE").getBytes(UTF_8));
	assertFalse(new TokenCache(new RBASubject(new Subject())).load());
	assertThrows(LoginCancelledException.class,
		() -> login(new Subject(), handler, MasterTokenLoginModule.class, ExplicitLoginModule.class));
	Files.write(cache, "no token, only some text longer than 32 bytes".getBytes(UTF_8));
	assertThrows(LoginCancelledException.class,
		() -> login(new Subject(), handler, MasterTokenLoginModule.class, ExplicitLoginModule.class));
	TokenCache.clear();
	assertFalse(Files.exists(cache));
	// Clearing again when no cache file exists must not throw.
	TokenCache.clear();
    }
}
