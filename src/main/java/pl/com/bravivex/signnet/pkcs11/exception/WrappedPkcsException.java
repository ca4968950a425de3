/*
 * Checked exception that either wraps another throwable as its cause or carries nothing.
 */
package pl.com.bravivex.signnet.pkcs11.exception;

public final class WrappedPkcsException extends Exception {

    public WrappedPkcsException(final Throwable cause) {

        super(cause);
    }

    public WrappedPkcsException() {
        super();
    }
}
