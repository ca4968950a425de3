/*
 * Replacement of the PKCS#11 wrapper library pkcs11.wrapper.api: the CKR name of a code, taken from
 * the JDK's wrapper (hexadecimal for a code it does not name).
 */
package pkcs11.wrapper.api.errors;

import sun.security.pkcs11.wrapper.PKCS11Exception;

public final class ErrorNames {

    private ErrorNames() {
    }

    public static String nameOf(final long code) {
        return new PKCS11Exception(code, null).getMessage();
    }
}
