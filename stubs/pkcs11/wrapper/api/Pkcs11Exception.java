/*
 * Replacement of the PKCS#11 wrapper library pkcs11.wrapper.api, which no registry serves: the
 * checked exception of every wrapper call.
 */
package pkcs11.wrapper.api;

public class Pkcs11Exception extends Exception {

    public Pkcs11Exception(final String message) {
        super(message);
    }
}
