package cern.accsoft.security.rba.request;

import java.util.Map;

/**
 * The parameters of one request to the token server.
 */
public class AuthenticationRequest {

    private final Map<String, String> parameters;

    public AuthenticationRequest(Map<String, String> parameters) {
        this.parameters = parameters;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }
}
