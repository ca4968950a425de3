/*
 * Replacement of the PKCS#11 wrapper library pkcs11.wrapper.api, handing on to the JDK's own
 * wrapper: a session on a token. findObjects gives each object found as the class that its
 * CKA_CLASS names, with its attributes read from the token.
 */
package pkcs11.wrapper.api;

import static pkcs11.wrapper.api.errors.Pkcs11ErrorException.wrap;

import java.util.ArrayList;
import java.util.List;

import pkcs11.wrapper.api.objects.PrivateKeyObject;
import pkcs11.wrapper.api.objects.SessionObject;
import sun.security.pkcs11.wrapper.CK_MECHANISM;
import sun.security.pkcs11.wrapper.PKCS11;

public final class Session {

    private static final long CKU_SO = 0L;
    private static final long CKU_USER = 1L;

    private final PKCS11 pkcs11;
    private final long sessionHandle;

    Session(final PKCS11 pkcs11, final long sessionHandle) {
        this.pkcs11 = pkcs11;
        this.sessionHandle = sessionHandle;
    }

    public void login(final boolean user, final char[] pin) throws Pkcs11Exception {
        wrap(() -> pkcs11.C_Login(sessionHandle, user ? CKU_USER : CKU_SO, pin));
    }

    public void findObjectsInit(final SessionObject template) throws Pkcs11Exception {
        wrap(() -> pkcs11.C_FindObjectsInit(sessionHandle, template.toTemplate()));
    }

    public SessionObject[] findObjects(final int maxCount) throws Pkcs11Exception {
        final List<SessionObject> objects = new ArrayList<>();
        for (final long objectHandle : wrap(() -> pkcs11.C_FindObjects(sessionHandle, maxCount))) {
            objects.add(SessionObject.read(pkcs11, sessionHandle, objectHandle));
        }
        return objects.toArray(new SessionObject[0]);
    }

    public void findObjectsFinal() throws Pkcs11Exception {
        wrap(() -> pkcs11.C_FindObjectsFinal(sessionHandle));
    }

    public void signInit(final Mechanism mechanism, final PrivateKeyObject key) throws Pkcs11Exception {
        wrap(() -> pkcs11.C_SignInit(sessionHandle, new CK_MECHANISM(mechanism.getType()), key.getHandle()));
    }

    public byte[] sign(final byte[] data) throws Pkcs11Exception {
        return wrap(() -> pkcs11.C_Sign(sessionHandle, data));
    }

    public void closeSession() throws Pkcs11Exception {
        wrap(() -> pkcs11.C_CloseSession(sessionHandle));
    }
}
