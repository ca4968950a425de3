/*
 * The certificate type and the architecture pick the card library's path, prefixed from
 * ProgramFiles or WinDir on Windows only (surefire sets both variables).
 */
package pl.com.bravivex.signnet.pkcs11;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The tests change the global os.name and os.arch properties, so any code that reads them at the
 * same time sees the test values.
 */
class Pkcs11LibraryTest {

    /**
     * Read when the instance is made. JUnit makes one instance per test method by default, so
     * restore puts back the values from before that test.
     */
    private final String osName = System.getProperty("os.name");
    private final String osArch = System.getProperty("os.arch");

    @AfterEach
    void restore() {
        System.setProperty("os.name", osName);
        System.setProperty("os.arch", osArch);
    }

    private static void on(final String osName, final String osArch) {
        System.setProperty("os.name", osName);
        System.setProperty("os.arch", osArch);
    }

    @Test
    void resolvesTheLibraryOfTheTypeAndArchitecture() {
        assertEquals(CertType.KIR_CARBON, CertType.fromCode(1));
        // Codes without a type throw rather than giving EMPTY.
        assertThrows(IllegalArgumentException.class, () -> CertType.fromCode(16));

        // Off Windows no folder prefix is added, so each path starts with a backslash.
        on("Linux", "amd64");
        assertEquals(Architecture.X86_64, Architecture.detect());
        assertEquals("\\CryptoTech\\CryptoCard\\CCP1164.dll", Pkcs11Library.resolvePath(CertType.KIR_CARBON));
        assertEquals("\\System32\\asepkcs.dll", Pkcs11Library.resolvePath(CertType.SIGILLUM_DARK));
        // The architecture picks the file name: i386 gives the 32-bit library of the same type.
        on("Linux", "i386");
        assertEquals(Architecture.X86, Architecture.detect());
        assertEquals("\\CryptoTech\\CryptoCard\\ccpkip11.dll", Pkcs11Library.resolvePath(CertType.KIR_CARBON));

        // On Windows the prefix comes from ProgramFiles or WinDir, depending on the type. The
        // expected strings hold only with the values surefire sets.
        on("Windows 11", "x86");
        assertEquals("C:\\Program Files\\CryptoTech\\CryptoCard\\ccpkip11.dll", Pkcs11Library.resolvePath(CertType.KIR_CARBON));
        assertEquals("C:\\Windows\\System32\\asepkcs.dll", Pkcs11Library.resolvePath(CertType.SIGILLUM_DARK));
        assertEquals("C:\\Users\\Public\\ECSIGNER\\PKCS11\\32\\ECSPKCS11.dll", Pkcs11Library.resolvePath(CertType.EUROCERT_M_ECSIGNER));
    }

    @Test
    void anUnlistedPairThrows() {
        // aarch64 maps to UNKNOWN, and resolvePath throws instead of falling back to another
        // architecture.
        on("Linux", "aarch64");
        assertEquals(Architecture.UNKNOWN, Architecture.detect());
        assertThrows(IllegalArgumentException.class, () -> Pkcs11Library.resolvePath(CertType.KIR_CARBON));
        on("Linux", "amd64");
        // EMPTY has no library even on a listed architecture.
        assertThrows(IllegalArgumentException.class, () -> Pkcs11Library.resolvePath(CertType.EMPTY));
    }
}
