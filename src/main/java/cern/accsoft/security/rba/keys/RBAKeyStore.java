/*
 * Reads the file named by rba.keys at each call. Every non-blank line, trimmed, is turned from
 * Base64 into an X.509 EC public key, and the keys are returned in file order for RBAToken.verify.
 */
package cern.accsoft.security.rba.keys;

import cern.accsoft.security.rba.spi.Configuration;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;

/**
 * The token server's public keys, read from the file named in the configuration: one Base64 X.509 EC key a line.
 */
public final class RBAKeyStore {

    private RBAKeyStore() {
    }

    public static PublicKey[] getPublicKeys() throws IOException, GeneralSecurityException {
        KeyFactory factory = KeyFactory.getInstance("EC");
        List<PublicKey> keys = new ArrayList<>();
        // A missing file throws IOException. An empty file gives an empty array, against which no
        // token verifies.
        for (String line : Files.readAllLines(Paths.get(Configuration.getInstance().getKeyStore()))) {
            if (!line.trim().isEmpty()) {
                // A line that is not a valid EC key fails the whole read with a
                // GeneralSecurityException.
                keys.add(factory.generatePublic(new X509EncodedKeySpec(Base64.decodeBase64(line.trim()))));
            }
        }
        return keys.toArray(new PublicKey[0]);
    }
}
