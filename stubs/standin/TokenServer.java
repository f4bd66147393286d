/*
 * Starting builds the key pair, loads the users and writes the public key to the file the key
 * store setting names, then binds both paths to one answer method. answer() splits the URL-encoded
 * form body into a map and passes it to issue(), turning any exception into a 401 whose body is
 * the message. issue() picks the user from the first case that applies: a SAML NameID, a live
 * origin token verified with this server's key, a user and password, or a bare account. It grants
 * only the requested roles that the users file also lists.
 */
package standin;

import cern.accsoft.security.rba.RBAToken;
import cern.accsoft.security.rba.TokenFormat;
import cern.accsoft.security.rba.TokenType;
import cern.accsoft.security.rba.spi.Configuration;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in for the token server, which can't be had here. At start it makes an EC key pair and writes the public key
 * to the file rba.keys names. Each POST to /authenticate or /sso gets a TEXT token signed with that key, in Base64,
 * made from the request and the users file (name=password:ROLE,ROLE), or 401 and the reason.
 */
public final class TokenServer {

    private static final Logger LOGGER = LoggerFactory.getLogger(TokenServer.class);
    private static final Pattern NAME_ID = Pattern.compile("<(\\w+:)?NameID[^>]*>([^<]+)<");
    private static final SecureRandom RANDOM = new SecureRandom();

    private final KeyPair keys;
    private final Properties users = new Properties();

    private TokenServer(KeyPair keys) {
        this.keys = keys;
    }

    /**
     * Arguments: [port] [users file], by default 8555 and stubs/users.properties.
     */
    public static void main(String[] args) throws Exception {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8555,
                args.length > 1 ? args[1] : "stubs/users.properties");
        LOGGER.info("Token server stand-in listening on {}", server.getAddress());
    }

    /**
     * Starts the server on the loopback address; port 0 picks a free one.
     */
    public static HttpServer start(int port, String usersFile) throws IOException, GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        TokenServer tokenServer = new TokenServer(generator.generateKeyPair());
        try (Reader in = Files.newBufferedReader(Paths.get(usersFile))) {
            tokenServer.users.load(in);
        }
        String publicKey = Base64.getEncoder().encodeToString(tokenServer.keys.getPublic().getEncoded());
        Files.write(Paths.get(Configuration.getInstance().getKeyStore()), (publicKey + "\n").getBytes(UTF_8));

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/authenticate", exchange -> tokenServer.answer(exchange, false));
        server.createContext("/sso", exchange -> tokenServer.answer(exchange, true));
        server.start();
        return server;
    }

    private void answer(HttpExchange exchange, boolean sso) throws IOException {
        int status = 200;
        byte[] body;
        try {
            Map<String, String> request = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
                String[] nameValue = pair.split("=", 2);
                request.put(URLDecoder.decode(nameValue[0], UTF_8), URLDecoder.decode(nameValue[1], UTF_8));
            }
            body = Base64.getEncoder().encode(issue(request, sso, exchange.getRemoteAddress().getAddress()));
        } catch (Exception ex) {
            LOGGER.info("Request refused: {}", ex.toString());
            status = 401;
            body = String.valueOf(ex.getMessage()).getBytes(UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private byte[] issue(Map<String, String> request, boolean sso, InetAddress caller) throws Exception {
        long now = System.currentTimeMillis();
        long authTime = now;
        String user;
        if (sso) {
            Matcher nameId = NAME_ID.matcher(new String(Base64.getDecoder().decode(request.get("saml")), UTF_8));
            check(nameId.find(), "No NameID in the SAML response");
            user = nameId.group(2).trim();
        } else if (request.containsKey("origin")) {
            RBAToken origin = new RBAToken(TokenFormat.TEXT, Base64.getDecoder().decode(request.get("origin")));
            boolean live = origin.getType().isMaster() ? origin.isValid()
                    : origin.getExtra() != null && origin.getExtra().getRenewTill().getTime() > now;
            check(live && origin.verify(new PublicKey[] { keys.getPublic() }), "Origin token is not valid");
            Properties fields = new Properties();
            fields.load(new StringReader(new String(origin.getEncoded(), UTF_8)));
            user = fields.getProperty("user");
            authTime = origin.getAuthTime().getTime();
        } else if (request.containsKey("user")) {
            user = request.get("user");
            check(users.containsKey(user) && entry(user)[0].equals(request.get("password")),
                    "Wrong user name or password");
        } else {
            user = request.get("account");
            check(users.containsKey(user), "Unknown account: " + user);
        }

        // the users file entry: password, then the roles, if any
        String[] entry = entry(user);
        List<String> userRoles = Arrays.asList(entry.length > 1 ? entry[1].split(",") : new String[0]);
        String asked = request.get("roles");
        List<String> roles = new ArrayList<>(asked == null ? userRoles : Arrays.asList(asked.split(",")));
        roles.retainAll(userRoles);
        TokenType type = TokenType.valueOf(request.getOrDefault("type", TokenType.APPLICATION.name()));
        long endTime = now + Long.parseLong(request.getOrDefault("lifetime", "60")) * 60 * 1000;

        String text = "serial=" + Integer.toHexString(RANDOM.nextInt()) + "\ntype=" + type.name()
                + "\napplication=" + request.getOrDefault("application", "") + "\nuser=" + user
                + "\naccount=" + request.getOrDefault("account", "") + "\naddress=" + caller.getHostAddress()
                + "\nauthTime=" + authTime + "\nendTime=" + endTime
                + (type.isMaster() ? "\nrolesHint=" + String.join(",", userRoles)
                        : "\nrenewTill=" + (now + 24 * 60 * 60 * 1000))
                + "\nroles=" + String.join(",", roles) + "\n";
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(keys.getPrivate());
        signer.update(text.getBytes(UTF_8));
        return (text + "signature=" + Base64.getEncoder().encodeToString(signer.sign())).getBytes(UTF_8);
    }

    private String[] entry(String user) {
        return users.getProperty(user, "").split(":", 2);
    }

    private static void check(boolean condition, String refusal) {
        if (!condition) {
            throw new SecurityException(refusal);
        }
    }
}
