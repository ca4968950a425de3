/*
 * Replacement of the PKCS#11 wrapper library pkcs11.wrapper.api, handing on to the JDK's own
 * wrapper: an object on a token, by its CKA_CLASS and the attributes its class names. As a search
 * template it matches its class and each attribute that is set; read gives an object found on the
 * token as the class that its CKA_CLASS names, with those attributes read.
 */
package pkcs11.wrapper.api.objects;

import static pkcs11.wrapper.api.errors.Pkcs11ErrorException.wrap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import pkcs11.wrapper.api.errors.Pkcs11ErrorException;
import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.PKCS11;

public class SessionObject {

    static final long CKA_ID = 0x102L;
    private static final long CKA_CLASS = 0x0L;

    private final long objectClass;
    private final Map<Long, Attribute> attributes = new LinkedHashMap<>();
    private long handle;

    SessionObject(final long objectClass, final long... attributeTypes) {
        this.objectClass = objectClass;
        for (final long type : attributeTypes) {
            attributes.put(type, new Attribute());
        }
    }

    Attribute attribute(final long type) {
        return attributes.get(type);
    }

    public long getHandle() {
        return handle;
    }

    public CK_ATTRIBUTE[] toTemplate() {
        final List<CK_ATTRIBUTE> template = new ArrayList<>(List.of(new CK_ATTRIBUTE(CKA_CLASS, objectClass)));
        attributes.forEach((type, attribute) -> {
            if (attribute.get() != null) {
                template.add(new CK_ATTRIBUTE(type, attribute.get()));
            }
        });
        return template.toArray(new CK_ATTRIBUTE[0]);
    }

    public static SessionObject read(final PKCS11 pkcs11, final long session, final long handle)
            throws Pkcs11ErrorException {
        final CK_ATTRIBUTE[] classAttribute = {new CK_ATTRIBUTE(CKA_CLASS)};
        getValues(pkcs11, session, handle, classAttribute);
        final long objectClass = classAttribute[0].getLong();
        final SessionObject object = objectClass == CertificateObject.CKO_CERTIFICATE ? new CertificateObject()
                : objectClass == PrivateKeyObject.CKO_PRIVATE_KEY ? new PrivateKeyObject()
                : new SessionObject(objectClass);
        object.handle = handle;
        final CK_ATTRIBUTE[] values = object.attributes.keySet().stream().map(CK_ATTRIBUTE::new).toArray(CK_ATTRIBUTE[]::new);
        getValues(pkcs11, session, handle, values);
        for (final CK_ATTRIBUTE value : values) {
            object.attributes.get(value.type).set(value.pValue);
        }
        return object;
    }

    private static void getValues(final PKCS11 pkcs11, final long session, final long handle,
                                  final CK_ATTRIBUTE[] values) throws Pkcs11ErrorException {
        if (values.length > 0) {
            wrap(() -> pkcs11.C_GetAttributeValue(session, handle, values));
        }
    }
}
