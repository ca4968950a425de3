/*
 * Replacement of the PKCS#11 wrapper library pkcs11.wrapper.api: a mechanism, by its CKM_ type.
 */
package pkcs11.wrapper.api;

public final class Mechanism {

    private final long type;

    public Mechanism(final long type) {
        this.type = type;
    }

    public long getType() {
        return type;
    }
}
