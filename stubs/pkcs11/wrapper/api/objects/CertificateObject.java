/*
 * Replacement of the PKCS#11 wrapper library pkcs11.wrapper.api: a certificate object, with its
 * DER value (CKA_VALUE) and CKA_ID.
 */
package pkcs11.wrapper.api.objects;

public class CertificateObject extends SessionObject {

    static final long CKO_CERTIFICATE = 0x1L;
    private static final long CKA_VALUE = 0x11L;

    public CertificateObject() {
        super(CKO_CERTIFICATE, CKA_VALUE, CKA_ID);
    }

    public Attribute getCertificateAttribute() {
        return attribute(CKA_VALUE);
    }

    public Attribute getIdAttribute() {
        return attribute(CKA_ID);
    }
}
