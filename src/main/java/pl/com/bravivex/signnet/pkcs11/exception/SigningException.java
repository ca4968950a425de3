/*
 * Checked exception built with or without a message; none of its constructors takes a cause.
 */
package pl.com.bravivex.signnet.pkcs11.exception;

public final class SigningException extends Exception {

    public SigningException(final String message) {

        super(message);
    }

    public SigningException() {
        super();
    }
}
