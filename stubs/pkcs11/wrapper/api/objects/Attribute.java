/*
 * Replacement of the PKCS#11 wrapper library pkcs11.wrapper.api: one attribute of an object, set
 * for a search template or read from the token.
 */
package pkcs11.wrapper.api.objects;

public final class Attribute {

    private Object value;

    public void set(final Object value) {
        this.value = value;
    }

    public byte[] getBytes() {
        return (byte[]) value;
    }

    Object get() {
        return value;
    }
}
