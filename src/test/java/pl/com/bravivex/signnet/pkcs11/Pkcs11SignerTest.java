/*
 * Pkcs11Signer on two SoftHSM2 tokens in target/card, where surefire points SOFTHSM2_CONF.
 * The module stays loaded for the whole class, so the later tests take keys and certificates away.
 */
package pl.com.bravivex.signnet.pkcs11;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import pl.com.bravivex.signnet.TestCard;
import pl.com.bravivex.signnet.pkcs11.exception.CertificateLoadException;
import pl.com.bravivex.signnet.pkcs11.exception.DeviceException;
import pl.com.bravivex.signnet.pkcs11.exception.PkcsException;

/**
 * The order matters: each later test deletes token objects that the earlier ones use, and the
 * loaded module sees those deletions.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class Pkcs11SignerTest {

    private static final Path CARD = Path.of("target", "card").toAbsolutePath();
    /**
     * On Unix a backslash is not a separator, so resolve adds the whole link name as one file name
     * under CARD.
     */
    private static final String LIBRARY = CARD.resolve(TestCard.LIBRARY).toString();
    private static X509Certificate first;
    private static X509Certificate second;
    private static X509Certificate foreign;

    @BeforeAll
    static void makeTokens() throws Exception {
        new ProcessBuilder("rm", "-rf", CARD.toString()).start().waitFor();
        first = TestCard.make(CARD, "First");
        second = TestCard.make(CARD, "Second");
        // Made under CARD/other; the tests expect its key not to be found through this module.
        foreign = TestCard.make(CARD.resolve("other"), "Other");
    }

    private static void delete(final String label, final String type) throws Exception {
        // Deletes the object of the given type with CKA_ID 01 on the labelled token. The exit code
        // is not checked, so a failed delete shows up only in the later assertions.
        new ProcessBuilder("pkcs11-tool", "--module", "/usr/lib/softhsm/libsofthsm2.so", "--token-label", label,
                "--login", "--pin", TestCard.PIN, "--delete-object", "--type", type, "--id", "01")
                .inheritIO().start().waitFor();
    }

    @Test
    @Order(1)
    void signsWithTheKeyOfTheSelectedCertificate() throws Exception {
        final Pkcs11Signer signer = new Pkcs11Signer(LIBRARY);
        final byte[] data = "data".getBytes(StandardCharsets.UTF_8);

        signer.selectKey(second, TestCard.PIN.toCharArray());
        final byte[] signature = signer.sign(data);
        assertTrue(TestCard.verifies(second, data, signature));
        // The signature fails with the other certificate, which shows that the key was chosen by
        // the certificate and not as the first key on the tokens.
        assertFalse(TestCard.verifies(first, data, signature));

        // CKR_PIN_INCORRECT (0xA0) is mapped to DeviceException.
        signer.selectKey(first, "0000".toCharArray());
        // selectKey with the wrong PIN does not throw. The PIN is only tried when sign logs in.
        assertThrows(DeviceException.class, () -> signer.sign(data));
    }

    @Test
    @Order(2)
    void aKeyThatIsNotThereIsNeitherSelectedNorUsed() throws Exception {
        final Pkcs11Signer signer = new Pkcs11Signer(LIBRARY);
        signer.selectKey(second, TestCard.PIN.toCharArray());
        // Selecting a certificate that is not on the tokens throws, even after an earlier
        // selection succeeded.
        assertThrows(PkcsException.class, () -> signer.selectKey(foreign, TestCard.PIN.toCharArray()));

        // No error code of the token's: the signer's own exception comes out.
        delete("First", "privkey");
        // Selection still succeeds because First's certificate is present; only signing finds its
        // private key missing.
        signer.selectKey(first, TestCard.PIN.toCharArray());
        assertThrows(CertificateLoadException.class, () -> signer.sign("data".getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    @Order(3)
    void aTokenWithoutCertificatesHasNoKeys() throws Exception {
        // After the previous test, First still has its certificate and Second both objects, so a
        // new signer finds keys.
        assertFalse(new Pkcs11Signer(LIBRARY).hasNoKeys());
        for (final String label : new String[]{"First", "Second"}) {
            delete(label, "cert");
        }
        // With both certificates gone, a new signer reports no keys, whatever private keys remain.
        assertTrue(new Pkcs11Signer(LIBRARY).hasNoKeys());
    }
}
