/*
 * Signs data with an RSA private key on a PKCS#11 token, reached through a native module whose
 * path goes to the constructor. The constructor loads the module, takes the slot list and collects
 * every certificate object from each slot's token into keys, finalizing the module on failure.
 * selectKey picks the stored certificate whose serial matches the given one and remembers the pin
 * and token. sign then logs in, finds the private key sharing that certificate's ID and signs a
 * SHA-256 DigestInfo with CKM_RSA_PKCS. sign depends on state only selectKey sets, so selectKey
 * must come first.
 */
package pl.com.bravivex.signnet.pkcs11;

import pkcs11.wrapper.api.Mechanism;
import pkcs11.wrapper.api.ModuleInfo;
import pkcs11.wrapper.api.ModuleSettings;
import pkcs11.wrapper.api.Pkcs11Exception;
import pkcs11.wrapper.api.Pkcs11Module;
import pkcs11.wrapper.api.Session;
import pkcs11.wrapper.api.Slot;
import pkcs11.wrapper.api.Token;
import pkcs11.wrapper.api.objects.CertificateObject;
import pkcs11.wrapper.api.objects.PrivateKeyObject;
import pkcs11.wrapper.api.objects.SessionObject;
import pkcs11.wrapper.api.errors.Pkcs11ErrorException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.logging.log4j.core.tools.Generate;
import pl.com.bravivex.signnet.log.Logger;
import pl.com.bravivex.signnet.pkcs11.exception.CertificateLoadException;
import pl.com.bravivex.signnet.pkcs11.exception.ConfigException;
import pl.com.bravivex.signnet.pkcs11.exception.DeviceException;
import pl.com.bravivex.signnet.pkcs11.exception.PinException;
import pl.com.bravivex.signnet.pkcs11.exception.PkcsException;
import pl.com.bravivex.signnet.pkcs11.exception.SigningException;
import pl.com.bravivex.signnet.pkcs11.exception.WrappedPkcsException;

public final class Pkcs11Signer {

    // CKM_RSA_PKCS mechanism type
    private static final long CKM_RSA_PKCS = 1L;

    /**
     * closeModule finalizes this and sets it to null, so a second close does nothing.
     */
    private Pkcs11Module module;
    private X509Certificate certificate;
    private final Slot[] slots;
    private Session session = null;
    private PrivateKeyObject privateKey = null;
    private char[] pin;
    /**
     * Filled once by loadKeys in slot order; selectKey takes the first serial-number match from
     * it.
     */
    private final List<Generate> keys = new ArrayList<>();
    private Token token = null;
    private Generate selectedKey;


    // DER DigestInfo header for a SHA-256 hash
    private static final byte[] DIGEST_INFO_PREFIX = new byte[]{
            0x30, 0x31, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86, 0x48,
            0x01, 0x65, 0x03, 0x04, 0x02, 0x01, 0x05,
            0x00, 0x04, 0x20
    };

    public Pkcs11Signer(final String path) throws PkcsException, SigningException {
        try {
            ModuleSettings.put("pkcs11ModuleName", path);
            // The path must exist, be a regular file and be readable before the module is loaded,
            // so a bad path fails with a plain IOException message.
            final File f = new File(path);
            if (!f.exists()) {
                throw new FileNotFoundException("File " + path + " does not exist");
            }
            if (!f.isFile()) {
                throw new IOException(path + " is not a file");
            }
            if (!f.canRead()) {
                throw new IOException("Can not read file " + path);
            }
            module = new Pkcs11Module(path);
            module.initialize(new ModuleSettings());
            final ModuleInfo info = module.getInfo();
            Logger.log("Initialized PKCS11 module");
            Logger.log("info: " + info.toString());

            slots = module.getSlotList(true);
            Logger.log("Number of slots found: " + slots.length);

        } catch (final Pkcs11Exception | IOException e) {
            Logger.log("Module not found");
            // A finalize failure is logged and swallowed so the original error is the one
            // reported.
            try {
                closeModule();
            } catch (WrappedPkcsException ex) {
                Logger.log("User already logged out");
            }
            // Token-not-present and token-not-recognized codes surface as a PkcsException with
            // that message; other errors fall through to the generic wrap.
            checkTokenError(e);
            throw new PkcsException(e);
        }
        // With no slots there is nothing to scan, so the module is finalized and SigningException
        // is thrown.
        if (slots.length == 0) {
            try {
                closeModule();
            } catch (WrappedPkcsException ex) {
                Logger.log("User already logged out");
            }
            throw new SigningException();
        }
        try {
            loadKeys();
        } catch (Pkcs11Exception e) {
            try {
                closeModule();
            } catch (WrappedPkcsException ignored) {
            }
            checkTokenError(e);
            throw new PkcsException(e);
        }
    }

