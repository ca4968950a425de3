/*
 * Replacement of the PKCS#11 wrapper library pkcs11.wrapper.api, handing on to the JDK's own
 * wrapper: a PKCS#11 module loaded from a library file. initialize loads and initializes it,
 * finalizeModule calls C_Finalize. getSlotList(true) gives only the slots whose token is present
 * and initialized, so SoftHSM2's free slot is left out.
 */
package pkcs11.wrapper.api;

import static pkcs11.wrapper.api.errors.Pkcs11ErrorException.wrap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pkcs11.wrapper.api.errors.Pkcs11ErrorException;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Exception;

public final class Pkcs11Module {

    private static final long CKF_TOKEN_INITIALIZED = 0x400L;

    private final String path;
    private PKCS11 pkcs11;

    public Pkcs11Module(final String path) {
        this.path = path;
    }

    public void initialize(final ModuleSettings settings) throws IOException, Pkcs11Exception {
        try {
            // The library is loaded by its absolute path, so a relative path names a file in the
            // working directory, as it does when Pkcs11Signer checks it.
            pkcs11 = PKCS11.getInstance(new File(path).getAbsolutePath(), "C_GetFunctionList", null, false);
        } catch (final PKCS11Exception e) {
            throw new Pkcs11ErrorException(e.getErrorCode());
        }
    }

    public ModuleInfo getInfo() throws Pkcs11Exception {
        return new ModuleInfo(wrap(pkcs11::C_GetInfo));
    }

    public Slot[] getSlotList(final boolean tokenPresent) throws Pkcs11Exception {
        final List<Slot> slots = new ArrayList<>();
        for (final long slotId : wrap(() -> pkcs11.C_GetSlotList(tokenPresent))) {
            if (!tokenPresent || (wrap(() -> pkcs11.C_GetTokenInfo(slotId)).flags & CKF_TOKEN_INITIALIZED) != 0) {
                slots.add(new Slot(pkcs11, slotId));
            }
        }
        return slots.toArray(new Slot[0]);
    }

    public void finalizeModule(final Object reserved) throws Pkcs11Exception {
        // Nothing to finalize when loading the module failed.
        if (pkcs11 != null) {
            wrap(() -> pkcs11.C_Finalize(reserved));
        }
    }
}
