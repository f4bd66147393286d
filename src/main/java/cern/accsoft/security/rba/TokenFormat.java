package cern.accsoft.security.rba;

/**
 * The encodings of a token. TEXT is UTF-8 key=value lines, the signature line last.
 */
public enum TokenFormat {
    TEXT
}