    /**
     * For each slot, opens a session and walks the token's certificate objects one at a time with
     * findObjects(1) until an empty batch returns. Each object is stored with its token's id so
     * selectKey can find the holding token.
     */
    private void loadKeys() throws Pkcs11Exception {
        for (final Slot slot : slots) {
            final Token token = slot.getToken();
            Logger.log("Found token");

            try {
                session = token.openSession(true, false, null, null);
                final SessionObject template = new CertificateObject();
                session.findObjectsInit(template);
                SessionObject[] objects = session.findObjects(1);
                Logger.log("Found " + objects.length + " X509PublicKeys");
                SessionObject obj;
                while (objects.length > 0) {
                    obj = objects[0];
                    // The template already limits the search to certificates; this check guards
                    // the cast.
                    if (obj instanceof CertificateObject) {
                        keys.add(new Generate((CertificateObject) obj, token.getId()));
                        Logger.log("Add token with id: " + token.getId() + " to list");
                    }
                    objects = session.findObjects(1);
                    Logger.log("Found " + objects.length + " X509PublicKeys");
                }
                session.findObjectsFinal();
            } finally {
                // Runs even when the search throws, so no session is left open on the token.
                if (session != null) {
                    session.closeSession();
                    session = null;
                    Logger.log("Closed session");
                }
            }
        }
    }

