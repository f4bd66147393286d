package cern.accsoft.security.rba;

/**
 * The kinds of token the server issues.
 */
public enum TokenType {
    APPLICATION, MASTER, LOCAL_MASTER;

    /**
     * @return true for both master types, from which application tokens are obtained
     */
    public boolean isMaster() {
        return this != APPLICATION;
    }
}
