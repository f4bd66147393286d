package cern.accsoft.security.rba.spi;

/**
 * The client settings, read from system properties at every call: rba.server, the token server's base URL (e.g.
 * http://localhost:8555); rba.token.cache, the file of the cached master token; rba.keys, the file of the server's
 * public keys.
 */
public final class Configuration {

    private static final Configuration INSTANCE = new Configuration();

    private Configuration() {
    }

    public static Configuration getInstance() {
        return INSTANCE;
    }

    public String getUsername() {
        return System.getProperty("user.name");
    }

    public String getServerUrl() {
        return System.getProperty("rba.server");
    }

    public String getTokenCache() {
        return System.getProperty("rba.token.cache", System.getProperty("user.home") + "/.rba-token");
    }

    public String getKeyStore() {
        return System.getProperty("rba.keys", System.getProperty("user.home") + "/.rba-keys");
    }
}
