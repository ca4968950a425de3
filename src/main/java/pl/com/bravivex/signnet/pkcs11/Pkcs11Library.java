/*
 * Maps each supported certificate type and CPU architecture to the file path of its native PKCS#11
 * library, and turns that entry into a usable path for the running machine. resolvePath detects
 * the architecture, picks the constant that matches both the requested type and that architecture,
 * then prefixes the stored path according to its BaseDir. The prefix comes from the WinDir or
 * ProgramFiles environment variable, and only when the OS name contains "windows". Several
 * certificate types point at the same library file, so one installed library can serve more than
 * one type.
 */
package pl.com.bravivex.signnet.pkcs11;

import java.util.Arrays;

public enum Pkcs11Library {

    /**
     * Relative paths start with a backslash so they can be appended directly to the base directory
     * value to form a full path.
     */
    KIR_CARBON_X86(CertType.KIR_CARBON, Architecture.X86, BaseDir.PROGRAM_FILES, "\\CryptoTech\\CryptoCard\\ccpkip11.dll"),
    KIR_CARBON_X86_64(CertType.KIR_CARBON, Architecture.X86_64, BaseDir.PROGRAM_FILES, "\\CryptoTech\\CryptoCard\\CCP1164.dll"),

    KIR_GRAPHITE_X86(CertType.KIR_GRAPHITE, Architecture.X86, BaseDir.PROGRAM_FILES, "\\Krajowa Izba Rozliczeniowa S.A\\Szafir 2.0\\bin\\CCGraphiteP11p.x86.dll"),
    KIR_GRAPHITE_X86_64(CertType.KIR_GRAPHITE, Architecture.X86_64, BaseDir.PROGRAM_FILES, "\\Krajowa Izba Rozliczeniowa S.A\\Szafir 2.0\\bin\\CCGraphiteP11p.x64.dll"),

    KIR_GRAPHITE_NEW_X86(CertType.KIR_GRAPHITE_NEW, Architecture.X86, BaseDir.PROGRAM_FILES, "\\CryptoTech\\CryptoCard\\CCGraphiteP11.dll"),
    KIR_GRAPHITE_NEW_X86_64(CertType.KIR_GRAPHITE_NEW, Architecture.X86_64, BaseDir.PROGRAM_FILES, "\\CryptoTech\\CryptoCard\\CCGraphiteP1164.dll"),

    KIR_M_SZAFIR_X86(CertType.KIR_M_SZAFIR, Architecture.X86, BaseDir.PROGRAM_FILES, "\\CryptoTech\\CryptoCard\\CloudSignerP11.dll"),
    KIR_M_SZAFIR_X86_64(CertType.KIR_M_SZAFIR, Architecture.X86_64, BaseDir.PROGRAM_FILES, "\\CryptoTech\\CryptoCard\\CloudSignerP1164.dll"),

    /**
     * SIGILLUM
     */
    SIGILLUM_DARK_X86(CertType.SIGILLUM_DARK, Architecture.X86, BaseDir.WINDOWS, "\\System32\\asepkcs.dll"),
    /**
     * Both architectures name the same file, but lookup still matches on architecture, so each
     * architecture needs its own constant or resolvePath throws.
     */
    SIGILLUM_DARK_X86_64(CertType.SIGILLUM_DARK, Architecture.X86_64, BaseDir.WINDOWS, "\\System32\\asepkcs.dll"),

    SIGILLUM_X86(CertType.SIGILLUM, Architecture.X86, BaseDir.PROGRAM_FILES, "\\CryptoTech\\CryptoCard\\ccpkip11.dll"),
    SIGILLUM_X86_64(CertType.SIGILLUM, Architecture.X86_64, BaseDir.PROGRAM_FILES, "\\CryptoTech\\CryptoCard\\CCP1164.dll"),

    SIGILLUM_M_EDO_APP_X86(CertType.SIGILLUM_M_EDO_APP, Architecture.X86, BaseDir.PROGRAM_FILES, "\\PWPW\\e-dowod\\32\\e-dowod-pkcs11-32.dll"),
    SIGILLUM_M_EDO_APP_X86_64(CertType.SIGILLUM_M_EDO_APP, Architecture.X86_64, BaseDir.PROGRAM_FILES, "\\PWPW\\e-dowod\\64\\e-dowod-pkcs11-64.dll"),

    /**
     * ASSECO
     */
    ASSECO_X86(CertType.ASSECO, Architecture.X86, BaseDir.WINDOWS, "\\System32\\cryptoCertum3PKCS.dll"),
    ASSECO_X86_64(CertType.ASSECO, Architecture.X86_64, BaseDir.WINDOWS, "\\System32\\cryptoCertum3PKCS.dll"),

    ASSECO_OLD_X86(CertType.ASSECO_OLD, Architecture.X86, BaseDir.WINDOWS, "\\System32\\cryptoCertumPKCS11.dll"),
    ASSECO_OLD_X86_64(CertType.ASSECO_OLD, Architecture.X86_64, BaseDir.WINDOWS, "\\System32\\cryptoCertumPKCS11.dll"),