    /**
     * Builds a token-id map from the slots, then compares serials as hex strings ignoring case.
     * Serial 255 gives "ff", which matches a stored certificate whose serial prints as "FF". Any
     * listed failure, including no match, is passed to mapError, which logs it, and is rethrown
     * wrapped in PkcsException.
     */
    public final void selectKey(final X509Certificate certificate, final char[] pin) throws PkcsException {
        this.certificate = certificate;
        this.pin = pin;
        String serialNumber;

        try {
            final Token[] tokens = new Token[slots.length];
            Map<String, Token> tokensById = new HashMap<>(tokens.length);

            for (int i = 0; i < slots.length; i++) {
                tokens[i] = slots[i].getToken();
                // If two slots report the same token id, the later slot's token replaces the
                // earlier one.
                tokensById.put(tokens[i].getId(), tokens[i]);
            }

            final CertificateFactory factory;
            try {
                factory = CertificateFactory.getInstance("X.509");
            } catch (CertificateException e) {
                throw new PkcsException(e.getMessage());
            }
            serialNumber = this.certificate.getSerialNumber().toString(16);
            selectedKey = null;
            for (final Generate entry : keys) {
                try {
                    // Each stored certificate's raw attribute bytes are parsed again as X.509 to
                    // read their serial.
                    final X509Certificate cert = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(entry.getCertificate().getCertificateAttribute().getBytes()));
                    if (serialNumber.equalsIgnoreCase(cert.getSerialNumber().toString(16))) {
                        selectedKey = entry;
                        break;
                    }
                } catch (CertificateException e) {
                    throw new PkcsException(e.getMessage());
                }
            }
            if (selectedKey == null) {
                Logger.log("No key found for cert: " + serialNumber);
                throw new CertificateLoadException();
            }

            token = tokensById.get(selectedKey.getTokenId());

        } catch (PkcsException | CertificateLoadException | Pkcs11Exception e) {
            mapError(e);
            throw new PkcsException(e);
        }
    }

    public final byte[] sign(final byte[] data) throws Exception {
        try {
            session = token.openSession(true, false, null, null);
            Logger.log("Logging to session");

            try {
                session.login(true, pin);
            } catch (Pkcs11ErrorException e) {
                // Only an already-logged-in error is accepted, matched by message text; any other
                // login error is rethrown.
                if (!"CKR_USER_ALREADY_LOGGED_IN".equals(e.getMessage())) {
                    throw e;
                }
                Logger.log("User already logged in");
            }
            // The template asks for a signing-capable private key whose ID equals the selected
            // certificate's ID, which pairs key and certificate; only the first match is used.
            final PrivateKeyObject privateKeyObject = new PrivateKeyObject();
            privateKeyObject.getSignAttribute().set(Boolean.TRUE);
            privateKeyObject.getIdAttribute().set(selectedKey.getCertificate().getIdAttribute().getBytes());

            session.findObjectsInit(privateKeyObject);
            final SessionObject[] sessionObjects = session.findObjects(1);
            session.findObjectsFinal();
            if (sessionObjects.length == 0) throw new CertificateLoadException();
            privateKey = (PrivateKeyObject) sessionObjects[0];

            if (privateKey == null) {
                Logger.log("No private key found!");
                throw new CertificateLoadException();
            }

            final MessageDigest digestGenerator = MessageDigest.getInstance("SHA-256");
            // The 32-byte digest follows the 19-byte prefix, giving a 51-byte signing input.
            final byte[] digestBytes = digestGenerator.digest(data);

            // Signing goes ahead only if the token lists CKM_RSA_PKCS; otherwise
            // ConfigException is thrown.
            boolean mechanismAvailable = Arrays.stream(token.getMechanisms()).anyMatch(m -> m.getType() == CKM_RSA_PKCS);

            if (mechanismAvailable) {
                session.signInit(new Mechanism(CKM_RSA_PKCS), privateKey);
                final ByteArrayOutputStream signingInput = new ByteArrayOutputStream();
                signingInput.write(DIGEST_INFO_PREFIX);
                signingInput.write(digestBytes);

                byte[] result = session.sign(signingInput.toByteArray());
                Logger.log("Signed data");
                return result;
            } else {
                Logger.log("Unsupported signature mechanism: CKM_RSA_PKCS");
                throw new ConfigException("Unsupported mechanism CKM_RSA_PKCS");
            }

        } catch (Exception e) {
            // Every exception, including this method's own ConfigException, goes through mapError
            // and is replaced by what it returns, if it returns one.
            throw Objects.requireNonNullElse(mapError(e), e);
        } finally {
            try {
                // A close failure becomes ConfigException, which replaces any result or exception
                // already leaving the method. No session is open when opening it failed.
                if (session != null) {
                    session.closeSession();
                    session = null;
                    Logger.log("Closed session");
                }
            } catch (Pkcs11Exception ex) {
                throw new ConfigException("Closing session card error: \n" + ex.getMessage());
            }
        }
    }

    /**
     * Walks the cause chain to the first Pkcs11ErrorException and maps its code. 0xA4 gives
     * PinException, 0xA0 to 0xA2 give DeviceException, and 0xE0 or 0xE1 give SigningException with
     * a message. For example, a cause with code 0xA1 yields DeviceException. Any other code, or no
     * such exception in the chain, returns null.
     */
    private static Exception mapError(final Throwable e) {

        Logger.log("Ex: " + e.getMessage());

        // Find proper CKR_
        Throwable pkcsBase = e;
        while (pkcsBase != null && !(pkcsBase instanceof Pkcs11ErrorException)) {
            pkcsBase = pkcsBase.getCause();
        }

        if (pkcsBase != null) {
            final Pkcs11ErrorException pkcsException = (Pkcs11ErrorException) pkcsBase;
            final long errorCode = pkcsException.getErrorCode();

            if (errorCode == 0xA4) {
                return new PinException();
            } else if (errorCode == 0xA0 || errorCode == 0xA1 || errorCode == 0xA2) {
                return new DeviceException();
            } else if (errorCode == 0xE0) {
                return new SigningException("Token not present");
            } else if (errorCode == 0xE1) {
                return new SigningException("Token not recognized");
            }
        }

        return null;
    }

    /**
     * Uses the same cause-chain walk but only throws, and only for 0xE0 and 0xE1; otherwise the
     * caller throws its own exception.
     */
    private static void checkTokenError(final Throwable e) throws PkcsException {
        Throwable pkcsBase = e;
        while (pkcsBase != null && !(pkcsBase instanceof Pkcs11ErrorException)) {
            pkcsBase = pkcsBase.getCause();
        }

        if (pkcsBase != null) {
            final Pkcs11ErrorException pkcsException = (Pkcs11ErrorException) pkcsBase;
            final long errorCode = pkcsException.getErrorCode();

            if (errorCode == 0xE0) {
                throw new PkcsException("Token not present");
            } else if (errorCode == 0xE1) {
                throw new PkcsException("Token not recognized");
            }
        }
    }

    private void closeModule() throws WrappedPkcsException {
        try {
            if (module != null) {
                module.finalizeModule(null);
                Logger.log("Module PKCS11 finalized");
            }
            module = null;
            System.gc();
        } catch (final Pkcs11Exception e) {
            throw new WrappedPkcsException(e);
        }
    }

    /**
     * True when no slot's token held any certificate object during construction.
     */
    public final boolean hasNoKeys() {
        return keys.isEmpty();
    }
}
