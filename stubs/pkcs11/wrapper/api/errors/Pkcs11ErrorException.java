/*
 * Replacement of the PKCS#11 wrapper library pkcs11.wrapper.api: an error code returned by the
 * module, with its CKR name as the message. wrap runs one call of the JDK's wrapper, with or without
 * a result, and turns its PKCS11Exception into this exception.
 */
package pkcs11.wrapper.api.errors;

import pkcs11.wrapper.api.Pkcs11Exception;
import sun.security.pkcs11.wrapper.PKCS11Exception;

public class Pkcs11ErrorException extends Pkcs11Exception {

    public interface Call<T> {
        T run() throws PKCS11Exception;
    }

    public interface Action {
        void run() throws PKCS11Exception;
    }

    private final long errorCode;

    public Pkcs11ErrorException(final long errorCode) {
        super(ErrorNames.nameOf(errorCode));
        this.errorCode = errorCode;
    }

    public long getErrorCode() {
        return errorCode;
    }

    public static <T> T wrap(final Call<T> call) throws Pkcs11ErrorException {
        try {
            return call.run();
        } catch (final PKCS11Exception e) {
            throw new Pkcs11ErrorException(e.getErrorCode());
        }
    }

    public static void wrap(final Action action) throws Pkcs11ErrorException {
        wrap(() -> {
            action.run();
            return null;
        });
    }
}
