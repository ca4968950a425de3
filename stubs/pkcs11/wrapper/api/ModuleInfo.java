/*
 * Replacement of the PKCS#11 wrapper library pkcs11.wrapper.api: what C_GetInfo tells of a module.
 */
package pkcs11.wrapper.api;

import sun.security.pkcs11.wrapper.CK_INFO;

public final class ModuleInfo {

    private final CK_INFO info;

    ModuleInfo(final CK_INFO info) {
        this.info = info;
    }

    @Override
    public String toString() {
        return info.toString();
    }
}
