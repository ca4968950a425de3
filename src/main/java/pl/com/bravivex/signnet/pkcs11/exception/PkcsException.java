/*
 * Checked exception that can carry a message, a cause, or neither, through its three constructors.
 */
package pl.com.bravivex.signnet.pkcs11.exception;

public final class PkcsException extends Exception {

    public PkcsException(final String message) {

        super(message);
    }

    public PkcsException(final Throwable cause) {

        super(cause);
    }

    public PkcsException() {
        super();
    }
}