    ASSECO_M_SIMPLY_SIGN_X86(CertType.ASSECO_M_SIMPLY_SIGN, Architecture.X86, BaseDir.WINDOWS, "\\System32\\SimplySignPKCS.dll"),
    ASSECO_M_SIMPLY_SIGN_X86_64(CertType.ASSECO_M_SIMPLY_SIGN, Architecture.X86_64, BaseDir.WINDOWS, "\\System32\\SimplySignPKCS.dll"),

    /**
     * CENCERT
     */
    CENCERT_OLD_X86(CertType.CENCERT_OLD, Architecture.X86, BaseDir.PROGRAM_FILES, "\\ENCARD\\enigmap11.dll"),
    CENCERT_OLD_X86_64(CertType.CENCERT_OLD, Architecture.X86_64, BaseDir.PROGRAM_FILES, "\\ENCARD\\enigmap11-x64.dll"),

    CENCERT_X86(CertType.CENCERT, Architecture.X86, BaseDir.PROGRAM_FILES, "\\SafeNet\\Authentication\\SAC\\x32\\IDPrimePKCS11.dll"),
    CENCERT_X86_64(CertType.CENCERT, Architecture.X86_64, BaseDir.PROGRAM_FILES, "\\SafeNet\\Authentication\\SAC\\x64\\IDPrimePKCS1164.dll"),

    CENCERT_M_RSIGN_X86(CertType.CENCERT_M_RSIGN, Architecture.X86, BaseDir.PROGRAM_FILES, "\\ENCARD\\enigmap11.dll"),
    CENCERT_M_RSIGN_X86_64(CertType.CENCERT_M_RSIGN, Architecture.X86_64, BaseDir.PROGRAM_FILES, "\\ENCARD\\enigmap11-x64.dll"),

    /**
     * EURO CERT
     */
    EUROCERT_X86(CertType.EUROCERT, Architecture.X86, BaseDir.WINDOWS, "\\System32\\cmP11.dll"),
    EUROCERT_X86_64(CertType.EUROCERT, Architecture.X86_64, BaseDir.WINDOWS, "\\System32\\cmP1164.dll"),

    /**
     * With BaseDir.EMPTY the path is already absolute and is returned unchanged on every OS.
     */
    EUROCERT_M_ECSIGNER_X86(CertType.EUROCERT_M_ECSIGNER, Architecture.X86, BaseDir.EMPTY, "C:\\Users\\Public\\ECSIGNER\\PKCS11\\32\\ECSPKCS11.dll"),
    EUROCERT_M_ECSIGNER_X86_64(CertType.EUROCERT_M_ECSIGNER, Architecture.X86_64, BaseDir.EMPTY, "C:\\Users\\Public\\ECSIGNER\\PKCS11\\64\\ECSPKCS11.dll"),
    ;

    /**
     * Selects the prefix resolvePath adds: nothing, the WinDir variable or the ProgramFiles
     * variable.
     */
    public enum BaseDir {EMPTY, WINDOWS, PROGRAM_FILES}

    /**
     * Compared by identity with the requested CertType during lookup.
     */
    private final CertType certType;
    private final Architecture architecture;
    private final BaseDir baseDir;
    private final String path;

    /**
     * Finds the library for the given certificate type and the current architecture
     * and prefixes its path with the base directory on Windows.
     */
    public static String resolvePath(final CertType certType) {

        // Architecture.detect is called on every resolvePath call, so the result follows the
        // running JVM rather than a cached value.
        final Architecture architecture = Architecture.detect();
        // Each type and architecture pair appears exactly once above, so findFirst yields the only
        // match. A null certType or an unlisted pair matches nothing and ends in
        // IllegalArgumentException.
        final Pkcs11Library pkcs11Library = Arrays.stream(Pkcs11Library.values())
                .filter(it -> it.certType == certType && it.architecture == architecture)
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("UNSUPPORTED_CERT_TYPE"));

        // For example, a PROGRAM_FILES entry on Windows yields the ProgramFiles value followed by
        // the stored path. If the variable is unset, getenv returns null and concatenation
        // produces a path starting with "null".
        switch (pkcs11Library.baseDir) {
            case WINDOWS:
                // Off Windows the relative path is returned as stored, without any prefix.
                if (isWindows())
                    return System.getenv("WinDir") + pkcs11Library.path;
                else
                    return pkcs11Library.path;

            case PROGRAM_FILES:
                if (isWindows())
                    return System.getenv("ProgramFiles") + pkcs11Library.path;
                else
                    return pkcs11Library.path;

            // EMPTY and any other value fall through to the stored path.
            case EMPTY:
            default:
                return pkcs11Library.path;
        }
    }

    /**
     * A case-insensitive substring test, so any os.name value containing "Windows" counts.
     */
    private static boolean isWindows() {

        final String osName = System.getProperty("os.name");
        return osName.toLowerCase().contains("windows");
    }

    Pkcs11Library(final CertType certType, final Architecture architecture, final BaseDir baseDir, final String path) {

        this.certType = certType;
        this.architecture = architecture;
        this.baseDir = baseDir;
        this.path = path;
    }
}
