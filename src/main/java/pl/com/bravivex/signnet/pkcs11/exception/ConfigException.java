/*
 * Checked exception created with or without a message; none of its constructors accepts a cause.
 */
package pl.com.bravivex.signnet.pkcs11.exception;

public final class ConfigException extends Exception {

    public ConfigException(final String message) {

        super(message);
    }

    public ConfigException() {
        super();
    }
}
