/*
 * Maps the JVM's lower-cased os.arch property onto a few CPU families, returning UNKNOWN for
 * anything unmatched, such as "aarch64".
 */
package pl.com.bravivex.signnet.pkcs11;

public enum Architecture {

    PPC,
    PPC_64,
    SPARC,
    UNKNOWN,
    X86,
    X86_64;

    public static Architecture detect() {
        final String architectureProperty = System.getProperty("os.arch").toLowerCase();
        if (architectureProperty.equals("i386") || architectureProperty.equals("x86")) {
            return X86;
        } else if (architectureProperty.startsWith("amd64") || architectureProperty.startsWith("x86_64")) {
            return X86_64;
        } else if (architectureProperty.equals("ppc")) {
            return PPC;
        } else if (architectureProperty.startsWith("ppc")) {
            return PPC_64;
        } else if (architectureProperty.startsWith("sparc")) {
            return SPARC;
        }
        return UNKNOWN;
    }
}
