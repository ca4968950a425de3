/*
 * Replacement of the PKCS#11 wrapper library pkcs11.wrapper.api: a slot of a module, by its id.
 */
package pkcs11.wrapper.api;

import sun.security.pkcs11.wrapper.PKCS11;

public final class Slot {

    private final PKCS11 pkcs11;
    private final long slotId;

    Slot(final PKCS11 pkcs11, final long slotId) {
        this.pkcs11 = pkcs11;
        this.slotId = slotId;
    }

    public Token getToken() {
        return new Token(pkcs11, slotId);
    }
}
