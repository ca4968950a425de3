/*
 * Test helper: makes a SoftHSM2 token with the card stand-in stubs/make-token.sh and reads the
 * certificate that it stored there.
 */
package pl.com.bravivex.signnet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public final class TestCard {

    public static final String PIN = "1234";
    /** The card library's link for certType 1 on x86_64, as resolvePath gives it off Windows. */
    public static final String LIBRARY = "\\CryptoTech\\CryptoCard\\CCP1164.dll";

    private TestCard() {
    }

    public static X509Certificate make(final Path dir, final String label) throws Exception {
        final Process process = new ProcessBuilder("bash", "stubs/make-token.sh", dir.toString(), label)
                .inheritIO().start();
        assertEquals(0, process.waitFor());
        try (InputStream in = Files.newInputStream(dir.resolve(label + ".crt"))) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    public static boolean verifies(final X509Certificate certificate, final byte[] data, final byte[] signature)
            throws Exception {
        final Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(certificate.getPublicKey());
        verifier.update(data);
        return verifier.verify(signature);
    }
}
