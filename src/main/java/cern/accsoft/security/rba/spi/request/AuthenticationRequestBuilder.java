/*
 * Accumulates request parameters as strings in insertion order and snapshots them into an
 * AuthenticationRequest. Each setter overwrites only its own key. The constructor already puts
 * type=APPLICATION, so the type need only be set to ask for another kind.
 */
package cern.accsoft.security.rba.spi.request;

import cern.accsoft.security.rba.RBAToken;
import cern.accsoft.security.rba.TokenFormat;
import cern.accsoft.security.rba.TokenType;
import cern.accsoft.security.rba.request.AuthenticationRequest;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;

/**
 * Collects the parameters of a request to the token server. A new builder asks for an application token.
 */
public final class AuthenticationRequestBuilder {

    /**
     * A LinkedHashMap keeps the order of first insertion, and putting a key again keeps its place,
     * so type stays the first parameter even after setTokenType.
     */
    private final Map<String, String> parameters = new LinkedHashMap<>();

    private AuthenticationRequestBuilder() {
        setTokenType(TokenType.APPLICATION);
    }

    public static AuthenticationRequestBuilder newInstance() {
        return new AuthenticationRequestBuilder();
    }

    public void setTokenFormat(TokenFormat format) {
        parameters.put("format", format.name());
    }

    public void setApplication(String application) {
        parameters.put("application", application);
    }

    public void setTokenType(TokenType type) {
        parameters.put("type", type.name());
    }

    /**
     * @param lifetime in minutes
     */
    public void setLifetime(int lifetime) {
        parameters.put("lifetime", Integer.toString(lifetime));
    }

    public void setAccountName(String account) {
        parameters.put("account", account);
    }

    public void setUserName(String user) {
        parameters.put("user", user);
    }

    public void setPassword(String password) {
        parameters.put("password", password);
    }

    /**
     * @param origin the master or renewable token the new token is obtained from
     */
    public void setOrigin(RBAToken origin) {
        // The whole token, signature line included, is sent as one Base64 string.
        parameters.put("origin", Base64.encodeBase64String(origin.getEncoded()));
    }

    public void setRoles(String[] roles) {
        // Roles are joined with commas: {"OPERATOR","EXPERT"} gives "OPERATOR,EXPERT", and an
        // empty array gives an empty value.
        parameters.put("roles", String.join(",", roles));
    }

    public void setSamlResponse(String samlResponse) {
        parameters.put("saml", samlResponse);
    }

    public AuthenticationRequest buildRequest() {
        // Because the map is copied, later setter calls do not change a request already built, so
        // one builder can produce several requests.
        return new AuthenticationRequest(new LinkedHashMap<>(parameters));
    }
}
