/*
 * Sends each request as a form-encoded POST to the configured server URL plus a path,
 * /authenticate by default or one given by a subclass, and returns the response body bytes on
 * status 200. Any other status, as well as an I/O failure or an interruption, ends in
 * ServerRequestException.
 */
package cern.accsoft.security.rba.spi.request;

import cern.accsoft.security.rba.request.AuthenticationRequest;
import cern.accsoft.security.rba.request.ServerRequestException;
import cern.accsoft.security.rba.request.ServerRequestInvoker;
import cern.accsoft.security.rba.spi.Configuration;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.StringJoiner;

/**
 * POSTs the request parameters, form encoded, to the token server's /authenticate.
 */
public class ServerRequestInvokerImpl implements ServerRequestInvoker {

    /**
     * One client is shared by all instances and threads, fixed to HTTP/1.1.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    private final String path;

    public ServerRequestInvokerImpl() {
        this("/authenticate");
    }

    protected ServerRequestInvokerImpl(String path) {
        this.path = path;
    }

    @Override
    public byte[] invokeRequest(AuthenticationRequest request) throws ServerRequestException {
        StringJoiner form = new StringJoiner("&");
        // Names and values are percent-encoded as UTF-8 in map order, with spaces as '+', so "a b"
        // is sent as "a+b".
        request.getParameters().forEach((name, value) -> form.add(URLEncoder.encode(name, StandardCharsets.UTF_8)
                + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8)));
        // The server URL is read again at every call, so a change of rba.server takes effect on
        // the next request.
        URI uri = URI.create(Configuration.getInstance().getServerUrl() + path);
        try {
            HttpResponse<byte[]> response = CLIENT.send(HttpRequest.newBuilder(uri)
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(form.toString())).build(),
                    HttpResponse.BodyHandlers.ofByteArray());
            if (response.statusCode() != 200) {
                // The body text of a refusal becomes the exception message, with no cause.
                throw new ServerRequestException(new String(response.body(), StandardCharsets.UTF_8), null);
            }
            return response.body();
        } catch (IOException | InterruptedException ex) {
            throw new ServerRequestException(ex.toString(), ex);
        }
    }
}
