/*
 * Replacement of the PKCS#11 wrapper library pkcs11.wrapper.api: a private key object, with its
 * CKA_SIGN and CKA_ID.
 */
package pkcs11.wrapper.api.objects;

public class PrivateKeyObject extends SessionObject {

    static final long CKO_PRIVATE_KEY = 0x3L;
    private static final long CKA_SIGN = 0x108L;

    public PrivateKeyObject() {
        super(CKO_PRIVATE_KEY, CKA_SIGN, CKA_ID);
    }

    public Attribute getSignAttribute() {
        return attribute(CKA_SIGN);
    }

    public Attribute getIdAttribute() {
        return attribute(CKA_ID);
    }
}
