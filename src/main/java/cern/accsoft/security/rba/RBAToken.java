/*
 * Parses the TEXT bytes of a token into typed fields once, in the constructor, and keeps its own
 * copy of the bytes so getEncoded can hand them back unchanged and verify can check the signature
 * over them. verify tries each given EC public key against the signed part. isValid compares
 * endTime with the clock at each call, so a token turns invalid with no change to the object.
 */
package cern.accsoft.security.rba;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A token issued by the server. The TEXT form is UTF-8 key=value lines; the last one is the Base64 SHA256withECDSA
 * signature of every byte before it.
 */
public class RBAToken {

    /**
     * A copy of the token's bytes; getEncoded clones it again, so no caller can alter the stored
     * token.
     */
    private final byte[] encoded;
    /**
     * The bytes the signature covers: for "type=MASTER\nsignature=..." it holds "type=MASTER\n".
     */
    private final byte[] signed;
    private final byte[] signature;
    private final TokenType type;
    private final int serialId;
    private final Date authTime;
    private final long endTime;
    private final Location location;
    private final Extra extra;

    public RBAToken(TokenFormat format, byte[] data) throws IOException {
        this(format, data, 0, data.length);
    }

    /**
     * @throws IOException when the bytes are no token of the given format
     */
    public RBAToken(TokenFormat format, byte[] data, int offset, int length) throws IOException {
        encoded = Arrays.copyOfRange(data, offset, offset + length);
        String text = new String(encoded, StandardCharsets.UTF_8);
        // lastIndexOf picks the last signature line, and the +1 keeps the newline before it inside
        // the signed bytes.
        signed = text.substring(0, text.lastIndexOf("\nsignature=") + 1).getBytes(StandardCharsets.UTF_8);
        Map<String, String> fields = new HashMap<>();
        // split drops trailing empty strings, so a final newline is accepted, but an empty line
        // inside the text has no '=' and fails below.
        for (String line : text.split("\n")) {
            // Only the first '=' separates key from value, so Base64 padding such as "ab==" stays
            // in the signature value. A repeated key keeps its last value.
            int eq = line.indexOf('=');
            if (eq < 0) {
                throw new IOException("Malformed token line: " + line);
            }
            fields.put(line.substring(0, eq), line.substring(eq + 1));
        }
        // A missing or unparsable signature, type, serial, authTime or endTime makes the parsing
        // call throw a RuntimeException, which is turned into IOException below.
        try {
            signature = Base64.getDecoder().decode(fields.get("signature"));
            type = TokenType.valueOf(fields.get("type"));
            // The serial is unsigned hexadecimal, so "ffffffff" fits and gives -1.
            serialId = Integer.parseUnsignedInt(fields.get("serial"), 16);
            authTime = new Date(Long.parseLong(fields.get("authTime")));
            endTime = Long.parseLong(fields.get("endTime"));
            location = new Location(InetAddress.getByName(fields.get("address")));
            String renewTill = fields.get("renewTill");
            String rolesHint = fields.get("rolesHint");
            // Extra is null only when both fields are absent; when just one is present, the other
            // is null inside it.
            extra = (renewTill == null && rolesHint == null) ? null
                    : new Extra(renewTill == null ? null : new Date(Long.parseLong(renewTill)),
                            rolesHint == null ? null : roles(rolesHint));
        } catch (RuntimeException ex) {
            throw new IOException("Malformed token: " + ex.getMessage(), ex);
        }
    }

    private static Role[] roles(String names) {
        // Empty names are dropped: "OPERATOR,,EXPERT" gives two roles, and an empty hint gives an
        // empty array rather than null.
        return Arrays.stream(names.split(",")).filter(n -> !n.isEmpty()).map(Role::new).toArray(Role[]::new);
    }

    public TokenType getType() {
        return type;
    }

    public int getSerialId() {
        return serialId;
    }

    public Date getAuthTime() {
        return authTime;
    }

    public Location getLocation() {
        return location;
    }

    public Extra getExtra() {
        return extra;
    }

    /**
     * @return the bytes this token was made from
     */
    public byte[] getEncoded() {
        return encoded.clone();
    }

    /**
     * @return true while the end time is ahead
     */
    public boolean isValid() {
        // The comparison is strict, so at exactly endTime the token is already invalid.
        return System.currentTimeMillis() < endTime;
    }

    /**
     * @return true when one of the keys checks the signature
     */
    public boolean verify(PublicKey[] keys) throws GeneralSecurityException {
        // An empty key array answers false. Each key gets a new Signature, so the checks stay
        // independent.
        for (PublicKey key : keys) {
            Signature check = Signature.getInstance("SHA256withECDSA");
            check.initVerify(key);
            check.update(signed);
            if (check.verify(signature)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The address the token was requested from.
     */
    public static class Location {

        private final InetAddress address;

        Location(InetAddress address) {
            this.address = address;
        }

        public InetAddress getAddress() {
            return address;
        }
    }

    /**
     * The renew-till time of an application token, the roles a master token offers.
     */
    public static class Extra {

        private final Date renewTill;
        private final Role[] rolesHint;

        Extra(Date renewTill, Role[] rolesHint) {
            this.renewTill = renewTill;
            this.rolesHint = rolesHint;
        }

        public Date getRenewTill() {
            return renewTill;
        }

        public Role[] getRolesHint() {
            return rolesHint;
        }
    }
}
