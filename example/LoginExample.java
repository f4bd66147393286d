import cern.accsoft.security.rba.RBAToken;
import cern.accsoft.security.rba.spi.login.ApplicationCallback;
import cern.accsoft.security.rba.spi.login.RolesCallback;
import cern.accsoft.security.rba.spi.login.UserCallback;

import java.nio.charset.StandardCharsets;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.login.LoginContext;

/**
 * Example caller. Arguments: application [user password]; without a user it logs in by location. -Drba.sso=true
 * asks for SSO. Logs in through the entry RBA of the JAAS configuration and prints the text of each token obtained.
 */
public class LoginExample {

    public static void main(String[] args) throws Exception {
        Subject subject = new Subject();
        LoginContext context = new LoginContext("RBA", subject, callbacks -> {
            for (Callback callback : callbacks) {
                if (callback instanceof ApplicationCallback) {
                    ((ApplicationCallback) callback).setName(args[0]);
                    ((ApplicationCallback) callback).setUseSSO(Boolean.getBoolean("rba.sso"));
                } else if (callback instanceof UserCallback && args.length > 2) {
                    ((UserCallback) callback).setName(args[1]);
                    ((UserCallback) callback).setPassword(args[2].toCharArray());
                } else if (callback instanceof UserCallback) {
                    ((UserCallback) callback).setLocationLogin(true);
                } else if (callback instanceof RolesCallback) {
                    RolesCallback roles = (RolesCallback) callback;
                    roles.setSelectedRoles(roles.getAvailableRoles());
                }
            }
        });
        context.login();
        for (RBAToken token : subject.getPrivateCredentials(RBAToken.class)) {
            System.out.println(new String(token.getEncoded(), StandardCharsets.UTF_8) + "\n");
        }
    }
}
