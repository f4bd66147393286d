/*
 * Saves a master token to the file named by the configuration and reads it back. A cached token is
 * accepted only if it passes size, type, location, expiry and signature checks. load sets the
 * master token on the subject given to the constructor, save writes that subject's master token,
 * and the static clear deletes the file.
 */
package cern.accsoft.security.rba.spi.login;

import cern.accsoft.security.rba.RBASubject;
import cern.accsoft.security.rba.RBAToken;
import cern.accsoft.security.rba.TokenFormat;
import cern.accsoft.security.rba.TokenType;
import cern.accsoft.security.rba.keys.RBAKeyStore;
import cern.accsoft.security.rba.spi.Configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.security.GeneralSecurityException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TokenCache {

    /**
     * Cache files above 32 KiB, that is 32768 bytes, are rejected by load before any read.
     */
    private static final int MAX_FILE_SIZE = 32 * 1024;
    private static final String LOCAL_IP = "127.0.0.1";

    private static final Logger LOGGER = LoggerFactory.getLogger(TokenCache.class);

    private final RBASubject rbaSubject;

    TokenCache(RBASubject subj) {
	this.rbaSubject = subj;
    }

    public static synchronized void clear() {
	File f = new File(Configuration.getInstance().getTokenCache());
	if (!f.exists()) {
	    LOGGER.debug("Token cache doesn't exist");
	    return;
	}
	if (!f.delete()) {
	    LOGGER.error("Can't delete token cache: {}", Configuration.getInstance().getTokenCache());
	    return;
	}
    }

    boolean load() throws IOException {
	File f = new File(Configuration.getInstance().getTokenCache());
	if (!f.exists()) {
	    LOGGER.debug("Token cache doesn't exist");
	    return false;
	}
	if (!f.canRead()) {
	    LOGGER.error("Token cache {} is not readable", Configuration.getInstance().getTokenCache());
	    return false;
	}

	long len = f.length();
	// A file shorter than 32 bytes or longer than MAX_FILE_SIZE raises an IOException rather than
	// returning false, unlike a missing or unreadable file.
	if (len < 32) {
	    throw new IOException("Token cache file '" + Configuration.getInstance().getTokenCache()
		    + "' is invalid, file length < 32");
	}
	if (len > MAX_FILE_SIZE) {
	    throw new IOException("Illegal cache file '" + Configuration.getInstance().getTokenCache() + "' length: "
		    + len);
	}
	byte[] encoded = new byte[(int) len];
	int n = 0;
	FileInputStream inp = new FileInputStream(f);
	try {
	    int i;
	    // read may return fewer bytes than asked for, so the loop repeats until the buffer is full
	    // or end of file is reached; the token then uses only the n bytes actually read.
	    do {
		i = inp.read(encoded, n, (int) len - n);
		if (i > 0) {
		    n += i;
		}
	    } while (i >= 0 && n < len);
	} finally {
	    inp.close();
	}

	RBAToken token = new RBAToken(TokenFormat.TEXT, encoded, 0, n);
	if (token.getType() != TokenType.MASTER) {
	    LOGGER.warn("Incorrect cached token type: {}", token.getType().name());
	    return false;
	}

	// The token must have been issued for this machine: its address must equal the local host
	// address or be exactly 127.0.0.1.
	if (!token.getLocation().getAddress().equals(InetAddress.getLocalHost())) {
	    if (!isLocalHost(token.getLocation().getAddress())) {
		LOGGER.warn("Cached token location '{}' is different from the current local host '{}'", token
			.getLocation().getAddress(), InetAddress.getLocalHost());
		return false;
	    }
	}

	if (!token.isValid()) {
	    LOGGER.info("Cached token has expired");
	    return false;
	} else {
	    String ids = Integer.toHexString(token.getSerialId());
	    try {
		// Signature checking against the key store's public keys is the last step, and only a
		// verified token is placed on the subject.
		if (token.verify(RBAKeyStore.getPublicKeys())) {
		    LOGGER.info("Token {} #0x{} is loaded from cache", token.getType().name(), ids);
		    rbaSubject.setMasterToken(token);
		    return true;
		} else {
		    LOGGER.error("Cached token {} #0x{} can't be verified", token.getType().name(), ids);
		}
		return false;
	    } catch (GeneralSecurityException ex) {
		// Security errors are rethrown as IOException with the original as cause, matching the
		// method's declared exception.
		IOException ioe = new IOException("Token verification failed");
		ioe.initCause(ex);
		throw ioe;
	    }
	}
    }

    void save() throws IOException {
	RBAToken token = rbaSubject.getMasterToken();
	// Only a MASTER token is written; anything else, or no token, leaves the existing file
	// untouched.
	if (token == null || token.getType() != TokenType.MASTER) {
	    LOGGER.debug("Nothing to save in cache");
	    return;
	} else {
	    File f = new File(Configuration.getInstance().getTokenCache());
	    FileOutputStream out = new FileOutputStream(f);
	    try {
		out.write(token.getEncoded());
		String id = Integer.toHexString(token.getSerialId());
		LOGGER.info("Token {} #0x{} is saved in cache", token.getType().name(), id);
	    } finally {
		out.close();
	    }
	}
    }

    private boolean isLocalHost(InetAddress address) {
	return address != null && LOCAL_IP.equals(address.getHostAddress());
    }
}
