/*
 * Replacement of the PKCS#11 wrapper library pkcs11.wrapper.api: the token in a slot. Its id is
 * the serial number that C_GetTokenInfo gives.
 */
package pkcs11.wrapper.api;

import static pkcs11.wrapper.api.errors.Pkcs11ErrorException.wrap;

import java.util.Arrays;

import sun.security.pkcs11.wrapper.CK_NOTIFY;
import sun.security.pkcs11.wrapper.PKCS11;

public final class Token {

    private static final long CKF_RW_SESSION = 0x2L;
    private static final long CKF_SERIAL_SESSION = 0x4L;

    private final PKCS11 pkcs11;
    private final long slotId;

    Token(final PKCS11 pkcs11, final long slotId) {
        this.pkcs11 = pkcs11;
        this.slotId = slotId;
    }

    public String getId() throws Pkcs11Exception {
        return new String(wrap(() -> pkcs11.C_GetTokenInfo(slotId)).serialNumber).trim();
    }

    public Session openSession(final boolean serialSession, final boolean rwSession, final Object application,
                               final Object notify) throws Pkcs11Exception {
        final long flags = (serialSession ? CKF_SERIAL_SESSION : 0) | (rwSession ? CKF_RW_SESSION : 0);
        return new Session(pkcs11, wrap(() -> pkcs11.C_OpenSession(slotId, flags, application, (CK_NOTIFY) notify)));
    }

    public Mechanism[] getMechanisms() throws Pkcs11Exception {
        return Arrays.stream(wrap(() -> pkcs11.C_GetMechanismList(slotId))).mapToObj(Mechanism::new).toArray(Mechanism[]::new);
    }
}
